/*
 * Drives the new-folder dialog of Main's browse list in an account whose only top folder is Docs.
 * createFolder opens the dialog from the menu, types a name, presses OK and lets the queued work
 * run. The test then checks three outcomes in turn: a new name, a name the server already has, and
 * a name with a slash that the app refuses before sending.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.fragments.BrowseScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCreateFolderTest {

    /** A new folder is on the server and in the list; a taken name is refused by the server, a bad one is not sent. */
    @Test
    public void createsFolder() throws Exception {
        String user = AppHost.userWith("Docs/a.txt", new byte[2048]);
        Path home = AppHost.folder(user);
        // The 1 is the single top row, Docs, which a.txt's path creates.
        Activity main = BrowseScreen.logIn(user, 1);

        AlertDialog dialog = createFolder(main, "New");
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(Arrays.asList("Docs", "New")));
        // The dialog closes only when the folder is made; the bad-name case below checks that it
        // stays open.
        assertTrue(Files.isDirectory(home.resolve("New")) && !dialog.isShowing());

        createFolder(main, "Docs");
        AppHost.idleUntil(() -> "A folder with this name already exists".equals(ShadowToast.getTextOfLatestToast()));

        dialog = createFolder(main, "a/b");
        // The slash is refused in the app, so the toast is there as soon as createFolder returns
        // and no folder named a appears on the server.
        assertEquals("The folder name contains characters that are not allowed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && !Files.exists(home.resolve("a")));
    }

    private static AlertDialog createFolder(Activity main, String name) {
        BrowseScreen.pick(main, R.id.menu_new_folder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.create_folder_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An always-true condition lets the work queued by the click run before the caller checks
        // the outcome.
        AppHost.idleUntil(() -> true);
        return dialog;
    }
}
