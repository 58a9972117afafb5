package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioPickerActivityTest {

    /** Job 16: upload menu -> audio -> tick a song of the media library -> it is uploaded. */
    @Test
    public void pickedSongIsUploaded() throws Exception {
        String user = AppHost.signUp("secret1");
        MainActivity main = AppHost.logIn(user, "secret1");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3");
        values.put(MediaStore.MediaColumns.TITLE, "Morning Song");
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        File song = PickerSteps.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        AudioPickerActivity picker = PickerSteps.openPicker(main, R.id.audio_option);
        PickerSteps.tick(picker.findViewById(android.R.id.list), "Morning Song");
        picker.findViewById(R.id.selectBtn).performClick();
        assertTrue(picker.isFinishing());

        PickerSteps.back(main);
        assertEquals(MainActivity.TAB_INDEX_UPLOADS, main.getActionBar().getSelectedNavigationIndex());
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve(song.getName())));
    }
}
