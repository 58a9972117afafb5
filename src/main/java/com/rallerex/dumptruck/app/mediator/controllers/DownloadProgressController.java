/*
 * Tracks one cached file's download for the download-progress screen and pushes its state to that
 * template. VIEW_FILE_PROGRESS picks the record from the cache manager by resource id. Cache
 * record changes from the old control layer arrive in onEventReceived, are applied to that record
 * and re-announced as DOWNLOAD_PROGRESS_UPDATE. That event computes the percentage, raises
 * DOWNLOAD_COMPLETE at 100 or stores a storage error text, then rebuilds the template bundle. The
 * selected record is the shared state, and until a file is selected, template injection sends
 * nothing.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.os.Bundle;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;

import java.util.List;

/**
 * Controller for Download Progress template
 */
public class DownloadProgressController extends Controller implements EventListener {

    /**
     * The record on screen, chosen only by VIEW_FILE_PROGRESS; its FileInfo is later flipped,
     * replaced or updated in place by favorite toggles and cache changes.
     */
    private CacheRecord fileRecord;
    /**
     * Error text held until the next template bundle, which carries it once and clears it, so each
     * storage error reaches the screen in one update only.
     */
    private String toastMessage;

    // Registers with the old control layer to receive cache record changes.
    public DownloadProgressController() {
        com.rallerex.dumptruck.app.control.Controller.getInstance().addEventListener(this);
    }

