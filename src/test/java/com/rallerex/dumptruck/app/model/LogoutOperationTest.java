/*
 * Runs a full logout from Settings while a large download is held partway, then checks the result.
 * The user must land on Login with an empty name, the earlier screens must be finishing, and the
 * cache folder must hold no regular files. A second launch must show Login again, and after
 * logging back in the uploads tab must be empty, with no trace of the earlier shared upload.
 */
package com.rallerex.dumptruck.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.ui.activity.LoginActivity;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.activity.SettingsActivity;
import com.rallerex.dumptruck.app.ui.activity.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class LogoutOperationTest {

    /**
     * Log out in Settings (after the confirmation) clears the credentials, the cache and
     * the upload list, closes the app's screens and shows Login, also while a download runs; the
     * next start shows Login too.
     */
    @Test
    public void logOutClearsEverythingAndShowsLogin() throws Exception {
        SettingsSteps.Task task = new SettingsSteps.Task();
        String user = AppHost.userWith("notes.txt", new byte[3000], "video.bin", new byte[5_000_000]);
        MainActivity main = AppHost.logIn(user, "secret1");
        // Opening a file fills the cache and the shared file adds an upload entry, so logout has
        // both to clear.
        SettingsSteps.openFile(main, 2, "notes.txt");
        SettingsSteps.shareIntoApp("shared.txt");
        // The upload must reach the server folder before logout starts.
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve("shared.txt")));

        main.onBackPressed();
        ListView list = main.findViewById(R.id.browse_list);
        AppHost.idleUntil(list::isShown);
        SettingsActivity settings = SettingsSteps.openSettings(main);
        // Holding the cache's write lock keeps the download from writing, as a slow network would
        synchronized (CacheManager.getInstance().getWriteLock()) {
            // With 5,000,000 bytes to fetch and no writes allowed, the download is still running
            // when logout is confirmed.
            OpenFilesHost.tap(list, "video.bin");
            settings.findViewById(R.id.logout_btn).performClick();
            SettingsSteps.confirm();
            // Two seconds of idling inside the lock give logout time to run while the download
            // stays blocked.
            long end = System.currentTimeMillis() + 2000;
            AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        }
        Activity login = AppHost.next(settings);
        assertTrue(AppHost.screen(login), login instanceof LoginActivity);
        assertEquals("", SettingsSteps.text(login, R.id.userName));
        assertTrue(main.isFinishing() && settings.isFinishing());
        // The walk counts only regular files, so empty folders left in the cache tree do not fail
        // the check.
        try (Stream<Path> cached = Files.walk(Paths.get(GlobalVariables.CACHE_FOLDER))) {
            assertEquals(0, cached.filter(Files::isRegularFile).count());
        }
        task.settle();

        // A fresh launch is followed through one screen change and must again reach Login, since
        // no credentials remain.
        login = AppHost.next(AppHost.launch());
        assertTrue(AppHost.screen(login), login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login_btn).performClick();
        MainActivity again = AppHost.next(login);
        // The uploads tab is selected, and the test waits for its empty view before it checks the
        // screen text.
        again.getActionBar().setSelectedNavigationItem(MainActivity.TAB_INDEX_UPLOADS);
        AppHost.idleUntil(() -> again.findViewById(R.id.uploads_empty) != null
                && again.findViewById(R.id.uploads_empty).isShown());
        assertFalse(AppHost.screen(again), AppHost.screen(again).contains("shared.txt"));
    }
}
