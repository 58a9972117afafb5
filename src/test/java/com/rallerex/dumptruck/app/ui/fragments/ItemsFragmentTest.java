/*
 * Checks sharing downloaded images, both from an open image's menu and from the browse list's
 * action mode. It also checks that share is hidden for an image that cannot be downloaded. Three
 * images are put on the server, and b.png is deleted there once the list shows it.
 * assertSharedImage checks the sent intent's action, target app and type, and the bytes of the
 * file its stream points to.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ItemsFragmentTest {

    /**
     * A downloaded image is shared from the details pane's share item and from the
     * list's action mode; both hand the cached file to the chosen app. After a swipe, share is
     * offered once the image on screen is downloaded (b.png never is: it left the server) and
     * sends that image. A file selected next that is not downloaded is not offered for sharing.
     */
    @Test
    public void shareDownloadedFile() throws Exception {
        ComponentName mail = OpenFilesHost.installShareTarget("com.example.mail");
        // c.png is the same PNG with one extra zero byte, so its bytes differ from a.png's and
        // each share can be told apart.
        byte[] other = Arrays.copyOf(OpenFilesHost.PNG, OpenFilesHost.PNG.length + 1);
        String user = AppHost.userWith("a.png", OpenFilesHost.PNG, "b.png", OpenFilesHost.PNG, "c.png", other);
        Activity main = AppHost.logIn(user, "secret1");
        ListView list = OpenFilesHost.browseList(main, 3);
        // b.png is removed after the list has loaded it, so its row stays but its download fails.
        Files.delete(AppHost.folder(user).resolve("b.png"));

        OpenFilesHost.tap(list, "a.png");
        // The bar menu is found through an item it contains; menu_rename at 587 and 595 finds the
        // action mode's menu the same way.
        Menu options = OpenFilesHost.barMenu(main, R.id.menu_item_upload);
        AppHost.idleUntil(() -> options.findItem(R.id.menu_share).isVisible());
        OpenFilesHost.shareWith(options, "com.example.mail");
        assertSharedImage(AppHost.nextIntent(main), mail, OpenFilesHost.PNG);

        View image = main.getFragmentManager().findFragmentByTag("imageViewer").getView().findViewById(R.id.custom_image);
        // Each swipe of -200 moves on one image. The first lands on b.png, which never downloads,
        // so share stays hidden. The second lands on c.png, whose share sends other.
        OpenFilesHost.swipe(image, -200);
        AppHost.idleUntil(() -> !options.findItem(R.id.menu_share).isVisible());
        OpenFilesHost.swipe(image, -200);
        AppHost.idleUntil(() -> options.findItem(R.id.menu_share).isVisible());
        OpenFilesHost.shareWith(options, "com.example.mail");
        assertSharedImage(AppHost.nextIntent(main), mail, other);

        main.onBackPressed();
        AppHost.idleUntil(list::isShown);
        OpenFilesHost.longPress(list, "a.png");
        Menu selection = OpenFilesHost.barMenu(main, R.id.menu_rename);
        OpenFilesHost.check(selection.findItem(R.id.menu_share).isVisible(), main);
        OpenFilesHost.shareWith(selection, "com.example.mail");
        assertSharedImage(AppHost.nextIntent(main), mail, OpenFilesHost.PNG);

        // Unchecking a.png empties the selection before b.png is long-pressed, so the action mode
        // then holds only b.png.
        list.setItemChecked(OpenFilesHost.row(list, "a.png"), false);
        AppHost.idleUntil(() -> list.getCheckedItemCount() == 0);
        OpenFilesHost.longPress(list, "b.png");
        Menu notDownloaded = OpenFilesHost.barMenu(main, R.id.menu_rename);
        OpenFilesHost.check(!notDownloaded.findItem(R.id.menu_share).isVisible(), main);
    }

    private static void assertSharedImage(Intent sent, ComponentName app, byte[] content) throws Exception {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app, sent.getComponent());
        assertEquals("image/png", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream's path must point to a file holding exactly the expected bytes.
        assertArrayEquals(content, Files.readAllBytes(Paths.get(stream.getPath())));
    }
}
