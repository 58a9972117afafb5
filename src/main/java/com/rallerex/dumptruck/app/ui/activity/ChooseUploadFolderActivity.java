package com.rallerex.dumptruck.app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@MessageReceiverFilter(FilterValue.CHOOSE_UPLOAD_FOLDER)
public class ChooseUploadFolderActivity extends DtActivity {

    private ArrayList<String> mSelectedUploadFiles;
    private boolean mStartUpload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upload_folder_picker);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            mStartUpload = true;
            Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            addFileToSelection(fileUri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            mStartUpload = true;
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri fileUri : fileUris) {
                addFileToSelection(fileUri);
            }
        }

        // add padding to home icon
        ImageView home = (ImageView) findViewById(android.R.id.home);
        home.setPadding(6, 0, 20, 0);
    }

    private void addFileToSelection(Uri fileUri) {
        if (mSelectedUploadFiles == null) {
            mSelectedUploadFiles = new ArrayList<String>();
        }
        if (fileUri == null || isInAppDataDir(fileUri.getPath())) {
            return;
        }
        mSelectedUploadFiles.add(fileUri.getPath());
    }

    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // start the login activity before, if necessary
        if (GlobalVariables.USER_URL.equals("")) {
            showDialog(1);
            dispatchUiEvent(EventType.LOGIN, null);
        }

        // initialize upload button with associated listener
        Button chooseButton = (Button) findViewById(R.id.btn_choose);
        chooseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putStringArrayList("param.upload.file.list", mSelectedUploadFiles);
                data.putBoolean("param.uploads.start", mStartUpload);
                DTMessageManager.dispatchUiEvent(EventType.UPLOAD_FOLDER_CHOOSE, data, null);
            }

        });

        // initialize cancel button with listener
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void performNavigation(Event event) {
        if (event.getType() == EventType.UPLOAD_FOLDER_CHOOSE) {
            Bundle data = (Bundle) event.getData();
            String uploadFolderPath = data.getString("param.browse.new.path");
            boolean startUpload = data.getBoolean("param.uploads.start");
            String folderName = uploadFolderPath.isEmpty() ? getString(R.string.app_name) : Helper
                    .getLastPathSegment(uploadFolderPath);
            Toast.makeText(this, String.format(getString(R.string.upload_location), folderName),
                    Toast.LENGTH_LONG).show();

            Intent resultData = new Intent();
            resultData.putExtra("uploadFolderPath", uploadFolderPath);
            setResult(RESULT_OK, resultData);

            // Move to main activity to start the upload
            if (startUpload) {
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                startActivity(mainActivityIntent);
            }

            finish();
        }
    }
}
