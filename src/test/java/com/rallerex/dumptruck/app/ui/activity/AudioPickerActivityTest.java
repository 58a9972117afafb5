/*
 * Tests the audio picker against Robolectric's media store. A song inserted into the audio library
 * can be ticked by its title and is then uploaded to the user's server folder. Opening the picker
 * must also leave its query cursor closed. song() must run before the picker opens so that its
 * query can find the row. queries() swaps in a provider that wraps the existing one and records
 * every cursor it hands out.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPickerActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** Upload menu -> audio -> tick a song of the media library -> it is uploaded. */
    @Test
    public void pickedSongIsUploaded() throws Exception {
        String user = AppHost.signUp("secret1");
        MainActivity main = AppHost.logIn(user, "secret1");
        // The song is added after login but before the picker opens.
        File song = song();

        AudioPickerActivity picker = PickerSteps.openPicker(main, R.id.audio_option);
        // The row is found by the title set in song(), not by its file name.
        PickerSteps.tick(picker.findViewById(android.R.id.list), "Morning Song");
        picker.findViewById(R.id.selectBtn).performClick();
        // A successful Upload finishes the picker.
        assertTrue(picker.isFinishing());

        PickerSteps.back(main);
        // Back on main, the uploads tab is the one selected.
        assertEquals(MainActivity.TAB_INDEX_UPLOADS, main.getActionBar().getSelectedNavigationIndex());
        // The uploaded file keeps the name of the song's file.
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve(song.getName())));
    }

    /** Opening the audio picker closes the cursor of its media library query. */
    @Test
    public void pickerClosesItsCursor() throws Exception {
        MainActivity main = AppHost.logIn(AppHost.signUp("secret1"), "secret1");
        song();
        // The recorder is installed after the song is added, so only the picker's queries are
        // counted, and exactly one is expected.
        List<Cursor> cursors = queries();
        PickerSteps.openPicker(main, R.id.audio_option);
        assertEquals(1, cursors.size());
        assertTrue(cursors.get(0).isClosed());
    }

    /** A song in the device's media library; returns its file. */
    private static File song() throws Exception {
        // IS_MUSIC=1 marks the row as music, which a query that filters on that column needs in
        // order to return it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3");
        values.put(MediaStore.MediaColumns.TITLE, "Morning Song");
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        return PickerSteps.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** From now on, the cursors that the media library hands out. */
    private static List<Cursor> queries() {
        List<Cursor> cursors = new ArrayList<>();
        // The current audio provider is fetched first, so the wrapper can pass each call on to it.
        ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        // Registering under the media authority replaces the provider for media store URIs. Its
        // query records each cursor before returning it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                Cursor cursor = media.query(uri, projection, selection, args, order);
                cursors.add(cursor);
                return cursor;
            }
            public String getType(Uri uri) { return media.getType(uri); }
            public Uri insert(Uri uri, ContentValues values) { return media.insert(uri, values); }
            public int delete(Uri uri, String selection, String[] args) { return media.delete(uri, selection, args); }
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return media.update(uri, values, selection, args);
            }
        });
        // The list is live and fills as queries happen after this call.
        return cursors;
    }
}
