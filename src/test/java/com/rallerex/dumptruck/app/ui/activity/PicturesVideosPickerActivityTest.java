/*
 * Drives the photo-and-video picker end to end in Robolectric: one test picks a photo through the
 * main screen's upload menu and checks that it lands in the user's folder, the other checks that a
 * reused list row keeps showing the right thumbnail when a thumbnail that was dropped reloads
 * late. Both tests add rows to the shadow media store through PickerSteps.media before opening the
 * picker. The thumbnail helper walks the view tree to find the view tagged with the MediaItem of a
 * given file.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.model.adapter.MediaAdapter;
import com.rallerex.dumptruck.app.model.adapter.MediaAdapter.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicturesVideosPickerActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from AppHost.newProcess() rather than from
        // what an earlier test left behind.
        AppHost.newProcess();
    }

    /** Upload menu -> photo or video -> tap a photo of the media library -> it is uploaded. */
    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        String user = AppHost.signUp("secret1");
        MainActivity main = AppHost.logIn(user, "secret1");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "beach.jpg");
        File photo = PickerSteps.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        PicturesVideosPickerActivity picker = PickerSteps.openPicker(main, R.id.photo_or_video_option);
        // The media list fills in after the picker opens, so the test waits until the photo's view
        // exists before tapping it.
        AppHost.idleUntil(() -> thumbnail(picker.findViewById(R.id.lv_media_items_list), photo) != null);
        thumbnail(picker.findViewById(R.id.lv_media_items_list), photo).performClick();
        picker.findViewById(R.id.selectBtn).performClick();
        // A finishing picker shows that the select button handed the choice back and closed the
        // screen.
        assertTrue(picker.isFinishing());

        PickerSteps.back(main);
        assertEquals(MainActivity.TAB_INDEX_UPLOADS, main.getActionBar().getSelectedNavigationIndex());
        // The upload runs after the picker is gone, so the test polls until a file with the
        // photo's name exists in the user's folder.
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve(photo.getName())));
    }

    /**
     * A photo row whose thumbnail the phone let go (memory) is reused for other photos
     * while that thumbnail loads again; the row keeps the pictures of the photos it now shows.
     */
    @Test
    public void reusedRowKeepsTheThumbnailsOfItsPhotos() throws Exception {
        MainActivity main = AppHost.logIn(AppHost.signUp("secret1"), "secret1");
        for (int i = 0; i < 4; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo" + i + ".jpg");
            PickerSteps.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Every thumbnail request gets this 200 by 200 stub, so the photo rows can finish loading
        // their pictures.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        PicturesVideosPickerActivity picker = PickerSteps.openPicker(main, R.id.photo_or_video_option);
        ListView list = picker.findViewById(R.id.lv_media_items_list);
        MediaAdapter adapter = (MediaAdapter) list.getAdapter();
        List<Integer> photoRows = new ArrayList<>(); // the first two, shown on the screen
        // A row can hold several photos and not every row is a media row, so rows are scanned from
        // the top until two of VIEW_TYPE_MEDIA are found.
        for (int i = 0; photoRows.size() < 2; i++) {
            if (adapter.getItemViewType(i) == MediaAdapter.VIEW_TYPE_MEDIA) {
                photoRows.add(i);
            }
        }
        // Waits until every photo in both chosen rows holds a soft bitmap, so the later steps
        // start from fully loaded rows.
        AppHost.idleUntil(() -> photoRows.stream().allMatch(i -> adapter.getItem(i).stream().allMatch(p -> p.softBitmap != null)));
        MediaItem reclaimed = adapter.getItem(photoRows.get(0)).get(0);
        // Clearing the soft reference stands for the system reclaiming that thumbnail, so the next
        // getView for its row has to load it again.
        reclaimed.softBitmap = null;
        Bitmap shown = adapter.getItem(photoRows.get(1)).get(0).softBitmap.get();

        // The list scrolls: a row shows the first photos, then the list reuses it for the next
        View row = adapter.getView(photoRows.get(0), null, list);
        // Passing the same row view back as the recycled view makes it show the second row's
        // photos while the first row's reload is still running.
        adapter.getView(photoRows.get(1), row, list);
        AppHost.idleUntil(() -> reclaimed.softBitmap != null);
        ImageView first = row.findViewById(R.id.iv_thumb_image);
        // After the late reload completes, the row's first image must still be the second row's
        // bitmap, not the one just reloaded for the first row.
        assertSame(shown, ((BitmapDrawable) first.getDrawable()).getBitmap());
    }

    /** The shown thumbnail of the media item whose file is {@code file}, or null. */
    private static View thumbnail(View view, File file) {
        // A view matches when its tag is a MediaItem whose dataColumn equals the file's path.
        if (view.getTag() instanceof MediaItem && file.getPath().equals(((MediaItem) view.getTag()).dataColumn)) {
            return view;
        }
        // The search is depth first in child order and returns the first match found, or null when
        // no view in the subtree matches.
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
