/*
 * Downloads one cached file's content to local storage. It resumes from the recorded downloaded
 * size when the partial file on disk has exactly that length, and restarts from zero otherwise.
 * doWork opens the file under the CacheManager lock and a per-path lock, requests content from
 * WebOps starting at that offset, then copies the stream in chunks, reports progress and sets a
 * final status. pause and cancel set flags that doWork checks between steps and send the result at
 * once; sendResult sends only once, moving completed files or removing content for some failures.
 */
package com.rallerex.dumptruck.app.model.cache;

import android.os.SystemClock;

import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.model.GetContentResultData;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.OperationResultListener;
import com.rallerex.dumptruck.app.model.ResultBasedOperation;
import com.rallerex.dumptruck.app.model.WebOps;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the content for a single file
 * @see CacheRecord
 */
public class DownloadOperation extends ResultBasedOperation<DownloadOperationResultData> {
    private static final String TAG = DownloadOperation.class.getName();
    /**
     * 64 * 256 = 16384 bytes per read and write.
     */
    public static final int BUFFER_SIZE = 64 * 256;
    /**
     * Keyed by DtFile path and shared by all operations, so operations on the same path
     * synchronize on the same object; this class never removes entries.
     */
    private static Map<String, Object> fileLocks = new HashMap<>();
    private CacheRecord record;
    private boolean isPaused;
    private InputStream inputStream;

    private boolean isAutoResult = true;
    private DownloadOperationResultData resultData;
    /**
     * Lets sendResult send only once, even when pause, cancel and the normal finish all call it.
     */
    private boolean isResultSent;
    private boolean isPriority;
    private RandomAccessFile raf;
    private Object pathLock;

    public DownloadOperation(CacheRecord record, OperationResultListener resultListener) {
        super(resultListener);
        type = TYPE_CM_DOWNLOAD;
        this.record = record;
        resultData = new DownloadOperationResultData();
        // Starts from the record's saved progress and path; an empty path makes doWork derive a
        // fresh one.
        resultData.setDownloadedSize(record.getFileInfo().getDownloadedSize());
        resultData.setCacheFilePath(record.getFileInfo().getCacheFilePath());

        result = new Result<>();
        result.setData(resultData);
        // Reuses the lock object already stored for this path, creating and storing one on first
        // use.
        pathLock = fileLocks.get(record.getDtFile().getPath());
        if (pathLock == null) {
            fileLocks.put(record.getDtFile().getPath(), new Object());
            pathLock = fileLocks.get(record.getDtFile().getPath());
        }
    }

