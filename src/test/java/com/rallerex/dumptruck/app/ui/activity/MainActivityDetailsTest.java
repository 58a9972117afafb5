package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.Menu;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDetailsTest {

    /**
     * The details pane offers share only once the file is downloaded (here it never is: it is gone
     * from the server since the listing); before, share had no cached file and crashed.
     */
    @Test
    public void detailsPaneOffersNoShareBeforeDownload() throws Exception {
        String user = AppHost.userWith("notes.txt", "hello world");
        Activity main = AppHost.logIn(user, "secret1");
        ListView list = OpenFilesHost.browseList(main, 1);
        Files.delete(AppHost.folder(user).resolve("notes.txt"));

        OpenFilesHost.tap(list, "notes.txt");
        Menu options = OpenFilesHost.barMenu(main, R.id.menu_item_upload);
        AppHost.idleUntil(() -> options.findItem(R.id.menu_favorite).isVisible());
        assertFalse(options.findItem(R.id.menu_share).isVisible());
    }
}
