/*
 * Lists the device's pictures and videos under a camera heading and a storage heading, lets the
 * user tick entries, and queues the ticked file paths for upload. onCreate builds the screen only
 * when the user URL is non-empty and the external-media check passes. initViews then wires the
 * buttons and fills the adapter through populateMediaAdapter, which either restores the item list
 * from saved state or runs an image query and a video query for each group. getFilesPicked scans
 * the adapter for checked items and feeds both the selection counter and uploadSelectedFiles. The
 * item list is written to the saved state, so a recreated activity can reuse it instead of
 * querying again.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.model.adapter.MediaAdapter;
import com.rallerex.dumptruck.app.model.adapter.MediaAdapter.MediaItem;
import com.rallerex.dumptruck.app.model.adapter.MediaAdapter.MediaItemType;
import com.rallerex.dumptruck.app.root.picker.DtPickerActivity;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.fragments.UploadsFragment;
import com.rallerex.dumptruck.app.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for showing the media gallery view, picking the files to upload
 * and starting the upload.
 */

@AnalyticsPage(R.string.analytics_page_name_gallery)
public class PicturesVideosPickerActivity extends DtPickerActivity {
    private MediaAdapter mediaGalleryAdapter;
    private ListView mediaGalleryList;

    private static final String BUNDLE_SELECTED_ITEMS_LIST = "selected_files_list";
    /**
     * The same list is handed to the adapter and serialized in onSaveInstanceState; it stays null
     * if initViews never ran.
     */
    ArrayList<MediaItem> itemsList;

