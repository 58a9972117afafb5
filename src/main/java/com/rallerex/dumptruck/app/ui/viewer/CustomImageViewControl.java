package com.rallerex.dumptruck.app.ui.viewer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.control.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the active record of an image list in a CustomImageView. The content of the active image
 * is requested from the cache (with the caller id given), the spinner shows while it downloads or
 * decodes, and the decoded bitmap is shown once it is ready. Registered with the old control
 * Controller by its owner, it follows the cache record changes of its records.
 */
public class CustomImageViewControl implements EventListener, AbstractImageLoader.ImageUpdatedListener {

    private List<CacheRecord> records;
    private final CustomImageView imageView;
    private final View spinner;
    private final int callerId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Images are decoded off the main thread, one at a time.
     */
    private ExecutorService loadExecutor;
    private AbstractImageLoader imageLoader;

    private int activeIndex = -1;
    /**
     * Resource id of the active record, of the one whose bitmap is shown, and of the one whose
     * content was last requested.
     */
    private String activeResId;
    private String shownResId;
    private String requestedResId;
    private String loadingResId;
    private int activeCnOpId = -1;
    private boolean isCleanedUp;

    public CustomImageViewControl(List<CacheRecord> records, CustomImageView imageView, View spinner, int callerId) {
        this.records = records != null ? records : new ArrayList<CacheRecord>();
        this.imageView = imageView;
        this.spinner = spinner;
        this.callerId = callerId;
    }

    /**
     * Replaces the records. The image on screen stays until setActiveItem picks another record.
     */
    public void setRecords(List<CacheRecord> records) {
        this.records = records != null ? records : new ArrayList<CacheRecord>();
    }

    /**
     * Makes the record at this index the one shown. Its bitmap is loaded when its content is in
     * the cache; otherwise the content is requested and the bitmap loads once the download is
     * complete.
     */
    public void setActiveItem(int index) {
        if (isCleanedUp || index < 0 || index >= records.size()) {
            return;
        }
        activeIndex = index;
        CacheRecord record = records.get(index);
        String resId = record.getDtFile().getResourceID();
        if (resId.equals(shownResId)) {
            activeResId = resId;
            showSpinner(false);
            return;
        }
        if (!resId.equals(activeResId)) {
            activeResId = resId;
            shownResId = null;
            loadingResId = null;
            imageView.setImageDrawable(null);
            // Stops an animation of the previous image.
            if (imageLoader != null) {
                imageLoader.cleanup();
            }
        }
        showSpinner(true);
        if (isContentReady(record)) {
            loadActiveImage();
        } else if (!resId.equals(requestedResId) || isDownloadFailed(record.getFileInfo())) {
            // A failed download is requested again when its image becomes active again.
            requestedResId = resId;
            List<DtFile> dtFiles = new ArrayList<>();
            dtFiles.add(record.getDtFile());
            activeCnOpId = Controller.getInstance().contentNeeded(dtFiles, false, callerId);
        }
    }

    /**
     * Stops image loading and drops the loaders' listeners. The owner removes this control from
     * the Controller afterwards.
     */
    public void cleanup() {
        isCleanedUp = true;
        handler.removeCallbacksAndMessages(null);
        if (loadExecutor != null) {
            loadExecutor.shutdownNow();
            loadExecutor = null;
        }
        AbstractImageLoader.removeListeners();
        imageLoader = null;
    }

