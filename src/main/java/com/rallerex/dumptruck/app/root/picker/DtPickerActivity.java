/*
 * Hosts the shared part of an upload-picker screen, which shows the upload target folder and a
 * queued-file count. The folder path arrives in the launching intent, and initViews shows its last
 * segment. Tapping the folder row opens ChooseUploadFolderActivity with the current path, and
 * onActivityResult stores and shows the folder it returns. Subclasses must call initViews once
 * their layout is set, and must assign queuedFilesCount before calling
 * refreshSelectedFilesCounter, because this class never assigns it.
 */
package com.rallerex.dumptruck.app.root.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.ui.activity.ChooseUploadFolderActivity;
import com.rallerex.dumptruck.app.ui.activity.DtActivity;
import com.rallerex.dumptruck.app.util.Helper;

public class DtPickerActivity extends DtActivity {

    protected String uploadFolderPath;
    protected TextView queuedFilesCount;
    protected Button selectBtn;
    protected static final int REQ_CODE_SELECT = 1;

    private TextView uploadFolderNameTV;
    private LinearLayout uploadFolderLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the starting folder from the launching intent's extras, so the intent must carry a
        // bundle with "uploadFolderPath".
        uploadFolderPath = getIntent().getExtras().getString("uploadFolderPath");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_SELECT:
                // A cancelled pick keeps the previous folder; only RESULT_OK replaces the path and
                // refreshes the label.
                if (resultCode == Activity.RESULT_OK) {
                    uploadFolderPath = data.getStringExtra("uploadFolderPath");
                    setUploadFolderPath();
                }
                break;
        }
    }

    /**
     * Shows the last segment of the upload folder path, or the app name for the root folder
     */
    private void setUploadFolderPath() {
        String upldFoldPath = Helper.getLastPathSegment(uploadFolderPath);
        // An empty last segment stands for the root folder, so the app name is shown in its place.
        if (upldFoldPath != null && upldFoldPath.equals("")) {
            upldFoldPath = getString(R.string.app_name);
        }
        uploadFolderNameTV.setText(upldFoldPath);
    }

    /**
     * Must run after the content view is set, since it looks up both views and at once writes the
     * folder name into one of them.
     */
    protected void initViews() {
        uploadFolderNameTV = (TextView) findViewById(R.id.tv_selected_folder_name);
        uploadFolderLL = (LinearLayout) findViewById(R.id.ll_select_folder_container);
        setUploadFolderPath();
        uploadFolderLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startChooseFolderActivity();
            }
        });
    }

    public void refreshSelectedFilesCounter(final int filesCount) {
        String uploadToText = "";
        // Exactly one file uses the singular string, and zero or more than one use the plural
        // string with the count. A negative count matches neither branch and sets empty text.
        if (filesCount == 1) {
            uploadToText = getString(R.string.upload_1_file_to);
        } else if ((filesCount > 1) || (filesCount == 0)) {
            uploadToText = getString(R.string.upload_x_files_to, filesCount);
        }

        queuedFilesCount.setText(uploadToText);
    }

    private void startChooseFolderActivity() {
        Intent intent = new Intent(DtPickerActivity.this,
                ChooseUploadFolderActivity.class);
        // The current path goes out under "path", while the result comes back under
        // "uploadFolderPath", which onActivityResult reads.
        intent.putExtra("path", uploadFolderPath);
        intent.putExtra("isPasscodeValidated", true);
        // REQ_CODE_SELECT is the code that onActivityResult matches to accept the returned folder.
        startActivityForResult(intent, REQ_CODE_SELECT);
    }

    /**
     * Check network and show toast if network is unavailable
     *
     * @return true if network is OK
     */
    protected boolean isNetworkReady() {
        boolean ready = true;
        // Shows a long toast as a side effect, so callers only need to check the returned flag.
        if (!DTApplication.isNetworkReady()) {
            Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            ready = false;
        }
        return ready;
    }

}
