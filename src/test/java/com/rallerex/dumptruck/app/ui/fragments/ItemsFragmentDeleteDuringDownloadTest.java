/*
 * Checks that a file which changes on the server while its download is held up opens with its new
 * content. Meanwhile another file is deleted and the list is refreshed. A hook on the download of
 * video.bin holds CacheManager's write lock and blocks until released. Two latches tie that hook
 * to the test's steps, and the deletion of notes.txt runs while the lock is held.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.activity.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ItemsFragmentDeleteDuringDownloadTest {

    /**
     * A file is deleted while another one downloads and changes on the server; once the
     * list shows the change, that file opens with its new content.
     */
    @Test
    public void fileChangedWhileDownloadingOpensWithItsNewContentAfterADelete() throws Exception {
        // video.bin is 64 << 20 = 67,108,864 zero bytes.
        String user = AppHost.userWith("notes.txt", "notes", "video.bin", new byte[64 << 20]);
        MainActivity main = AppHost.logIn(user, "secret1");
        SettingsSteps.openFile(main, 2, "notes.txt");
        main.onBackPressed();
        ListView list = BrowseScreen.list(main);
        AppHost.idleUntil(list::isShown);

        // A slow network: the download stalls once it has begun, until the list is refreshed
        CountDownLatch stalled = new CountDownLatch(1);
        CountDownLatch refreshed = new CountDownLatch(1);
        // The hook runs once, when video.bin starts downloading. It counts down stalled, then
        // holds the write lock for up to 30 seconds or until refreshed is counted down at 430.
        AppHost.onceDownloading("video.bin", () -> {
            synchronized (CacheManager.getInstance().getWriteLock()) {
                stalled.countDown();
                refreshed.await(30, TimeUnit.SECONDS);
            }
        });
        OpenFilesHost.tap(list, "video.bin");
        AppHost.idleUntil(() -> stalled.getCount() == 0);
        main.onBackPressed();
        AppHost.idleUntil(list::isShown);

        // Rewrites video.bin on the server while its download is stalled.
        Files.write(AppHost.folder(user).resolve("video.bin"), "new video".getBytes("UTF-8"));
        BrowseScreen.check(main, "notes.txt");
        BrowseScreen.pick(main, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is fetched again meanwhile
        long end = System.currentTimeMillis() + 3000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        refreshed.countDown();
        // Only video.bin remains after the delete; opening it must read "new video", not the zero
        // bytes.
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(Arrays.asList("video.bin")));

        Intent view = SettingsSteps.openFile(main, 1, "video.bin");
        assertEquals("new video", new String(Files.readAllBytes(Paths.get(view.getData().getPath())), "UTF-8"));
    }
}
