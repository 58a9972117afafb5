/*
 * Exercises the Settings screen: account, space and cache lines, the layout width, clearing the
 * cache, the limit dialog, the outside mail and web rows, and whether the usage-data check box
 * keeps its state. Two helpers read a tapped row's started intent, unwrapping the chooser, and
 * check that a view fits on screen. Dialog steps come from SettingsSteps under the PhoneDialogs
 * shadow.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.confirm;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.openFile;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.openSettings;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.pickLimit;
import static com.rallerex.dumptruck.app.ui.activity.SettingsSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsSteps.PhoneDialogs.class)
public class SettingsActivityTest {

    /** The intent that tapping this row starts (a mail goes through the app chooser). */
    private static Intent started(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Mail rows start a chooser, so the real intent is taken from its EXTRA_INTENT, while
        // other rows return their intent directly.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** Whether the view lies within the width of the screen. */
    private static boolean fits(SettingsActivity settings, int id) {
        View view = settings.findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The view fits when its left edge is not negative and its left edge plus its width is no
        // wider than the decor view.
        return at[0] >= 0 && at[0] + view.getWidth() <= settings.getWindow().getDecorView().getWidth();
    }

    /**
     * Settings shows the account, the space used, the cache use and the passcode check box
     * within the screen's width; clears the cache, sets a new limit (asking first when it is under
     * the use), starts the mails and the idea page, and keeps the usage-data choice.
     */
    @Test
    public void settingsShowAccountSpaceCacheAndRunRows() throws Exception {
        String user = AppHost.userWith("notes.txt", new byte[3000]);
        try (RandomAccessFile big = new RandomAccessFile(AppHost.folder(user).resolve("big.bin").toFile(), "rw")) {
            // 150L << 20 is 150 MB; with the 3000-byte notes file the folder holds about 150 MB of
            // 2048 MB, about 7.3%, and the screen is expected to show "7%".
            big.setLength(150L << 20);
        }
        MainActivity main = AppHost.logIn(user, "secret1");
        openFile(main, 2, "notes.txt");
        SettingsActivity settings = openSettings(main);
        assertEquals(user, text(settings, R.id.settings_username_val));
        assertEquals("7% of 2 GB", text(settings, R.id.space_usage_val));
        // Only notes.txt has been opened and so cached: 3000 bytes is about 2.93 KB, expected as
        // "2.9 KB".
        assertEquals("2.9 KB of 100 MB", text(settings, R.id.tv_cache_usage));
        assertEquals("1.0.1", text(settings, R.id.app_version_val));
        for (int id : new int[] {R.id.settings_username_val, R.id.space_usage_val, R.id.passcode_checkBox, R.id.tv_cache_usage}) {
            assertTrue(settings.getResources().getResourceEntryName(id), fits(settings, id));
        }
        settings.findViewById(R.id.tr_clear_cache).performClick();
        confirm();
        AppHost.idleUntil(() -> text(settings, R.id.tv_cache_usage).equals("0 B of 100 MB"));
        pickLimit(settings, 1);
        // The cache is empty after the clear, so raising the limit to 200 MB asks nothing.
        AppHost.idleUntil(() -> text(settings, R.id.tv_cache_usage).equals("0 B of 200 MB"));

        assertEquals("mailto:support@vendor.example", started(settings, R.id.contact_support_lbl).getDataString());
        assertEquals("mailto:productfeedback@vendor.example", started(settings, R.id.feedbackRow).getDataString());
        assertEquals("http://ideas.vendor.example/forums/ideas/category/android",
                started(settings, R.id.haveAnIdeaRow).getDataString());
        ((CheckBox) settings.findViewById(R.id.sendUsageData_switch)).performClick();
        // The single click before finishing flips the check box, and the new Settings instance
        // below must show it cleared, so the choice outlives the activity.
        settings.finish();

        main.onBackPressed();
        openFile(main, 2, "big.bin");
        SettingsActivity again = openSettings(main);
        assertFalse(((CheckBox) again.findViewById(R.id.sendUsageData_switch)).isChecked());
        // big.bin (150 MB) is now cached under the 200 MB limit, so lowering the limit to 100 MB
        // needs the confirm.
        assertEquals("150 MB of 200 MB", text(again, R.id.tv_cache_usage));
        pickLimit(again, 0);
        confirm();
        AppHost.idleUntil(() -> text(again, R.id.tv_cache_usage).equals("0 B of 100 MB"));
    }
}