    @Override
    public void doWork() {
        try {
            DTLog.d(TAG, "Starting download: " + record.getDtFile().getPath() + " " + resultData.getCacheFilePath());
            // open the incomplete cache file, or a new one
            synchronized (CacheManager.getInstance().getLock()) {
                synchronized (pathLock) {
                    if (!isCancelled && !isPaused) {
                        // Network readiness is checked before any file is opened, so an offline
                        // start ends with ERROR_NETWORK and creates no file.
                        if (!DTApplication.isNetworkReady()) {
                            resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_NETWORK);
                            return;
                        }

                        try {
                            String defaultFilePath = record.getDtFile().getDefaultIncompleteStoragePath();
                            String filePath = resultData.getCacheFilePath();
                            // An empty stored path means no partial file is known yet, so a usable
                            // path is derived from the default incomplete storage path.
                            if (filePath.equals("")) {
                                filePath = Helper.getValidFilePath(defaultFilePath);
                            }
                            Helper.preparePathForFile(filePath);
                            raf = new RandomAccessFile(filePath, "rw");
                            resultData.setCacheFilePath(filePath);

                            // if the length and downloaded size is the same, just uses the
                            // cache incomplete file and continue downloading.
                            // if not, start from scratch.
                            if (raf.length() != resultData.getDownloadedSize()) {
                                raf.close();
                                raf = null;
                                // Restarting opens the path from getValidFilePath, resets the size
                                // to 0 and reports 0 to CacheManager. For example, 5000 bytes on
                                // disk with 4096 recorded restarts from byte 0.
                                filePath = Helper.getValidFilePath(defaultFilePath);
                                raf = new RandomAccessFile(filePath, "rw");
                                resultData.setCacheFilePath(filePath);
                                resultData.setDownloadedSize(0);
                                CacheManager.getInstance().onDownloadProgressUpdate(record.getDtFile().getPath(), 0, resultData.getCacheFilePath());
                            } else {
                                // When the lengths match, for example 4096 and 4096, writing
                                // continues at byte 4096, and that same offset is requested from
                                // the server below.
                                raf.seek(resultData.getDownloadedSize());
                                CacheManager.getInstance().onDownloadProgressUpdate(record.getDtFile().getPath(), resultData.getDownloadedSize(),
                                        resultData.getCacheFilePath());
                            }
                        } catch (FileNotFoundException e) {
                            DTLog.w("", "", e);
                            resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_WRITE_FAILURE);
                            return;
                        } catch (IOException e) {
                            DTLog.w("", "", e);
                            resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_WRITE_FAILURE);
                            return;
                        }
                    }
                }
            }

            DTLog.d("", record.getDtFile().getName() + " rangeStart: " + resultData.getDownloadedSize());
            // The request runs outside both locks, so a slow server does not block other cache
            // work or a pause or cancel.
            Result<GetContentResultData> result = WebOps.getResourceContent(record.getDtFile(), resultData.getDownloadedSize());
            GetContentResultData gcrd = result.getData();

            synchronized (CacheManager.getInstance().getLock()) {
                // A pause or cancel during the request has already sent the result, so the
                // response is dropped.
                if (isCancelled || isPaused) {
                    return;
                } else if (result.getStatus() != Result.STATUS_OK) {
                    // Each failure description maps to a download status; an unrecognized one logs
                    // the current stack and counts as a server error.
                    if (result.getDescription() == Result.DESCRIPTION_NETWORK_ERROR) {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_NETWORK);
                    } else if (result.getDescription() == Result.DESCRIPTION_SERVER_ERROR) {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_SERVER);
                    } else if (result.getDescription() == Result.DESCRIPTION_NOT_FOUND) {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_NOT_FOUND);
                    } else if (result.getDescription() == Result.DESCRIPTION_AUTHORIZATION_ERROR) {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_AUTH);
                    } else if (result.getDescription() == Result.DESCRIPTION_CONFLICT) {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_CONFLICT);
                    } else {
                        DTLog.w("", Helper.getStackTrace(Thread.currentThread()).toString());
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_SERVER);
                    }

                    return;
                }

                inputStream = gcrd.getContentStream();
            }

            // read from the stream and write to the file in chunks
            try {
                long lastUpdateTime = SystemClock.elapsedRealtime();
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesReadFromStream;
                // Counts only the bytes read in this run, for logging; resumed bytes live in
                // resultData's downloaded size.
                int totalCount = 0;

                // The flags are checked before each read, so a pause or cancel stops the loop once
                // the current read returns.
                while (!(isCancelled || isPaused) && (bytesReadFromStream = inputStream.read(buffer)) != -1) {
                    totalCount += bytesReadFromStream;

                    // wait until no other thread holds the write lock
                    synchronized (CacheManager.getInstance().getWriteLock()) {
                    }
                    // The path lock keeps the write and the size update together against pause and
                    // cancel, which take the same lock; once their flag is set, no further bytes
                    // are written.
                    synchronized (pathLock) {
                        if (isCancelled || isPaused) {
                            return;
                        }
                        try {
                            raf.write(buffer, 0, bytesReadFromStream);
                            resultData.setDownloadedSize(resultData.getDownloadedSize() + bytesReadFromStream);
                        } catch (IOException e) {
                            DTLog.w("", "", e);
                            resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_WRITE_FAILURE);
                            return;
                        }
                    }

                    long now = SystemClock.elapsedRealtime();

                    // Progress is reported only when more than 1000 ms have passed since the last
                    // report. For example, with reads 400 ms apart, a report goes out on roughly
                    // every third chunk.
                    if (now - lastUpdateTime > 1000) {
                        synchronized (CacheManager.getInstance().getLock()) {
                            if (isCancelled || isPaused) {
                                return;
                            }
                            lastUpdateTime = now;
                            CacheManager.getInstance().onDownloadProgressUpdate(record.getDtFile().getPath(), resultData.getDownloadedSize(),
                                    resultData.getCacheFilePath());
                        }
                    }
                }

                synchronized (CacheManager.getInstance().getLock()) {
                    if (isCancelled || isPaused) {
                        return;
                    } else if (resultData.getDownloadedSize() == record.getDtFile().getContentLength()) {
                        resultData.setDlStatus(FileInfo.DownloadStatus.COMPLETE);
                        DTLog.d("", record.getDtFile().getName() + " totalCount=" + totalCount + " COMPLETE");
                    } else {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_STOPPED_BY_REMOTE);
                        DTLog.d("", record.getDtFile().getName() + " totalCount=" + totalCount + " ERROR_STOPPED_BY_REMOTE");
                    }
                }
            } catch (IOException e) {
                DTLog.d("", "", e);
                // A read failure is blamed on the network if the network is down at this moment,
                // and on the server otherwise.
                synchronized (CacheManager.getInstance().getLock()) {
                    if (isCancelled || isPaused) {
                        return;
                    } else if (!DTApplication.isNetworkReady()) {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_NETWORK);
                    } else {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_SERVER);
                    }
                }
            }
        } finally {
            // The finally block closes both the stream and the file on every exit, including the
            // early returns.
            Helper.closeCloseable(inputStream);
            Helper.closeCloseable(raf);
        }
    }

    public CacheRecord getCacheRecord() {
        return record;
    }

    /**
     * Sets whether the result of this operation is processed automatically.
     */
    public void setAutoResult(boolean isProcessResult) {
        this.isAutoResult = isProcessResult;
    }

    public boolean isAutoResult() {
        return isAutoResult;
    }

    public void setPriority(boolean isPriorityFavorite) {
        this.isPriority = isPriorityFavorite;
    }

    public boolean isPriority() {
        return isPriority;
    }

    /**
     * Sets the flag and sends a PAUSED result at once under both locks; a running doWork sees the
     * flag at its next check and exits.
     */
    public void pause() {
        synchronized (CacheManager.getInstance().getLock()) {
            synchronized (pathLock) {
                isPaused = true;
                sendResult();
            }
        }
    }

    /**
     * Works like pause but marks the result CANCELLED, which also makes sendResult try to remove
     * the partial content.
     */
    @Override
    public void cancel() {
        synchronized (CacheManager.getInstance().getLock()) {
            synchronized (pathLock) {
                isCancelled = true;
                sendResult();
            }
        }
    }

    @Override
    protected void sendResult() {
        synchronized (CacheManager.getInstance().getLock()) {
            if (!isResultSent) {
                // Cancel takes precedence over pause when both flags are set.
                if (isCancelled) {
                    resultData.setDlStatus(FileInfo.DownloadStatus.CANCELLED);
                    DTLog.d("", record.getDtFile().getName() + " CANCELLED");
                } else if (isPaused) {
                    resultData.setDlStatus(FileInfo.DownloadStatus.PAUSED);
                    DTLog.d("", record.getDtFile().getName() + " PAUSED");
                }

                if (resultData.getDlStatus() == FileInfo.DownloadStatus.COMPLETE) {
                    // Completed files are moved to the default completed storage path; a null
                    // return from the move turns the outcome into ERROR_WRITE_FAILURE.
                    String filePath = Helper.moveFile(resultData.getCacheFilePath(),
                            record.getDtFile().getDefaultCompletedStoragePath());
                    if (null != filePath) {
                        resultData.setCacheFilePath(filePath);
                    } else {
                        resultData.setDlStatus(FileInfo.DownloadStatus.ERROR_WRITE_FAILURE);
                    }
                } else if (resultData.getDlStatus() == FileInfo.DownloadStatus.CANCELLED
                        || resultData.getDlStatus() == FileInfo.DownloadStatus.ERROR_NOT_FOUND
                        || resultData.getDlStatus() == FileInfo.DownloadStatus.ERROR_CONFLICT) {
                    // Removal works on a clone of the record's FileInfo, updated from this result
                    // by NodeUtils. If the content is removed, the size and path in the result are
                    // cleared.
                    FileInfo updInfo = record.getFileInfo().clone();
                    NodeUtils.updateFileInfo(updInfo, resultData);
                    if (resultData.getCacheFilePath().length() > 0
                            && Helper.removeRecordContentIfValid(updInfo, true)) {
                            resultData.setDownloadedSize(0);
                            resultData.setCacheFilePath("");
                    }
                }
                isResultSent = true;
                super.sendResult();
            }
        }
    }
}
