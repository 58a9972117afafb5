/*
 * Checks deleting from the browse list's action mode. A non-empty folder and a file are checked,
 * Delete is picked and the confirmation is accepted. Both must then be gone from the list and from
 * the user's server folder, while the third row stays.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ItemsFragmentDeleteTest {

    /** A folder and a file deleted from the action mode, after the confirmation. */
    @Test
    public void deletesFolderAndFile() throws Exception {
        // The root shows three rows: Docs, a.txt and b.txt. Docs holds a file, so the deleted
        // folder is not empty.
        String user = AppHost.userWith("Docs/a.txt", new byte[2048], "a.txt", new byte[3], "b.txt", new byte[3]);
        Path home = AppHost.folder(user);
        Activity main = BrowseScreen.logIn(user, 3);

        BrowseScreen.check(main, "Docs");
        BrowseScreen.check(main, "b.txt");
        BrowseScreen.pick(main, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(Arrays.asList("a.txt")));
        assertFalse(Files.exists(home.resolve("Docs")) || Files.exists(home.resolve("b.txt")));
    }
}