    @Override
    public void onEventReceived(Event event) {
        if (isCleanedUp) {
            return;
        }
        switch (event.getType()) {
            case TYPE_CM_RECORDS_CHANGE:
                @SuppressWarnings("unchecked")
                List<CacheRecordChange> changes = (List<CacheRecordChange>) event.getData();
                boolean activeChanged = false;
                for (CacheRecordChange change : changes) {
                    CacheRecord changed = change.getResourceData();
                    if (changed == null || changed.getDtFile() == null) {
                        continue;
                    }
                    String changedId = changed.getDtFile().getResourceID();
                    for (CacheRecord record : records) {
                        if (record.getDtFile().getResourceID().equals(changedId)) {
                            applyChange(record, change);
                            if (changedId.equals(activeResId)) {
                                activeChanged = true;
                            }
                        }
                    }
                }
                if (activeChanged) {
                    onActiveRecordChanged();
                }
                break;
            case TYPE_CM_CONTENT_NEEDED:
                if (event.getCallerId() == callerId) {
                    ContentNeededEventData data = (ContentNeededEventData) event.getData();
                    // An outdated file is not downloaded, so there is nothing to wait for.
                    if (data != null && data.getOpId() == activeCnOpId && data.getOutdatedFiles() != null) {
                        for (DtFile outdated : data.getOutdatedFiles()) {
                            if (outdated.getResourceID().equals(activeResId) && shownResId == null) {
                                showSpinner(false);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A change's record holds the state before the change and its properties the new values,
     * so the new file info is rebuilt from both.
     */
    private void applyChange(CacheRecord record, CacheRecordChange change) {
        switch (change.getType()) {
            case CREATE:
                record.setFileInfo(change.getResourceData().getFileInfo().clone());
                break;
            case UPDATE:
                CacheRecord updated = change.getResourceData().clone();
                NodeUtils.updateCacheRecord(updated, change);
                record.setFileInfo(updated.getFileInfo());
                break;
            case DELETE:
                // The content is gone; an error status is kept so the wait for it ends.
                FileInfo info = new FileInfo();
                FileInfo deletedInfo = change.getResourceData().getFileInfo();
                if (deletedInfo != null && isDownloadFailed(deletedInfo)) {
                    info.setDownloadStatus(deletedInfo.getDownloadStatus());
                }
                record.setFileInfo(info);
                break;
        }
    }

    private void onActiveRecordChanged() {
        if (activeIndex < 0 || activeIndex >= records.size() || shownResId != null) {
            return;
        }
        CacheRecord record = records.get(activeIndex);
        if (isContentReady(record)) {
            loadActiveImage();
        } else if (isDownloadFailed(record.getFileInfo())) {
            showSpinner(false);
        }
    }

    private void loadActiveImage() {
        final CacheRecord record = records.get(activeIndex);
        final String resId = record.getDtFile().getResourceID();
        if (resId.equals(loadingResId)) {
            return;
        }
        loadingResId = resId;
        final int position = activeIndex;
        final String filePath = record.getFileInfo().getCacheFilePath();
        imageLoader = AbstractImageLoader.getLoaderForFile(imageLoader, record.getDtFile().getName(), this);
        final AbstractImageLoader loader = imageLoader;
        if (loadExecutor == null) {
            loadExecutor = Executors.newSingleThreadExecutor();
        }
        loadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loader.loadImage(position, filePath);
            }
        });
    }

    /**
     * Called by the loader, on its thread; the bitmap is shown on the main thread if it still
     * belongs to the active record. A null bitmap (not decodable) just ends the wait.
     */
    @Override
    public void imageUpdated(final int pos, final Bitmap image) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (isCleanedUp || pos >= records.size()) {
                    return;
                }
                String resId = records.get(pos).getDtFile().getResourceID();
                // The load has ended, so a later setActiveItem may load this record again.
                if (resId.equals(loadingResId)) {
                    loadingResId = null;
                }
                if (pos != activeIndex || !resId.equals(activeResId)) {
                    return;
                }
                shownResId = resId;
                imageView.setImageBitmap(image);
                // A GIF frame arrives in the same bitmap each time, which setImageBitmap alone
                // does not redraw.
                imageView.invalidate();
                showSpinner(false);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            handler.post(show);
        }
    }

    private static boolean isContentReady(CacheRecord record) {
        FileInfo info = record.getFileInfo();
        if (info == null || info.getDownloadStatus() != FileInfo.DownloadStatus.COMPLETE) {
            return false;
        }
        String path = info.getCacheFilePath();
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Statuses after which no download of the record is under way.
     */
    private static boolean isDownloadFailed(FileInfo info) {
        if (info == null) {
            return false;
        }
        switch (info.getDownloadStatus()) {
            case CANCELLED:
            case ERROR_STOPPED_BY_REMOTE:
            case ERROR_NETWORK:
            case ERROR_SERVER:
            case ERROR_AUTH:
            case ERROR_CONFLICT:
            case ERROR_NOT_FOUND:
            case ERROR_STORAGE_SPACE:
            case ERROR_CACHE_SIZE_TOO_SMALL:
            case ERROR_WRITE_FAILURE:
                return true;
            default:
                return false;
        }
    }

    private void showSpinner(boolean show) {
        if (spinner != null) {
            spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
