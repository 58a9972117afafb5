package com.rallerex.dumptruck.app.mediator.controllers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ItemsControllerTest {

    /**
     * An image opens in the image viewer (downloaded, shown, swiped to the next and back,
     * tapped in and out of full screen); a text file shows its download and then opens in the
     * external viewer with the cached file.
     */
    @Test
    public void openFileFromTheList() throws Exception {
        String user = AppHost.userWith("a.png", OpenFilesHost.PNG, "b.png", OpenFilesHost.PNG,
                "notes.txt", "hello world");
        Activity main = AppHost.logIn(user, "secret1");
        ListView list = OpenFilesHost.browseList(main, 3);

        OpenFilesHost.tap(list, "a.png");
        View viewer = pane(main, "imageViewer");
        ImageView image = viewer.findViewById(R.id.custom_image);
        TextView name = viewer.findViewById(R.id.tv_name);
        AppHost.idleUntil(() -> image.getDrawable() != null && name.getText().toString().equals("a.png"));
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        OpenFilesHost.swipe(image, -200);
        AppHost.idleUntil(() -> name.getText().toString().equals("b.png") && image.getDrawable() != null);
        OpenFilesHost.swipe(image, 200);
        AppHost.idleUntil(() -> name.getText().toString().equals("a.png") && image.getDrawable() != null);

        // The viewer goes full screen by itself; a tap brings the bars back, another hides them
        AppHost.idleUntil(() -> !main.getActionBar().isShowing());
        OpenFilesHost.touch(image);
        AppHost.idleUntil(() -> main.getActionBar().isShowing());
        OpenFilesHost.touch(image);
        AppHost.idleUntil(() -> !main.getActionBar().isShowing());

        main.onBackPressed();
        AppHost.idleUntil(list::isShown);
        OpenFilesHost.tap(list, "notes.txt");
        View progress = pane(main, "downloadProgress");
        AppHost.idleUntil(() -> ((TextView) progress.findViewById(R.id.file_info_name)).getText().toString().equals("notes.txt"));
        Intent view = AppHost.nextIntent(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("hello world", new String(Files.readAllBytes(Paths.get(Uri.parse(view.getDataString()).getPath())), "UTF-8"));
        AppHost.idleUntil(() -> ((ProgressBar) progress.findViewById(R.id.download_progress)).getProgress() == 100);
    }

    /** The details pane that main shows under this fragment tag, once it is there. */
    private static View pane(Activity main, String tag) {
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag(tag) != null
                && main.getFragmentManager().findFragmentByTag(tag).getView() != null
                && main.getFragmentManager().findFragmentByTag(tag).getView().isShown());
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }
}