    @Override
    protected void initializeMixPanelVariables() {
        MixPanelStringIdentifier = "photos/videos picker";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With an empty user URL the activity finishes before any view exists, so the adapter
        // stays null; onDestroy relies on that.
        if(GlobalVariables.USER_URL.equals("")) {
            finish();
        } else {
        setContentView(R.layout.local_gallery);
        // The content view is already set here, but when the check fails initViews is skipped and
        // the activity closes.
        if (!Util.checkExternalMedia()) {
            finish();
         } else {
            initViews(savedInstanceState);
        }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is read back by populateMediaAdapter to skip the MediaStore queries on
        // recreation.
        outState.putSerializable(BUNDLE_SELECTED_ITEMS_LIST, itemsList);
    }

    protected void initViews(Bundle savedInstanceState) {
        super.initViews();
        // Initialize views
        queuedFilesCount = (TextView) findViewById(R.id.tv_queued_files_count);
        mediaGalleryList = (ListView) findViewById(R.id.lv_media_items_list);

        // The adapter must exist before populateMediaAdapter, which calls initialize on it.
        mediaGalleryAdapter = new MediaAdapter(this, mediaGalleryList, getContentResolver());
        mediaGalleryList.setAdapter(mediaGalleryAdapter);

        selectBtn = (Button) findViewById(R.id.selectBtn);
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isNetworkReady returns false the click does nothing here.
                if (isNetworkReady()) {
                    uploadSelectedFiles();
                }
            }
        });

        // The view with the capture id is used as a cancel button and closes without uploading.
        Button cancelBtn = (Button) findViewById(R.id.captureBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This has to run before the counter refresh, because getFilesPicked reads the adapter's
        // items.
        populateMediaAdapter(savedInstanceState);

        // refresh selected counter
        refreshSelectedFilesCounter(getFilesPicked().size());
    }

    private void populateMediaAdapter(Bundle savedInstanceState) {
        // A restored list is used as is, with no query against MediaStore.
        if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_SELECTED_ITEMS_LIST)) {
            itemsList = (ArrayList<MediaItem>) savedInstanceState.getSerializable(BUNDLE_SELECTED_ITEMS_LIST);

        } else {
            // The final order is camera heading, camera media, storage heading, storage media;
            // within each group images come before videos.
            itemsList = new ArrayList<MediaItem>();

            MediaItem cameraHeading = new MediaItem();
            cameraHeading.type = MediaItemType.MEDIA_HEADING;
            cameraHeading.label = getString(R.string.camera);
            itemsList.add(cameraHeading);
            itemsList.addAll(getMediaFromDevice(true)); //get camera media

            MediaItem storageHeading = new MediaItem();
            storageHeading.type = MediaItemType.MEDIA_HEADING;
            storageHeading.label = getString(R.string.storage);
            itemsList.add(storageHeading);
            itemsList.addAll(getMediaFromDevice(false)); //get storage media
        }

        mediaGalleryAdapter.initialize(itemsList);
    }

    private ArrayList<MediaAdapter.MediaItem> getMediaFromDevice(boolean getMediaFromCamera) {
        ArrayList<MediaAdapter.MediaItem> itemsList = new ArrayList<MediaAdapter.MediaItem>();
        String selection;

        // Both selections bind the same "Camera" argument, so the groups split on bucket name;
        // under SQL rules, "<>" also drops rows whose bucket name is NULL.
        if (getMediaFromCamera){
            // Camera media
            selection = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " = ?";
        } else {
            // Storage
            selection = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " <> ?";
        }
        String[] selectionArgs = new String[] { "Camera" };

        // get images
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String mediaId = BaseColumns._ID;
        String[] imageProjection = new String[] {
                BaseColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

        // The image projection has no DURATION column, which is how getMediaFromDeviceQuery tells
        // images from videos.
        itemsList.addAll(getMediaFromDeviceQuery(contentUri, imageProjection,selection, selectionArgs, mediaId));

        //get videos
        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        mediaId = BaseColumns._ID;
        String[] videoProjection = new String[] {
                BaseColumns._ID,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME };

        itemsList.addAll(getMediaFromDeviceQuery(contentUri, videoProjection, selection, selectionArgs, mediaId));

        return itemsList;
    }

    private ArrayList<MediaAdapter.MediaItem> getMediaFromDeviceQuery(Uri contentUri, String[] projection, String selection, String [] selectionArgs, String mediaId) {

        ArrayList<MediaAdapter.MediaItem> itemsList = new ArrayList<MediaAdapter.MediaItem>();

        // Rows come back sorted by the _ID column passed as the sort order.
        Cursor mediaCursor = managedQuery(contentUri,
                projection,
                selection,
                selectionArgs,
                mediaId);

        if (mediaCursor != null) {
            int imageIdColumnIndex = mediaCursor.getColumnIndex(BaseColumns._ID);
            int imageDataColumnIndex = mediaCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // getColumnIndex returns -1 when the projection lacks DURATION. The image query
            // therefore yields -1 and takes the image branch, while the video query yields a valid
            // index.
            int videoDurationColumnIndex = mediaCursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
            // This is the same DATA column as imageDataColumnIndex, so both branches read the same
            // path field.
            int videoDataColumnIndex = mediaCursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs and an empty list is returned.
            mediaCursor.moveToFirst();
            while (!mediaCursor.isAfterLast()) {
                MediaItem mediaItem = new MediaItem();
                mediaItem.id = mediaCursor.getInt(imageIdColumnIndex);
                mediaItem.isChecked = false;
                if (videoDurationColumnIndex != -1) {
                    // Videos
                    mediaItem.type = MediaItemType.MEDIA_VIDEO;
                    mediaItem.duration = mediaCursor.getLong(videoDurationColumnIndex);
                    mediaItem.dataColumn = mediaCursor.getString(videoDataColumnIndex);

                } else {
                    // Images
                    mediaItem.type = MediaItemType.MEDIA_IMAGE;
                    mediaItem.dataColumn = mediaCursor.getString(imageDataColumnIndex);
                }

                // add to list
                itemsList.add(mediaItem);
                mediaCursor.moveToNext();
            }
            mediaCursor.close();
        }

        // This releases the cursor that managedQuery registered, so the activity lifecycle no
        // longer handles it.
        stopManagingCursor(mediaCursor);

        return itemsList;
    }

    private ArrayList<String> getFilesPicked() {
        // Each adapter entry is a row holding several MediaItems, hence the nested loop; paths are
        // collected in row order.
        int itemsSize = mediaGalleryAdapter.getCount();
        ArrayList<String> filesPicked = new ArrayList<String>();
        for (int index= 0; index < itemsSize; index++) {
            ArrayList<MediaItem> rowItems = mediaGalleryAdapter.getItem(index);
            for (MediaItem mediaItem : rowItems) {
                if (mediaItem.isChecked) {
                    filesPicked.add(mediaItem.dataColumn);
                }
            }
        }
        return filesPicked;
    }

    private void uploadSelectedFiles() {
        ArrayList<String> filesPicked = getFilesPicked();
        // With nothing ticked, a toast is shown and the activity stays open.
        if (filesPicked.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_media_file, Toast.LENGTH_LONG).show();
        } else {
            JSONObject properties = new JSONObject();
            // If a put fails, the trace is printed and tracking still runs with whatever
            // properties were set.
            try {
                properties.put("count", filesPicked.size());
                properties.put("upload type", "photo or video");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mMixPanel.track("Upload", properties);
            uploadFiles(filesPicked);
        }
    }
    public void uploadFiles(ArrayList<String> filesPicked) {
        // The paths go to the upload list with the inherited uploadFolderPath as the target, then
        // the uploads tab is selected and this screen closes.
        UploadsFragment.startUploadFileList(filesPicked, uploadFolderPath);
        MainActivity.selectTab(MainActivity.TAB_INDEX_UPLOADS);
        finish();
    }

    /**
     * This overload recounts the checked items from the adapter and passes the count to the
     * parent's counter method.
     */
    public void refreshSelectedFilesCounter() {
        ArrayList<String> filesPicked = getFilesPicked();
        int filesPickedCount = filesPicked.size();
        super.refreshSelectedFilesCounter(filesPickedCount);
    }

    @Override
    protected void onDestroy() {
        // This is the same empty-URL check as onCreate, in which case the adapter was never
        // created.
        if(GlobalVariables.USER_URL.equals("")) {
            finish();
        } else {
        // adapter is null when the views were never initialized
        if (mediaGalleryAdapter != null) {
            mediaGalleryAdapter.destroyAsync();
        }
        }
        super.onDestroy();
    }
}
