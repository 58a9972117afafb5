package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.model.adapter.MediaAdapter.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PicturesVideosPickerActivityTest {

    /** Job 16: upload menu -> photo or video -> tap a photo of the media library -> it is uploaded. */
    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        String user = AppHost.signUp("secret1");
        MainActivity main = AppHost.logIn(user, "secret1");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "beach.jpg");
        File photo = PickerSteps.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        PicturesVideosPickerActivity picker = PickerSteps.openPicker(main, R.id.photo_or_video_option);
        AppHost.idleUntil(() -> thumbnail(picker.findViewById(R.id.lv_media_items_list), photo) != null);
        thumbnail(picker.findViewById(R.id.lv_media_items_list), photo).performClick();
        picker.findViewById(R.id.selectBtn).performClick();
        assertTrue(picker.isFinishing());

        PickerSteps.back(main);
        assertEquals(MainActivity.TAB_INDEX_UPLOADS, main.getActionBar().getSelectedNavigationIndex());
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve(photo.getName())));
    }

    /** The shown thumbnail of the media item whose file is {@code file}, or null. */
    private static View thumbnail(View view, File file) {
        if (view.getTag() instanceof MediaItem && file.getPath().equals(((MediaItem) view.getTag()).dataColumn)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = thumbnail(((ViewGroup) view).getChildAt(i), file);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
