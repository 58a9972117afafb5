package com.rallerex.dumptruck.app.root.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.FilesPickerActivity;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Worker thread that scans a directory and
 * constructs a list from its contents to
 * be passed back to the picker activity
 */
public class DirectoryScanner extends Thread {
    /** A private tag for identifying this class in debug logs */
    private static final String TAG = "DirectoryScanner";

    /** The path to the folder currently being scanned */
    private final File currentDirectory;

    /** Reference to the context passed in */
    private Context context;

    /** Handler used to communicate back to the main UI thread */
    private Handler handler;

    /** Whether the scanning operation should be canceled */
    public volatile boolean cancel;

    /** Whether directories selected as root for upload should be writeable,
     * or simply selectable  */
    private final boolean mWriteableOnly;

    /** The number of files processed between progress updates */
    private static final int PROGRESS_STEPS = 50;

    /** The path to the external storage card */
    private final String mSdCardPath;

    /** The time at which scanning was started */
    private long operationStartTime;

    /** Constructor */
    public DirectoryScanner(File directory , Context ctx, Handler h, String sdCardPath,
                            boolean writeableOnly) {
        super("Directory Scanner");
        currentDirectory = directory;
        context = ctx;
        handler = h;
        mSdCardPath = sdCardPath;
        mWriteableOnly = writeableOnly;
    }

    /** Make sure the class doesn't maintain references to any objects
     * passed in when this operation is finished so that the context
     * objects can be garbage-collected */
    private void clearData() {
        context = null;
        handler = null;
    }

    /** Scan the directory and construct the lists
     * of files to display */
    @Override
    public void run() {
        DTLog.v(TAG, "Scanning directory " + currentDirectory);
        File[] files = currentDirectory.listFiles();
        // Cancel is checked straight after listFiles, which can be slow on large directories.
        // Every early return calls clearData first, so the context and handler are released on all
        // paths.
        if (cancel) {
            DTLog.v(TAG, "Scan aborted");
            clearData();
            return;
        }
        // When the listing fails, totalCount stays 0. The lists then start empty, and the handler
        // still receives an empty result rather than nothing.
        int totalCount = 0, progress = 0;
        if (files == null) {
            /* Since some folders (like /data/data)
             * are actually protected from reading,
             * Android returns null for list files (Java
             * just returns an empty list) */
            DTLog.v(TAG, "Returned null - inaccessible directory?");
        } else {
            totalCount = files.length;
        }
        /* Start timer after getting the number of files
         * so we don't give the impression that this is
         * the bottleneck for large directories */
        operationStartTime = SystemClock.uptimeMillis();
        DTLog.v(TAG, "Counting files... (total count=" + totalCount + ")");

        /** The list of folders in the current directory */
        List<IconifiedText> listDir = new ArrayList<>(totalCount);
        /** The list of files in the current directory */
        List<IconifiedText> listFile = new ArrayList<>(totalCount);
        /** The list of SD cards */
        List<IconifiedText> listSdCard = new ArrayList<>(3);
        boolean noMedia = false;

        Drawable currentIcon;
        String fileName;
        // These icons are loaded once and shared by every entry. A scanner can only run once,
        // because clearData nulls the context and handler on every exit, so a second run would
        // fail here.
        Drawable folderIcon = context
                .getResources().getDrawable(R.drawable.doc_img);
        Drawable genericFileIcon = context
                .getResources().getDrawable(R.drawable.default_icon);
        if (files != null) {
            for (File currentFile : files) {
                if (cancel) {
                    DTLog.v(TAG, "Scan aborted while checking files");
                    clearData();
                    return;
                }
                // The counter advances for every entry, including hidden files and skipped
                // directories. It therefore ends exactly at totalCount.
                progress++;
                updateProgress(progress, totalCount);
                if (!currentFile.isHidden()) {
                    if (currentFile.isDirectory()) {
                        currentIcon = folderIcon;
                        /* In writeable-only mode, skip directories
                         * the user is not allowed to write to */
                        if (!mWriteableOnly || currentFile.canWrite()) {
                            listDir.add(new IconifiedText(
                                    currentFile.getName(), "", currentIcon, true));
                        }
                    } else {
                        fileName = currentFile.getName();
                        // The match ignores case, so ".NOMEDIA" also sets the flag. Once the flag
                        // is set, later entries are not compared.
                        if (!noMedia && fileName.equalsIgnoreCase(".nomedia")) {
                            noMedia = true;
                        }
                        Util.getFileType(fileName);
                        // The context must be a FilesPickerActivity, or this cast throws
                        // ClassCastException.
                        currentIcon = Util.getFileIcon((FilesPickerActivity) context, currentFile.getName());
                        if (currentIcon == null) {
                          currentIcon = genericFileIcon;
                       }

                        // Files carry a formatted size string. Directories above carry an empty
                        // info string.
                        listFile.add(new IconifiedText(currentFile.getName(),
                                Util.formatSize(currentFile.length(), false), currentIcon, false));
                    }
                }
            }
        }

        DTLog.v(TAG, "Sorting results...");
        // Folders and files are sorted separately, so all folders stay ahead of all files in the
        // final display lists.
        Collections.sort(listDir, new FileComparator());
        Collections.sort(listFile, new FileComparator());

        /* Make sure user didn't cancel while
         * sorting */
        if (cancel) {
            clearData();
            return;
        }

        DTLog.v(TAG, "Sending data back to main thread");
        DirectoryContents contents = new DirectoryContents();
        contents.listDir = listDir;
        contents.listFile = listFile;
        contents.listSdCard = listSdCard;
        contents.noMedia = noMedia;

        // This message carries the DirectoryContents in obj. updateProgress sends
        // MESSAGE_SET_PROGRESS with the counts in arg1 and arg2, so the handler must tell results
        // from progress by these codes.
        Message msg = handler.obtainMessage(FilesPickerActivity.MESSAGE_SHOW_DIRECTORY_CONTENTS);
        msg.obj = contents;
        msg.sendToTarget();
        clearData();
    }

    /** Send a progress update back to the main thread */
    private void updateProgress(int progress, int maxProgress) {
        // Only every 50th entry can report. For example, 120 entries can report at 50 and 100
        // only, and a directory under 50 entries never reports progress.
        if (progress % PROGRESS_STEPS == 0) {
            long curTime = SystemClock.uptimeMillis();
            // This is measured from operationStartTime, which is set after listFiles returns, so
            // no update is sent during the first second of iterating entries.
            if (curTime - operationStartTime < 1000) {
                /* Prevent progress dialog from showing up
                 * for iterations that happen too fast */
                return;
            }

            Message msg = handler.obtainMessage(FilesPickerActivity.MESSAGE_SET_PROGRESS);
            msg.arg1 = progress;
            msg.arg2 = maxProgress;
            msg.sendToTarget();
        }
    }
}
