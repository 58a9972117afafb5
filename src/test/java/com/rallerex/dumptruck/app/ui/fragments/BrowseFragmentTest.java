/*
 * Walks the browse list of the main screen: the order and wording of rows, opening a folder, the
 * details button on a recycled row, and three ways back up (the parent row, the action-bar home
 * item and the back key), then the three tabs. The user's folder is filled and its times are set
 * through the file system before logging in. openDocs opens Docs and waits until its single a.txt
 * row is shown.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {

    /** Folders first, then files with size and date; a folder, its "up to" row, a row's details button, home, back; the tabs and their words. */
    @Test
    public void browsesFolders() throws Exception {
        String user = AppHost.userWith("Docs/a.txt", new byte[2048], "notes.txt", new byte[10]);
        Path home = AppHost.folder(user);
        // Fixed ages make the "modified N days ago" text predictable; Docs keeps its creation
        // time, so only its prefix is checked.
        Files.setLastModifiedTime(home.resolve("notes.txt"), daysAgo(3));
        Files.setLastModifiedTime(Files.createDirectories(home.resolve("Music")), daysAgo(2));
        Activity main = BrowseScreen.logIn(user, 3);
        List<String> root = BrowseScreen.rows(main);
        assertTrue(root.toString(), root.get(0).startsWith("Docs | modified "));
        // Folders come before files, so Music follows Docs and notes.txt comes last, with its size
        // in bytes.
        assertEquals(Arrays.asList("Music | modified 2 days ago", "notes.txt | 10 bytes, modified 3 days ago"),
                root.subList(1, 3));
        // The root names are kept as the target each way back up must return to.
        List<String> names = BrowseScreen.names(main);

        openDocs(main);
        // the details button of the row (a view first made for Docs) opens the a.txt it shows
        AppHost.idleUntil(() -> BrowseScreen.list(main).getChildCount() == 1);
        // The only child is a row view first made for Docs, so its details button must open the
        // a.txt it now shows.
        BrowseScreen.list(main).getChildAt(0).findViewById(R.id.view_details).performClick();
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("downloadProgress") != null
                && main.getFragmentManager().findFragmentByTag("downloadProgress").isVisible());
        // Back closes the download-progress fragment and leaves the Docs list, not the root.
        main.onBackPressed();
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(Arrays.asList("a.txt")));
        assertEquals("Up to Dump Truck", ((TextView) main.findViewById(R.id.tv_back_to_parent_name)).getText().toString());
        main.findViewById(R.id.ll_back_to_parent).performClick();
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(names));

        openDocs(main);
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(names));

        openDocs(main);
        main.onBackPressed();
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(names));

        ActionBar bar = main.getActionBar();
        assertEquals("Dump Truck | Uploads | Favorites",
                bar.getTabAt(0).getText() + " | " + bar.getTabAt(1).getText() + " | " + bar.getTabAt(2).getText());
        bar.selectTab(bar.getTabAt(MainActivity.TAB_INDEX_UPLOADS));
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.list_fragment) instanceof UploadsFragment);
        bar.selectTab(bar.getTabAt(MainActivity.TAB_INDEX_FAVORITES));
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.list_fragment) instanceof FavoritesFragment);
        bar.selectTab(bar.getTabAt(MainActivity.TAB_INDEX_DUMPTRUCK));
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(names));
    }

    private static FileTime daysAgo(int days) {
        // An extra minute is subtracted, so 3 days gives now − 259,200,000 − 60,000 ms, a little
        // past whole days rather than exactly at the boundary.
        return FileTime.fromMillis(System.currentTimeMillis() - days * 86400000L - 60000L);
    }

    private static void openDocs(Activity main) {
        BrowseScreen.tap(main, "Docs");
        // a.txt is 2048 bytes, which the row shows as "2 KB".
        AppHost.idleUntil(() -> BrowseScreen.rows(main).size() == 1
                && BrowseScreen.rows(main).get(0).startsWith("a.txt | 2 KB, modified "));
    }
}
