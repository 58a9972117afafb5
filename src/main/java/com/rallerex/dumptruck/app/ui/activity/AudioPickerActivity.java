package com.rallerex.dumptruck.app.ui.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.root.picker.DtPickerActivity;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.fragments.UploadsFragment;
import com.rallerex.dumptruck.app.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@AnalyticsPage(R.string.analytics_page_name_audio_browser)
public class AudioPickerActivity extends DtPickerActivity {
    private ListView audioListView;
    // store the select upload file list
    public ArrayList<String> selectedItems;
    // bundle indices for saved local variables
    private String BUNDLE_SELECTED_ITEMS_LIST = "selected_items_list";
    private TextView noFiles;
    // the audio files shown in the list
    public ArrayList<HashMap<String, String>> audioFiles = new ArrayList<HashMap<String, String>>();


    @Override
    protected void initializeMixPanelVariables() {
        MixPanelStringIdentifier = "audio picker";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (GlobalVariables.USER_URL.equals("")) {
            // we don't have a server configured yet, so exit this activity
            finish();
        } else {
            setContentView(R.layout.audiolist);
            // initialize views
            initViews();

            queuedFilesCount = (TextView) findViewById(R.id.tv_queued_files_count);

            selectBtn = (Button) findViewById(R.id.selectBtn);

            // initialize the viewHeader
            TextView activityTitleTV = (TextView) findViewById(R.id.tv_current_folder_header);
            activityTitleTV.setText(getString(R.string.audio));


            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_SELECTED_ITEMS_LIST)) {
                selectedItems = (ArrayList<String>) savedInstanceState.getSerializable(BUNDLE_SELECTED_ITEMS_LIST);
            } else {
                selectedItems = new ArrayList<String>();
            }

            //initialize select button with listener
            Button selectBtn = (Button) findViewById(R.id.selectBtn);
            selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNetworkReady()) {
                        startUploadActivity();
                    }
                }
            });
            Button cancelBtn = (Button) findViewById(R.id.captureBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            scanAudioFiles();
            audioListView = (ListView) findViewById(android.R.id.list);
            noFiles = (TextView) findViewById(R.id.empty_text);
            audioListView.setAdapter(new AudioAdapter(this, audioFiles));
            toggleViewVisibility();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        refreshSelectedFilesCounter(0);
        super.onPostCreate(savedInstanceState);
    }


    /*
     *  (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_SELECTED_ITEMS_LIST, selectedItems);
    }

    /**
     * Toggles the visibility of the audio no-files text view and and the music
     * list depending on whether we have music listed. In case of 0 tracks, it
     * will be shown the no-files text view.
     */
    private void toggleViewVisibility() {
        if (audioFiles.size() > 0) {
            audioListView.setVisibility(View.VISIBLE);
            noFiles.setVisibility(View.GONE);
        } else {
            audioListView.setVisibility(View.GONE);
            noFiles.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Performs the sync of every single selected file
     */
    private void startUploadActivity() {

        int count = selectedItems.size();

        // if user select files
        if (count > 0) {
            JSONObject properties = new JSONObject();
            try {
                properties.put("count", selectedItems.size());
                properties.put("upload type", "audio");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mMixPanel.track("Upload", properties);

            // upload the files and start
            UploadsFragment.startUploadFileList(selectedItems, uploadFolderPath);
            // navigate to the uploads window
            MainActivity.selectTab(MainActivity.TAB_INDEX_UPLOADS);
            finish();
        }
        // if no selection
        else {
            Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_media_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scans the music files of the external media store
     */
    private void scanAudioFiles() {

        Uri allSongsUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] cursor_cols = {android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.AudioColumns.ARTIST, android.provider.MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.DATA};
        final String where = android.provider.MediaStore.Audio.Media.IS_MUSIC + "=1";
        final Cursor cursor = getContentResolver().query(allSongsUri, cursor_cols, where, null, null);
        String filePath = null;

        // add scanned audio files
        cursor.moveToNext();

        while (!cursor.isAfterLast()) {

            final HashMap<String, String> audioFile = new HashMap<String, String>();
            String artist = cursor.getString(cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.ARTIST));
            audioFile.put("artist", artist);

            String album = cursor.getString(cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.ALBUM));
            audioFile.put("album", album);

            String track = cursor.getString(cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.TITLE));
            audioFile.put("track", track);

            filePath = cursor.getString(cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DATA));
            audioFile.put("path", filePath);

            File audioMediaFile = new File(filePath);
            // check file type before add to list, only include file type
            // audio
            if (Util.getFileType(audioMediaFile.getName()).contains("audio")) {
                audioFiles.add(audioFile);
            }

            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(audioFiles, new AudioListComparator());
    }

    public class AudioAdapter extends BaseAdapter {
        public ArrayList<HashMap<String, String>> totalAudioFiles = new ArrayList<HashMap<String, String>>();

        private final Context context;
        private final LayoutInflater mInflater;

        public AudioAdapter(Context context, ArrayList<HashMap<String, String>> audioFiles) {
            mInflater = LayoutInflater.from(context);
            totalAudioFiles = audioFiles;
            this.context = context;
        }

        @Override
        public int getCount() {
            return totalAudioFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return totalAudioFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap<String, String> file = totalAudioFiles.get(position);

            AudioViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.filelist_item, null);
                holder = new AudioViewHolder();
                holder.leftImage = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.text);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.selectFile);
                convertView.setTag(holder);
            } else {
                holder = (AudioViewHolder) convertView.getTag();
            }

            holder.leftImage.setImageDrawable(Util.getFileIcon(AudioPickerActivity.this, new File(file.get("path"))
                    .getAbsolutePath()));

            holder.titleTextView.setText(file.get("track"));

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // if user checks the check box
                    if (isChecked) {
                        // if the queue doesn't contains the file yet, add it
                        if (!selectedItems.contains(file.get("path"))) {
                            selectedItems.add(file.get("path"));
                        }
                    }
                    // if user uncheck the check box
                    else {
                        if (selectedItems.contains(file.get("path"))) {
                            selectedItems.remove(file.get("path"));
                        }
                    }

                    refreshSelectedFilesCounter(selectedItems.size());
                }
            });

            if (selectedItems.contains(file.get("path"))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            return convertView;
        }
    }

    class AudioListComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> object1, HashMap<String, String> object2) {
            String s1 = object1.get("track");
            String s2 = object2.get("track");

            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

    public class AudioViewHolder {
        public ImageView leftImage;
        public TextView titleTextView;
        public CheckBox checkBox;
    }
}
