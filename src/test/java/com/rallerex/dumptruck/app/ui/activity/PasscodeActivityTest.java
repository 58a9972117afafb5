/*
 * Walks one account through the whole passcode cycle in a single test: turning it on in Settings,
 * being asked at a new start, on return from the background, and after a Login caused by a refused
 * stored password, then changing it and turning it off. type presses key pad digits and waits
 * until the screen has taken them, toast waits for a message, and restart finishes every live
 * screen, starts a new process and launches the app. The Task made before each test follows the
 * started activities, so restart and settle can reach them.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.dispatch.LoginSignupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

    /**
     * The array is indexed by digit, so PINS[c - '0'] is the key for character c; '7' gives
     * R.id.pin7.
     */
    private static final int[] PINS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5,
            R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};

    private SettingsSteps.Task task;

    @Before
    public void followActivities() {
        task = new SettingsSteps.Task();
    }

    /** The user types four digits on the key pad; waits until the screen has checked them. */
    private static void type(Activity passcode, String digits) {
        for (char c : digits.toCharArray()) {
            // Each key press comes after a user-interaction call, as a real touch delivers it.
            passcode.onUserInteraction();
            passcode.findViewById(PINS[c - '0']).performClick();
        }
        EditText last = passcode.findViewById(R.id.passcode4);
        // After four digits the screen either finishes or clears its fields for the next entry; an
        // empty last field marks the second case, as after the first entry of a new passcode.
        AppHost.idleUntil(() -> passcode.isFinishing() || last.length() == 0);
    }

    /** Waits for a toast with this text. */
    private static void toast(Activity activity, int text) {
        AppHost.idleUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void touch(View view) {
        // A touch-down and touch-up pair makes the check box react as to a finger, not to a call
        // that sets it directly.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Ends the app's screens and starts it anew; returns the launcher's screen. */
    private Activity restart() {
        for (Activity a : task.live()) {
            a.finish();
        }
        task.settle();
        AppHost.newProcess();
        return AppHost.launch();
    }

    /**
     * The passcode is turned on, asked at the next start and on return, changed and turned
     * off; a log-in on Login (the stored password refused) also asks it, then opens Main.
     */
    @Test
    public void passcodeOnAskedChangedOff() {
        String user = AppHost.signUp("secret1");
        MainActivity main = AppHost.logIn(user, "secret1");
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = AppHost.next(main);
        CheckBox passcodeBox = settings.findViewById(R.id.passcode_checkBox);

        touch(passcodeBox);
        PasscodeActivity enable = AppHost.next(settings);
        type(enable, "1234");
        // A confirmation that differs from the first entry is refused with passcode_not_matched,
        // shown over Settings.
        type(enable, "1243");
        toast(settings, R.string.passcode_not_matched);
        type(enable, "1234");
        // The result goes back to Settings, which must then tick the box and show the change row.
        AppHost.returnResult(enable, settings);
        assertTrue(passcodeBox.isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.changePasscodeRow).getVisibility());
        task.settle();

        // the next start
        Activity ask = AppHost.next(restart());
        assertTrue(AppHost.screen(ask), ask instanceof PasscodeActivity);
        // A wrong passcode keeps the screen open with invalid_passcode; only 1234 leads on to
        // Main.
        type(ask, "9999");
        toast(ask, R.string.invalid_passcode);
        type(ask, "1234");
        main = AppHost.next(ask);
        task.settle();

        // leave the app and return to it
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        // These calls leave the app and return to it in the order the phone uses; the screen that
        // starts on resume is the unlock check.
        phone.callActivityOnUserLeaving(main);
        task.stop(main);
        phone.callActivityOnRestart(main);
        phone.callActivityOnStart(main);
        phone.callActivityOnResume(main);
        PasscodeActivity unlock = AppHost.next(main);
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        task.settle();

        // a start whose stored password the server refuses: log in on Login, then the passcode
        LoginSignupUtils.saveCredentials(user, "changed", "", "");
        Activity login = AppHost.next(restart());
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login_btn).performClick();
        PasscodeActivity afterLogin = AppHost.next(login);
        type(afterLogin, "1234");
        main = AppHost.next(afterLogin);
        task.settle();

        // change it, then turn it off
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        settings = AppHost.next(main);
        settings.findViewById(R.id.changePasscodeRow).performClick();
        PasscodeActivity change = AppHost.next(settings);
        // The old passcode comes first, then the new one twice.
        type(change, "1234");
        type(change, "5678");
        type(change, "5678");
        toast(settings, R.string.passcode_changed);
        task.settle();
        // The check box is looked up again because this is a new Settings screen.
        touch(passcodeBox = settings.findViewById(R.id.passcode_checkBox));
        PasscodeActivity off = AppHost.next(settings);
        // Turning the passcode off asks for the current one; 1234 is refused because it was
        // changed to 5678.
        type(off, "1234");
        toast(off, R.string.invalid_passcode);
        type(off, "5678");
        AppHost.returnResult(off, settings);
        assertFalse(passcodeBox.isChecked());
        // Once the passcode is off, the change row is gone from Settings.
        assertEquals(View.GONE, settings.findViewById(R.id.changePasscodeRow).getVisibility());
    }
}
