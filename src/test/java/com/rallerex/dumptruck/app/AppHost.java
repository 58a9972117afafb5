package com.rallerex.dumptruck.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.ui.activity.DtActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * Plays the host's part under Robolectric: starts the stub servers once, launches the manifest's
 * launcher activity, starts the activities that the app asks for, and runs the main looper while the
 * app's own threads work.
 */
public final class AppHost {

    private static StubServers stubs;
    private static Path dataDir;
    private static int users;

    private AppHost() {
    }

    public static synchronized StubServers stubs() {
        if (stubs == null) {
            try {
                dataDir = Files.createTempDirectory("dav");
                stubs = StubServers.start(dataDir, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return stubs;
    }

    /** The folder on the WebDAV stand-in that holds a user's files. */
    public static Path folder(String user) {
        stubs();
        return dataDir.resolve(user);
    }

    /** A new account on the account stand-in, made through its sign-up; returns the user name. */
    public static String signUp(String password) {
        stubs();
        String user = "user" + (++users) + "." + System.nanoTime() + "@mail.example";
        String form = "firstName=A&lastName=B&username=" + user + "&usernameConfirm=" + user
                + "&password=" + password + "&passwordConfirm=" + password;
        try {
            HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("https://www.vendor.example/api/public/dumptruck/freesignup"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            if (answer.statusCode() != 200) {
                throw new IllegalStateException(answer.body());
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return user;
    }

    /** A new account (password "secret1") whose folder holds the given files (path, content pairs). */
    public static String userWith(Object... pathAndContent) throws IOException {
        String user = signUp("secret1");
        Path dir = Files.createDirectories(folder(user));
        for (int i = 0; i < pathAndContent.length; i += 2) {
            Path file = dir.resolve((String) pathAndContent[i]);
            Files.createDirectories(file.getParent());
            Object content = pathAndContent[i + 1];
            Files.write(file, content instanceof byte[] ? (byte[]) content : content.toString().getBytes("UTF-8"));
        }
        return user;
    }

    /**
     * The tests of a class share one class loader, so the app's statics outlive a test: clears the
     * ones that a new process starts without (the session's credentials, the cached preferences).
     */
    public static void newProcess() {
        GlobalVariables.initUserData("", "", "", "");
        ReflectionHelpers.setStaticField(DtActivity.class, "userDetails", null);
    }

    /** Starts the app and logs in through the Login screen; returns the screen that follows it. */
    public static <T extends Activity> T logIn(String user, String password) {
        Activity login = next(launch());
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return next(login);
    }

    /**
     * The activity that the launcher would start: the manifest's MAIN/LAUNCHER entry, on a phone
     * whose external storage is mounted with about 400 MB free.
     */
    public static Activity launch() {
        stubs();
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** The intent with the activity that Android picks for it from the manifest's filters. */
    public static Intent resolve(Intent intent) {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        return intent.setComponent(new ComponentName(info.packageName, info.name));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until {@code from} asks for another activity, then starts that one. */
    public static <T extends Activity> T next(Activity from) {
        return next(from, 20000);
    }

    public static <T extends Activity> T next(Activity from, long timeoutMillis) {
        return start(nextIntent(from, timeoutMillis));
    }

    /** Waits until {@code from} asks for another activity; returns the intent that it asked with. */
    public static Intent nextIntent(Activity from) {
        return nextIntent(from, 20000);
    }

    private static Intent nextIntent(Activity from, long timeoutMillis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        return next[0];
    }

    /** Passes the result of a screen that was started for one back to the screen that asked. */
    public static void returnResult(Activity from, Activity to) {
        idleUntil(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 seconds. */
    /** A step of a test thread; it may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Starts a thread that runs the step once the app's download of this file has written its first bytes. */
    public static void onceDownloading(String name, Step step) {
        new Thread(() -> {
            Path cached = Paths.get(GlobalVariables.CACHE_FOLDER_INCOMPLETE, name);
            try {
                while (!Files.exists(cached) || Files.size(cached) == 0) {
                    Thread.sleep(1);
                }
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, 20000);
    }

    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as a person would read it: the activity's name and the texts that are shown. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        texts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (s != null && s.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(s).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
