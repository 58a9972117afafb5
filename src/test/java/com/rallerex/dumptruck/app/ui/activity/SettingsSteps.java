package com.rallerex.dumptruck.app.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Steps of the Settings, log-out, network and storage tests. */
public final class SettingsSteps {

    private SettingsSteps() {
    }

    /**
     * Activity.showDialog(id, args) as Android runs it: a managed dialog is created with the args
     * of its first show and prepared with the args of every show (Robolectric's own creates it
     * without them). getCurrentFocus() gives the window's focused view, as on the phone.
     */
    @Implements(Activity.class)
    public static class PhoneDialogs extends ShadowActivity {
        @Implementation
        protected View getCurrentFocus() {
            return realActivity.getWindow().getCurrentFocus();
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                dialog = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                if (dialog == null) {
                    return false;
                }
                dialogs.put(id, dialog);
            }
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
            dialog.show();
            return true;
        }
    }

    /**
     * The phone's part that the host leaves out: the live activities, with the last lifecycle step
     * of each; a covered or left activity is paused and stopped, a finished one is destroyed.
     */
    public static final class Task {
        private final Map<Activity, String> live = new LinkedHashMap<>();

        /** Follows the app's activities from now on (before the app starts its first). */
        public Task() {
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) { live.put(a, "created"); }
                public void onActivityStarted(Activity a) { live.put(a, "started"); }
                public void onActivityResumed(Activity a) { live.put(a, "resumed"); }
                public void onActivityPaused(Activity a) { live.put(a, "paused"); }
                public void onActivityStopped(Activity a) { live.put(a, "stopped"); }
                public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                public void onActivityDestroyed(Activity a) { live.remove(a); }
            });
        }

        public Activity[] live() {
            return live.keySet().toArray(new Activity[0]);
        }

        public void stop(Activity a) {
            Instrumentation phone = ShadowInstrumentation.getInstrumentation();
            if ("resumed".equals(live.get(a))) {
                phone.callActivityOnPause(a);
            }
            if (!"stopped".equals(live.get(a))) {
                phone.callActivityOnStop(a);
            }
        }

        /** Destroys the activities that finished. */
        public void settle() {
            for (Activity a : live()) {
                if (a.isFinishing()) {
                    stop(a);
                    ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
                }
            }
        }
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens Settings from the main screen's menu and waits until it shows the space and cache use. */
    public static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = AppHost.next(main);
        String checking = settings.getString(R.string.checking);
        AppHost.idleUntil(() -> !text(settings, R.id.space_usage_val).equals(checking)
                && !text(settings, R.id.tv_cache_usage).equals(checking));
        return settings;
    }

    /** Taps a file of the main list; returns the viewer intent once the app has downloaded it. */
    public static Intent openFile(MainActivity main, int listed, String name) {
        OpenFilesHost.tap(OpenFilesHost.browseList(main, listed), name);
        Intent[] started = new Intent[1];
        AppHost.idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()), 60000);
        return started[0];
    }

    /**
     * Another app shares a new local file of this name (ACTION_SEND, as Android sends it to the
     * activity of the app's manifest that takes it), and the user chooses the folder shown.
     */
    public static void shareIntoApp(String name) throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(local.toPath(), new byte[2000]);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(local));
        ChooseUploadFolderActivity chooser = AppHost.start(AppHost.resolve(send));
        chooser.findViewById(R.id.btn_choose).performClick();
        AppHost.nextIntent(chooser);
    }

    /** Picks an entry of the cache-limit list. */
    public static void pickLimit(SettingsActivity settings, int index) {
        settings.findViewById(R.id.tr_cache_limit).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    /** Presses a button of the dialog shown last. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    public static void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
