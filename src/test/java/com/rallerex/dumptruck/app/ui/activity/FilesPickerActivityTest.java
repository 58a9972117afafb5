/*
 * Follows an upload in one test, from Main's upload menu to the server, using PickerSteps for the
 * picker, the folder chooser and the return to Main. The setup must come first: the local file
 * exists on external storage before the picker lists it, and the docs folder exists on the server
 * before the chooser lists it. After submitting, the test checks the Uploads tab, then the file in
 * the server's folder, then the uploaded status, and finally the row in the browse list.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesPickerActivityTest {

    /**
     * Upload menu -> other files -> tick a local file -> change the remote folder -> the
     * Uploads tab shows the upload -> the file is on the server and in its folder's list.
     */
    @Test
    public void pickedFileIsUploaded() throws Exception {
        String user = AppHost.signUp("secret1");
        Files.createDirectories(AppHost.folder(user).resolve("docs"));
        MainActivity main = AppHost.logIn(user, "secret1");
        File local = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // The 100000 zero bytes are only content to send; the test checks that the file arrives in
        // docs, not its bytes.
        Files.write(local.toPath(), new byte[100000]);

        FilesPickerActivity picker = PickerSteps.openPicker(main, R.id.other_files_option);
        PickerSteps.tick(picker.findViewById(android.R.id.list), "notes.txt");

        picker.findViewById(R.id.ll_select_folder_container).performClick();
        ChooseUploadFolderActivity chooser = AppHost.next(picker);
        PickerSteps.chooseFolder(chooser, "docs");
        // The chooser's result is handed to the picker, whose folder label must then read docs.
        AppHost.returnResult(chooser, picker);
        assertEquals("docs", ((TextView) picker.findViewById(R.id.tv_selected_folder_name)).getText().toString());

        picker.findViewById(R.id.selectBtn).performClick();
        assertTrue(picker.isFinishing());
        // The picker has finished; back pauses and resumes Main, as the phone does when the screen
        // on top closes.
        PickerSteps.back(main);
        assertEquals(MainActivity.TAB_INDEX_UPLOADS, main.getActionBar().getSelectedNavigationIndex());
        AppHost.idleUntil(() -> AppHost.screen(main).contains("notes.txt"));
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve("docs/notes.txt")));
        AppHost.idleUntil(() -> AppHost.screen(main).contains(main.getString(R.string.uploaded)));

        // Switching back to the browse tab shows the uploaded file listed from the server.
        main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_INDEX_DUMPTRUCK);
        AppHost.idleUntil(() -> main.findViewById(R.id.browse_list) != null
                && PickerSteps.row(main.findViewById(R.id.browse_list), "notes.txt") != null);
    }
}
