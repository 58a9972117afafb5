/*
 * Tests the cache-limit row of Settings, where a list dialog picks a limit and a confirm dialog
 * appears when the new limit is below what the cache already holds. The PhoneDialogs shadow makes
 * managed dialogs and focus behave as on the device. Both tests read the usage line "used of
 * limit" through SettingsSteps.text and poll until it changes.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.answer;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.openFile;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.openSettings;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.pickLimit;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.RandomAccessFile;

/**
 * PhoneDialogs prepares a managed dialog with the arguments of every show and answers
 * getCurrentFocus from the window, which the second dialog and the focus test rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsSteps.PhoneDialogs.class)
public class SettingsActivityCacheLimitTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** A second limit under the use, confirmed after a first one was refused, sets the second. */
    @Test
    public void limitAskedAgainSetsTheNewChoice() throws Exception {
        String user = AppHost.userWith();
        try (RandomAccessFile big = new RandomAccessFile(AppHost.folder(user).resolve("big.bin").toFile(), "rw")) {
            // 210L << 20 is 210 × 1,048,576 bytes, which Settings reports as "210 MB" once the
            // file is cached.
            big.setLength(210L << 20);
        }
        MainActivity main = AppHost.logIn(user, "secret1");
        SettingsActivity settings = openSettings(main);
        // In these tests entry 2 gives 300 MB, entry 1 gives 200 MB and entry 0 gives 100 MB.
        pickLimit(settings, 2);
        AppHost.idleUntil(() -> text(settings, R.id.tv_cache_usage).equals("0 B of 300 MB"));
        settings.finish();
        openFile(main, 1, "big.bin");
        SettingsActivity again = openSettings(main);
        assertEquals("210 MB of 300 MB", text(again, R.id.tv_cache_usage));
        // 200 MB is below the 210 MB in use, so this pick asks first, and the negative button
        // refuses it.
        pickLimit(again, 1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        pickLimit(again, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits for the usage line to move off 210 MB, then asserts that the accepted 100 MB limit
        // emptied the cache.
        AppHost.idleUntil(() -> !text(again, R.id.tv_cache_usage).startsWith("210 MB"));
        assertEquals("0 B of 100 MB", text(again, R.id.tv_cache_usage));
    }

    /** A limit is set while the usage-data check box has the focus (as after a keyboard's moves). */
    @Test
    public void limitSetWhileTheCheckBoxHasTheFocus() throws Exception {
        SettingsActivity settings = openSettings(AppHost.logIn(AppHost.userWith(), "secret1"));
        // The check box must actually take focus, or the test would not cover a limit set while
        // focus sits there.
        assertTrue(settings.findViewById(R.id.sendUsageData_switch).requestFocus());
        pickLimit(settings, 1);
        AppHost.idleUntil(() -> text(settings, R.id.tv_cache_usage).equals("0 B of 200 MB"));
    }
}
