/*
 * Lets the user browse folders under external storage, collect a selection and hand it to the
 * upload flow. onCreate picks a start folder (saved state first, else the folder of the intent's
 * data file if it is a directory, else the external storage root, else "/") and calls browseTo.
 * browseTo updates the header and title and calls refreshList, which cancels any running scan or
 * thumbnail load and starts a DirectoryScanner on the current folder. The scanner and
 * ThumbnailProvider are given currentHandler, whose messages are routed to handleMessage on the UI
 * thread to build the list or redraw icons. mStepsBack counts how far the user has gone below the
 * start folder, so the up entry and the back key stop there.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.root.filemanager.DirectoryContents;
import com.rallerex.dumptruck.app.root.filemanager.DirectoryScanner;
import com.rallerex.dumptruck.app.root.filemanager.FileUtils;
import com.rallerex.dumptruck.app.root.filemanager.IconifiedText;
import com.rallerex.dumptruck.app.root.filemanager.IconifiedTextListAdapter;
import com.rallerex.dumptruck.app.root.filemanager.ThumbnailProvider;
import com.rallerex.dumptruck.app.root.picker.DtPickerActivity;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.fragments.UploadsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to browse files and folders Supports SDCard's root folder location and create a file object from the passed
 * intent
 */
@AnalyticsPage(R.string.analytics_page_name_choose_folder)
public class FilesPickerActivity extends DtPickerActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_TITLE = "com.rallerex.TITLE";
    /**
     * Message "what" codes understood by handleMessage; they must stay distinct, and any other
     * code is ignored.
     */
    public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;

    public static final int MESSAGE_SET_PROGRESS = 501;
    public static final int MESSAGE_ICON_CHANGED = 502;
    private String parentFolderName;

    private final static String BUNDLE_STEPS_BACK = "steps_back";
    private final static String BUNDLE_CURRENT_DIRECTORY = "current_directory";
    private final static String BUNDLE_CONTEXT_FILE = "context_file";
    private final static String BUNDLE_CONTEXT_TEXT = "context_text";
    private final static String BUNDLE_SHOW_RETURN_TO_PARENT = "is_return_to_parent";
    private final static String BUNDLE_PARENT_FOLDER_NAME = "parent_folder_name";
    private final static String BUNDLE_SELECTED_ITEMS_LIST = "selected_files_list";
    /**
     * Static, so each onCreate replaces it, and the scanner and thumbnail loader are handed
     * whichever handler is current when refreshList or showDirectoryContents runs.
     */
    private static Handler currentHandler;
    /**
     * Rows shown in the list: the optional up entry, then SD card entries, folders and files in
     * that order. It is cleared in refreshList and refilled in showDirectoryContents.
     */
    private final ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
    List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();
    // whether to show an entry to navigate back to the parent
    private boolean isShowReturnToParent;
    private TextView currentFolderHeader;
    private ListView listView;
    private TextView mEmptyText;
    private ProgressBar mProgressBar;
    private DirectoryScanner mDirectoryScanner;
    private ThumbnailProvider mThumbnailLoader;
    private File mPreviousDirectory;
    /**
     * Levels entered below the start folder: raised by each folder click and lowered by
     * upOneLevel. Going up and the back-key override only act while it is above zero.
     */
    private int mStepsBack;
    private String mContextText;
    private String mSdCardPath = "";
    private File mContextFile = new File("");
    /**
     * Starts as an empty File, so the first browseTo records that empty File as
     * mPreviousDirectory.
     */
    public File currentDirectory = new File("");
    // Variable stores the currently selected items
    public ArrayList<String> selectedItems;

    @Override
    protected void initializeMixPanelVariables() {
        //Set this page in mixpanel
        MixPanelStringIdentifier = "file picker";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With an empty USER_URL the activity finishes before any view, handler or list is set up.
        if (GlobalVariables.USER_URL.equals("")) {
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            // Inflate our UI from its XML layout description.
            setContentView(R.layout.filelist);
            initViews();
            // Created on the UI thread, so handleMessage and every view update it triggers run on
            // the main thread.
            currentHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    FilesPickerActivity.this.handleMessage(msg);
                }
            };

            listView = (ListView) findViewById(android.R.id.list);

            listView.setOnItemClickListener(this);

            mEmptyText = (TextView) findViewById(R.id.empty_text);
            mProgressBar = (ProgressBar) findViewById(R.id.scan_progress);

            currentFolderHeader = (TextView) findViewById(R.id.tv_current_folder_header);
            queuedFilesCount = (TextView) findViewById(R.id.tv_queued_files_count);


            selectBtn = (Button) findViewById(R.id.selectBtn);
            selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty selection only shows a toast and keeps the picker open.
                    if (selectedItems.size() > 0) {

                        //Mixpanel
                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("count", selectedItems.size());
                            properties.put("upload type", "other");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mMixPanel.track("Upload", properties);

                        // Passes the selection and uploadFolderPath to the uploads screen,
                        // switches to its tab, then closes the picker.
                        UploadsFragment.startUploadFileList(selectedItems, uploadFolderPath);
                        MainActivity.selectTab(MainActivity.TAB_INDEX_UPLOADS);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_files_selected, Toast.LENGTH_LONG).show();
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

            listView.setEmptyView(findViewById(R.id.empty));
            listView.setTextFilterEnabled(true);


            // Used as the default start folder and as the level at which upOneLevel hides the up
            // entry.
            mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            // Get the Intent used to launch this activity
            Intent intent = getIntent();


            // Where do we start? Let's see...
            File browseto = new File("/");
            if (!TextUtils.isEmpty(mSdCardPath)) {
                browseto = new File(mSdCardPath);
            }

            File file = FileUtils.getFile(intent.getData());

            // When the intent points at a file, browsing starts in its containing folder, but only
            // if that folder exists as a directory.
            if (file != null) {
                File dir = FileUtils.getPathWithoutFilename(file);
                if (dir.isDirectory()) {
                    browseto = dir;
                }
            }

            // Set the title of the activity
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setTitle(title);
            }

            // Restore settings from before a possible runtime configuration (such as screen rotation)
            mStepsBack = 0;
            // Saved state wins over the intent: the folder, step count, up-entry state, its label
            // and the selection all come back from the bundle.
            if (savedInstanceState != null) {
                browseto = new File(savedInstanceState.getString(BUNDLE_CURRENT_DIRECTORY));
                mContextFile = new File(savedInstanceState.getString(BUNDLE_CONTEXT_FILE));
                mContextText = savedInstanceState.getString(BUNDLE_CONTEXT_TEXT);
                mStepsBack = savedInstanceState.getInt(BUNDLE_STEPS_BACK);
                isShowReturnToParent = savedInstanceState.getBoolean(BUNDLE_SHOW_RETURN_TO_PARENT);
                parentFolderName = savedInstanceState.getString(BUNDLE_PARENT_FOLDER_NAME);
                selectedItems = (ArrayList<String>) savedInstanceState.getSerializable(BUNDLE_SELECTED_ITEMS_LIST);
            } else {
                selectedItems = new ArrayList<String>();
            }
            // False keeps the restored or freshly created selection instead of resetting it.
            browseTo(browseto, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (GlobalVariables.USER_URL.equals("")) {
            finish();
        } else {
            // The cancel flags stop the background scan and thumbnail load once the activity is
            // gone.
            if (mDirectoryScanner != null) {
                mDirectoryScanner.cancel = true;
            }
            mDirectoryScanner = null;
            if (mThumbnailLoader != null) {
                mThumbnailLoader.cancel = true;
                mThumbnailLoader = null;
            }
        }
    }

    private void handleMessage(Message message) {

        switch (message.what) {
            case MESSAGE_SHOW_DIRECTORY_CONTENTS: {
                showDirectoryContents((DirectoryContents) message.obj);
                break;
            }
            case MESSAGE_SET_PROGRESS: {
                setProgress(message.arg1, message.arg2);

                break;
            }
            case MESSAGE_ICON_CHANGED: {
                notifyIconChanged((IconifiedText) message.obj);
                break;
            }
        }
    }

    /**
     * Redraws every row through notifyDataSetChanged. Between refreshList and the next result the
     * adapter is null, so icon updates arriving then are dropped.
     */
    private void notifyIconChanged(IconifiedText text) {
        if (listView.getAdapter() != null) {
            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * arg1 is the current progress and arg2 the maximum. Each update also makes the bar visible.
     */
    private void setProgress(int progress, int maxProgress) {
        mProgressBar.setMax(maxProgress);
        mProgressBar.setProgress(progress);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showDirectoryContents(DirectoryContents contents) {
        // This scan has delivered its result, so refreshList has nothing to cancel.
        mDirectoryScanner = null;

        mListSdCard = contents.listSdCard;
        mListDir = contents.listDir;
        mListFile = contents.listFile;


        // Reserves room for all scanned rows. For example, 1 card entry, 3 folders and 10 files
        // gives 14, and the up entry adds one more.
        directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());

        // Shows a return to parent button at the top so user can return to parent directory
        if (isShowReturnToParent) {
            IconifiedText returnToParent = new IconifiedText(parentFolderName, null, null, true);
            returnToParent.setReturnToParent(true);
            returnToParent.setIcon(this.getResources().getDrawable(R.drawable.up_icon));

            directoryEntries.add(returnToParent);
        }

        addAllElements(directoryEntries, mListSdCard);

        addAllElements(directoryEntries, mListDir);

        addAllElements(directoryEntries, mListFile);

        IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);

        itla.setListItems(directoryEntries, listView.hasTextFilter());

        listView.setAdapter(itla);


        listView.setTextFilterEnabled(true);
        // After going up, this scrolls to the folder just left. For example, returning from
        // /sdcard/DCIM to /sdcard selects the row "DCIM"; a name with no match leaves the position
        // unchanged.
        selectInList(mPreviousDirectory);
        setProgressBarIndeterminateVisibility(false);

        mProgressBar.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);

        // Thumbnails are loaded only for file rows, and only after the list is on screen.
        mThumbnailLoader = new ThumbnailProvider(currentDirectory, mListFile, currentHandler, this);
        mThumbnailLoader.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_STEPS_BACK, mStepsBack);
        // Stored as an absolute path and turned back into a File as the start folder in onCreate.
        outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);
        outState.putBoolean(BUNDLE_SHOW_RETURN_TO_PARENT, isShowReturnToParent);
        outState.putString(BUNDLE_PARENT_FOLDER_NAME, parentFolderName);
        outState.putSerializable(BUNDLE_SELECTED_ITEMS_LIST, selectedItems);
    }

    /**
     * Goes to the parent folder only while mStepsBack is above zero. For example, at /sdcard/A/B
     * with 2 steps it goes to /sdcard/A with 1, then to /sdcard with 0, where the up entry is
     * turned off.
     */
    private void upOneLevel() {
        File parentFolder = currentDirectory.getParentFile();

        if (mStepsBack > 0) {
            if (parentFolder.getAbsolutePath().equals(mSdCardPath)) {
                isShowReturnToParent = false;
            }
            mStepsBack--;
            browseTo(parentFolder, true);
        }
    }

    private void browseTo(final File aDirectory, boolean clearSelection) {
        currentFolderHeader.setText(aDirectory.getName());

        // Recorded before switching so showDirectoryContents can highlight the folder the user
        // came from.
        mPreviousDirectory = currentDirectory;
        currentDirectory = aDirectory;

        // Sets the up entry's label. A folder without a parent keeps the previous label.
        if (currentDirectory != null && currentDirectory.getParentFile() != null) {
            parentFolderName = getString(R.string.browse_folder_up_to, currentDirectory.getParentFile().getName());
        }

        setTitle(aDirectory.getName());

        //Clear out the selected items before pressing into a directory
        if (clearSelection)
            selectedItems = new ArrayList<String>();

        refreshSelectedFilesCounter(selectedItems.size());
        refreshList();

    }

    /**
     * Cancels the old scan and removes its pending result so a stale listing cannot replace the
     * new one. It then empties the lists and detaches the adapter until the new scan reports.
     */
    private void refreshList() {
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
        }
        currentHandler.removeMessages(MESSAGE_SHOW_DIRECTORY_CONTENTS);

        if (mThumbnailLoader != null) {
            mThumbnailLoader.cancel = true;
            mThumbnailLoader = null;
        }

        directoryEntries.clear();
        // These lists are the ones taken from the last DirectoryContents, so clearing them empties
        // that result too.
        mListDir.clear();
        mListFile.clear();
        mListSdCard.clear();
        setProgressBarIndeterminateVisibility(true);
        mEmptyText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        listView.setAdapter(null);

        mDirectoryScanner = new DirectoryScanner(currentDirectory, this, currentHandler, mSdCardPath, false);
        mDirectoryScanner.start();
    }

    /**
     * Matches by display text, and the first equal row wins. It is called right after setAdapter,
     * so the adapter is present.
     */
    private void selectInList(File selectFile) {
        String filename = selectFile.getName();
        IconifiedTextListAdapter la = (IconifiedTextListAdapter) listView.getAdapter();
        int count = la.getCount();
        for (int i = 0; i < count; i++) {
            IconifiedText it = (IconifiedText) la.getItem(i);
            if (it.getText().equals(filename)) {
                listView.setSelection(i);
                break;
            }
        }
    }

    /**
     * Appends in source order, which keeps the row grouping built in showDirectoryContents.
     */
    private void addAllElements(List<IconifiedText> addTo, List<IconifiedText> addFrom) {
        int size = addFrom.size();
        for (int i = 0; i < size; i++) {
            addTo.add(addFrom.get(i));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) listView.getAdapter();
        if (adapter != null) {
            IconifiedText text = (IconifiedText) adapter.getItem(position);
            String file = text.getText();
            String curdir = currentDirectory.getAbsolutePath();
            // Resolves the clicked row's text as a child name of the current folder.
            File clickedFile = FileUtils.getFile(curdir, file);

            if (clickedFile != null) {
                // Only folders are entered here. Clicking a file row changes nothing in this
                // method apart from the flag below.
                if (clickedFile.isDirectory()) {
                    mStepsBack++;
                    browseTo(clickedFile, true);
                }
            }


            // Set on every click, after browseTo has already started the scan. The listing reads
            // the flag only when the scan result arrives, so the new folder shows an up entry.
            // Because it is set before upOneLevel runs, reaching the storage root can still turn
            // it back off.
            isShowReturnToParent = true;
            if (text.isReturnToParent()) {
                upOneLevel();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;
        // Back moves up a level while below the start folder. Otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mStepsBack > 0) {
            upOneLevel();
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }
}
