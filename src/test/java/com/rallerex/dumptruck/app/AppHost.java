package com.rallerex.dumptruck.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * Plays the host's part under Robolectric: starts the stub servers once, launches the manifest's
 * launcher activity, starts the activities that the app asks for, and runs the main looper while the
 * app's own threads work.
 */
public final class AppHost {

    private static StubServers stubs;

    private AppHost() {
    }

    public static synchronized StubServers stubs() {
        if (stubs == null) {
            try {
                stubs = StubServers.start(Files.createTempDirectory("dav"), 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return stubs;
    }

    /** The activity that the launcher would start: the manifest's MAIN/LAUNCHER entry. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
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
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        return start(next[0]);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 seconds. */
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
