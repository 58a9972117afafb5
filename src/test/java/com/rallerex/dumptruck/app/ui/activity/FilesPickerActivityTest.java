package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesPickerActivityTest {

    /**
     * Job 16: upload menu -> other files -> tick a local file -> change the remote folder -> the
     * Uploads tab shows the upload -> the file is on the server and in its folder's list.
     */
    @Test
    public void pickedFileIsUploaded() throws Exception {
        String user = AppHost.signUp("secret1");
        Files.createDirectories(AppHost.folder(user).resolve("docs"));
        MainActivity main = PickerSteps.logIn(user);
        File local = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(local.toPath(), new byte[100000]);

        shadowOf(main).clickMenuItem(R.id.menu_item_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.other_files_option).performClick();
        FilesPickerActivity picker = AppHost.next(main);
        ListView list = picker.findViewById(android.R.id.list);
        AppHost.idleUntil(() -> PickerSteps.row(list, "notes.txt") != null);
        PickerSteps.row(list, "notes.txt").findViewById(R.id.selectFile).performClick();

        picker.findViewById(R.id.ll_select_folder_container).performClick();
        ChooseUploadFolderActivity chooser = AppHost.next(picker);
        ListView folders = chooser.findViewById(R.id.browse_list);
        AppHost.idleUntil(() -> PickerSteps.row(folders, "docs") != null);
        View docs = PickerSteps.row(folders, "docs");
        folders.performItemClick(docs, folders.getPositionForView(docs), 0);
        AppHost.idleUntil(() -> chooser.findViewById(R.id.ll_back_to_parent).isShown());
        chooser.findViewById(R.id.btn_choose).performClick();
        AppHost.idleUntil(chooser::isFinishing);
        shadowOf(picker).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        assertEquals("docs", ((TextView) picker.findViewById(R.id.tv_selected_folder_name)).getText().toString());

        picker.findViewById(R.id.selectBtn).performClick();
        assertTrue(picker.isFinishing());
        PickerSteps.back(main);
        assertEquals(MainActivity.TAB_INDEX_UPLOADS, main.getActionBar().getSelectedNavigationIndex());
        AppHost.idleUntil(() -> AppHost.screen(main).contains("notes.txt"));
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve("docs/notes.txt")));
        AppHost.idleUntil(() -> AppHost.screen(main).contains(main.getString(R.string.uploaded)));

        main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_INDEX_DUMPTRUCK);
        AppHost.idleUntil(() -> main.findViewById(R.id.browse_list) != null
                && PickerSteps.row(main.findViewById(R.id.browse_list), "notes.txt") != null);
    }
}
