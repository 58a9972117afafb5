/*
 * Checks renaming from the browse list's action mode. Renaming a file must show in the list and on
 * the server. Renaming a folder to an existing folder's name must show a toast and leave the
 * folder where it was. rename checks a row, picks Rename, types the new name into the dialog and
 * confirms.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ItemsFragmentRenameTest {

    /** A file renamed on the server and in the list; a folder renamed to a taken name shows its message. */
    @Test
    public void renamesFileAndRefusesTakenName() throws Exception {
        String user = AppHost.userWith("Docs/a.txt", new byte[2048], "a.txt", new byte[3]);
        Path home = AppHost.folder(user);
        // Music is created directly in the server folder, empty, so the root lists three rows.
        Files.createDirectories(home.resolve("Music"));
        Activity main = BrowseScreen.logIn(user, 3);

        rename(main, "a.txt", "c.txt");
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(Arrays.asList("Docs", "Music", "c.txt")));
        // The old name must be gone from the server folder, not only from the list.
        assertTrue(Files.exists(home.resolve("c.txt")) && !Files.exists(home.resolve("a.txt")));

        rename(main, "Docs", "Music");
        AppHost.idleUntil(() -> "A folder with this name already exists".equals(ShadowToast.getTextOfLatestToast()));
        // Docs still holds its file after the refused rename.
        assertTrue(Files.exists(home.resolve("Docs/a.txt")));
    }

    private static void rename(Activity main, String name, String newName) {
        BrowseScreen.check(main, name);
        BrowseScreen.pick(main, R.id.menu_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_resource_edit_text)).setText(newName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