    @Override
    public boolean onEvent(Event<?> genericEvent) {
        boolean result = false;
        Event<Bundle> event = (Event<Bundle>) genericEvent;
        switch (event.getType()) {
            case TEMPLATE_REQUEST:
                if (checkTemplateRequest(event, FilterValue.DOWNLOAD_PROGRESS)) {
                    injectCurrentDownloadProgress();
                    result = true;
                }
                break;
            case VIEW_FILE_PROGRESS:
                String resId = event.getData().getString("param.resource.id");
                // Linear search by resource id that skips null entries; if nothing matches,
                // fileRecord keeps its earlier value, so the screen goes on showing the previously
                // selected file.
                List<CacheRecord> records = CacheManager.getInstance().getCacheRecords();
                for (CacheRecord record : records) {
                    if (record != null && record.getDtFile().getResourceID().equals(resId)) {
                        fileRecord = record;
                        break;
                    }
                }
                // Injected even when no record matched, which re-sends the earlier file or sends
                // nothing if none was ever chosen.
                injectCurrentDownloadProgress();
                result = true;
                break;
            case DOWNLOAD_PROGRESS_UPDATE:
                // Same percentage as injectCurrentDownloadProgress builds, from downloaded bytes
                // against the file's content length.
                int progress = Helper.getProgressPercent(fileRecord.getFileInfo().getDownloadedSize(),
                        fileRecord.getDtFile().getContentLength());
                // Completion is signalled only at exactly 100, with the resource id in the bundle;
                // no error text is stored in that case.
                if (progress == 100) {
                    Bundle bundle = new Bundle();
                    bundle.putString("param.resource.id", fileRecord.getDtFile().getResourceID());
                    DTMessageManager.dispatchDataEvent(EventType.DOWNLOAD_COMPLETE, bundle);
                } else {
                    // Only these two statuses set a message; any other status leaves a pending
                    // message as it was.
                    switch (fileRecord.getFileInfo().getDownloadStatus()) {
                        case ERROR_STORAGE_SPACE:
                            this.toastMessage = DTApplication.getInstance().getResources().getString(R.string.not_enough_storage_space);
                            break;
                        case ERROR_CACHE_SIZE_TOO_SMALL:
                            this.toastMessage = DTApplication.getInstance().getResources().getString(R.string.increase_cache_size);
                            break;
                    }
                }
                // The template is refreshed in every branch, so the bar also shows 100 when
                // completion is announced.
                injectCurrentDownloadProgress();
                result = true;
                break;
            case FAVORITE_ACTION_TRIGGERED:
                String currentView = event.getData().getString("param.current.detail.fragment");
                // Acts only while the download-progress fragment is the visible detail view; the
                // image viewer checks its own tag, so a single trigger toggles a single record.
                if (currentView.equals(MainActivity.FragmentTag.FRAGMENT_TAG_DOWNLOAD_PROGRESS.getName())) {
                    if (fileRecord != null) {
                        // The flag is flipped locally first, and the new value is then broadcast
                        // as FAVORITE_FILE and shown on the screen.
                        fileRecord.getFileInfo().setFavorite(!fileRecord.getFileInfo().isFavorite());
                        Bundle bundle = new Bundle();
                        bundle.putString("param.resource.id", fileRecord.getDtFile().getResourceID());
                        bundle.putBoolean("param.is.favorite", fileRecord.getFileInfo().isFavorite());
                        DTMessageManager.dispatchDataEvent(EventType.FAVORITE_FILE, bundle, this);
                        injectCurrentDownloadProgress();
                    }
                    // The event counts as handled for this fragment even when no record is
                    // selected.
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Send Download Progress template Update with all necessary data to update Download progress
     */
    private void injectCurrentDownloadProgress() {
        if (fileRecord != null) {
            FileInfo info = fileRecord.getFileInfo();
            DtFile file = fileRecord.getDtFile();
            Integer downloadProgress = Helper.getProgressPercent(info.getDownloadedSize(), file.getContentLength());
            String fileName = file.getName();
            Bundle bundle = new Bundle();
            bundle.putString("param.file.name", fileName);
            bundle.putInt("param.download.progress", downloadProgress);
            String fileSize = Util.formatSize(file.getContentLength(), false);
            bundle.putString("param.browse.selected.file.size", fileSize);
            bundle.putBoolean("param.is.favorite", info.isFavorite());
            // The whole record travels serialized next to the ready-made display fields, so the
            // view can read anything the fields leave out.
            byte[] fileRecordAsByteArray = Helper.serializeToByteArray(fileRecord);
            bundle.putByteArray("param.download.progress.selected.file", fileRecordAsByteArray);
            if (toastMessage != null) {
                // Sent once under this key and then cleared, so a later refresh without a new
                // error carries no message.
                bundle.putString("param.login.error.message", toastMessage);
                toastMessage = null;
            }
            DTMessageManager.dispatchTemplateUpdate(FilterValue.DOWNLOAD_PROGRESS, bundle);
        }
    }

    @Override
    public void onEventReceived(Event event) {
        switch (event.getType()) {
            case TYPE_CM_RECORDS_CHANGE:
                // Changes are ignored until a file is selected; after that, only changes whose
                // resource id matches the selected record are applied.
                if (fileRecord != null) {
                    Event<List<CacheRecordChange>> crcEvent = (Event<List<CacheRecordChange>>) event;
                    List<CacheRecordChange> crcList = crcEvent.getData();
                    for (CacheRecordChange crc : crcList) {
                        CacheRecord record = crc.getResourceData();
                        FileInfo info = record.getFileInfo();
                        DtFile file = record.getDtFile();
                        if (fileRecord.getDtFile().getResourceID().equals(file.getResourceID())) {
                            switch (crc.getType()) {
                                case DELETE:
                                    DTMessageManager.dispatchDataEvent(EventType.FILE_DELETED_FROM_CACHE,
                                            "param.resource.id", file.getResourceID());
                                    // A fresh FileInfo replaces the cached state while the DtFile
                                    // stays, so the record still identifies the file after
                                    // deletion.
                                    fileRecord.setFileInfo(new FileInfo());
                                    break;
                                case UPDATE:
                                    NodeUtils.updateCacheRecord(fileRecord, crc);
                                    break;
                                case CREATE:
                                    // CREATE adopts the new record's FileInfo object itself rather
                                    // than copying its fields.
                                    fileRecord.setFileInfo(info);
                                    break;
                            }
                            Bundle bundle = new Bundle();
                            // Instead of injecting directly, this fires DOWNLOAD_PROGRESS_UPDATE
                            // with an empty bundle, so onEvent's completion and error handling
                            // runs once for each matching change.
                            DTMessageManager.dispatchDataEvent(EventType.DOWNLOAD_PROGRESS_UPDATE, bundle);
                        }
                    }
                }
                break;
        }
    }
}
