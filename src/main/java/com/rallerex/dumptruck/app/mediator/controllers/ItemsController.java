package com.rallerex.dumptruck.app.mediator.controllers;

import android.os.Bundle;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the controllers behind a list of items (BrowseController, FavoritesController):
 * the current list, the selected file and what happens when a file of the list is opened. An
 * image goes to the image viewer; any other file shows the download progress and, once the
 * download is complete, opens in an external viewer.
 */
public abstract class ItemsController extends Controller implements EventListener {

    /**
     * Records shown in the list. Null until the first list arrives.
     */
    protected List<CacheRecord> currentItems;
    /**
     * Search pattern of the list on screen, null when the list is not a search result.
     */
    protected String currentSearchPattern;
    /**
     * Name of the selected file, null when nothing is selected.
     */
    protected String selectedFile;
    protected String selectedPath;
    protected CacheRecord selectedRecord;
    /**
     * Unique per instance. Content-needed requests are sent with it, so their replies can be told
     * apart from those of other controllers.
     */
    protected int callerId = DTApplication.getNextCallerId();
    /**
     * Id of the content-needed operation started for the selected file.
     */
    protected int activeCnOpId;
    /**
     * Becomes true once the reply to activeCnOpId has arrived.
     */
    protected boolean isActiveCnEventReceived;
    protected com.rallerex.dumptruck.app.control.Controller oldController;

    /**
     * The list this controller feeds, BROWSE or FAVORITES. Fragments tag file selections with it,
     * and the image viewer asks for its image list with it.
     */
    private final FilterValue itemsSource;
    /**
     * Resource id of the selected file while its download is followed. Written on the control
     * thread and read by the watcher on the main thread.
     */
    private volatile String watchedResourceId;
    /**
     * True once the completed download of the selected file has been reported.
     */
    private boolean isCompleteReported;

    /**
     * Follows the old controller's events for the selected file and hands them over to the control
     * thread, where all the state of this controller lives.
     */
    private final EventListener downloadWatcher = new EventListener() {
        @Override
        public void onEventReceived(Event event) {
            switch (event.getType()) {
                case TYPE_CM_CONTENT_NEEDED:
                    if (event.getCallerId() == callerId) {
                        final int opId = ((ContentNeededEventData) event.getData()).getOpId();
                        DTApplication.getInstance().postOnControlThread(new Runnable() {
                            @Override
                            public void run() {
                                onContentNeededReply(opId);
                            }
                        });
                    }
                    break;
                case TYPE_CM_RECORDS_CHANGE:
                    String resourceId = watchedResourceId;
                    if (resourceId != null && isRecordChanged((List<CacheRecordChange>) event.getData(), resourceId)) {
                        DTApplication.getInstance().postOnControlThread(new Runnable() {
                            @Override
                            public void run() {
                                checkSelectedDownload();
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Runs before the message manager exists, so nothing is published here.
     */
    protected ItemsController() {
        oldController = com.rallerex.dumptruck.app.control.Controller.getInstance();
        oldController.addEventListener(downloadWatcher);
        MessageReceiverFilter filter = getClass().getAnnotation(MessageReceiverFilter.class);
        itemsSource = (filter != null && filter.value() == FilterValue.FAVORITES_CONTROLLER) ?
                FilterValue.FAVORITES : FilterValue.BROWSE;
    }

    @Override
    public boolean onEvent(Event<?> anyEvent) {
        boolean handled = false;
        Event<Bundle> event;
        switch (anyEvent.getType()) {
            case FILE_SELECTED:
                event = (Event<Bundle>) anyEvent;
                // The fragment names the list the file was picked from
                if (itemsSource.name().equals(event.getData().getString("param.call.initiator.id"))) {
                    handled = true;
                    selectFile(event.getData().getString("param.browse.selected.file"),
                            event.getData().getString("param.browse.selected.file.path"));
                }
                break;
            case DESELECT_FILE:
                // Left unhandled, so every list drops its selection
                if (selectedFile != null || selectedRecord != null) {
                    selectedFile = null;
                    selectedRecord = null;
                    watchedResourceId = null;
                    injectUiData(false);
                }
                break;
            case DOWNLOAD_COMPLETE:
                event = (Event<Bundle>) anyEvent;
                String resourceId = event.getData().getString("param.resource.id");
                if (selectedRecord != null && selectedRecord.getDtFile().getResourceID().equals(resourceId)) {
                    handled = true;
                    checkSelectedDownload();
                }
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Selects the file with this path and starts its download. An image is announced to the image
     * viewer right away; for any other file the download progress is shown once the cache manager
     * holds its record.
     */
    private void selectFile(String fileName, String filePath) {
        selectedFile = fileName;
        selectedPath = filePath;
        selectedRecord = findRecordByPath(filePath);
        watchedResourceId = null;
        isCompleteReported = false;
        if (selectedRecord != null) {
            DtFile file = selectedRecord.getDtFile();
            boolean isImage = Helper.isImageViewable(file.getName());
            watchedResourceId = file.getResourceID();
            List<DtFile> neededFiles = new ArrayList<>();
            neededFiles.add(file);
            isActiveCnEventReceived = false;
            activeCnOpId = oldController.contentNeeded(neededFiles, false, callerId);
            if (isImage) {
                Bundle data = new Bundle();
                data.putString("param.browse.selected.resource.id", file.getResourceID());
                data.putString("param.event.tag.filter", itemsSource.name());
                DTMessageManager.dispatchDataEvent(EventType.IMAGE_SELECTED, data);
            }
        }
        injectMainViewData();
        injectUiData(false);
    }

    /**
     * The reply to the selection's content-needed request: the record of the selected file is now
     * in the cache manager.
     */
    private void onContentNeededReply(int opId) {
        if (opId != activeCnOpId || selectedRecord == null) {
            return;
        }
        // The download may already be complete (and the viewer opened) when the reply arrives
        if (!Helper.isImageViewable(selectedRecord.getDtFile().getName())) {
            Bundle data = new Bundle();
            data.putString("param.resource.id", selectedRecord.getDtFile().getResourceID());
            DTMessageManager.dispatchDataEvent(EventType.VIEW_FILE_PROGRESS, data);
        }
        checkSelectedDownload();
    }

    /**
     * Reports the download of the selected file once its record is complete, once per selection:
     * the main screen gets the cached file, and a file that is not an image opens in the external
     * viewer.
     */
    private void checkSelectedDownload() {
        if (selectedRecord == null || isCompleteReported) {
            return;
        }
        CacheRecord cachedRecord = findCachedRecord(selectedRecord.getDtFile().getResourceID());
        // A completed download gets its status just before its cache path; the change that
        // follows brings the path
        if (cachedRecord == null || cachedRecord.getFileInfo().getDownloadStatus() != FileInfo.DownloadStatus.COMPLETE
                || cachedRecord.getFileInfo().getCacheFilePath().startsWith(GlobalVariables.CACHE_FOLDER_INCOMPLETE)) {
            return;
        }
        isCompleteReported = true;
        Bundle statusData = buildDownloadStatusData(cachedRecord);
        DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.MAIN, EventType.UPDATE_DOWNLOAD_STATUS, statusData);

        if (!Helper.isImageViewable(selectedRecord.getDtFile().getName())) {
            Bundle viewData = new Bundle();
            viewData.putString("param.file.view.type", Util.getFileType(cachedRecord.getDtFile().getName()));
            viewData.putString("param.file.view.data", statusData.getString("param.browse.selected.cached.file.path"));
            DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.MAIN, EventType.OPEN_EXTERNAL_VIEWER, viewData);
        }
    }

    /**
     * Sends the list to the template of the subclass.
     */
    protected abstract void injectUiData(boolean isFirstLoad);

    /**
     * Data for the main screen: the selected file, the search pattern, and the cached file and
     * download status of the selection (null unless its download is complete).
     */
    protected Bundle buildMainViewData() {
        Bundle uiData = buildDownloadStatusData(selectedRecord != null ?
                findCachedRecord(selectedRecord.getDtFile().getResourceID()) : null);
        uiData.putString("param.browse.selected.file", selectedFile);
        uiData.putString("param.browse.search.pattern", currentSearchPattern);
        return uiData;
    }

    /**
     * The cached file (null unless the download is complete) and the download status of a record,
     * as the main screen reads them for Share; both null without a record.
     */
    static Bundle buildDownloadStatusData(CacheRecord record) {
        FileInfo.DownloadStatus status = record != null ? record.getFileInfo().getDownloadStatus() : null;
        Bundle statusData = new Bundle();
        statusData.putString("param.browse.selected.cached.file.path", status == FileInfo.DownloadStatus.COMPLETE ?
                Helper.getEncodedFileUriForViewIntent(record.getFileInfo().getCacheFilePath()) : null);
        statusData.putString("param.browse.selected.download.status", status != null ? status.name() : null);
        return statusData;
    }

    protected void injectMainViewData() {
        DTMessageManager.dispatchTemplateUpdate(FilterValue.MAIN, buildMainViewData());
    }

    /**
     * Sends the images of the current list to the image viewer.
     */
    protected void sendImageRecordsToPreviewController() {
        Bundle data = new Bundle();
        data.putByteArray("param.image.records", Helper.serializeToByteArray(Helper.retrieveImageRecords(currentItems)));
        DTMessageManager.dispatchDataEvent(EventType.UPDATE_IMAGE_LIST, data);
    }

    /**
     * Answers the thumbnails view with the pictures and videos of the current list. The response
     * carries the caller id of the request.
     */
    protected void sendThumbnailsRecordsListResponse(int requestCallerId) {
        ArrayList<CacheRecord> thumbnailRecords = new ArrayList<>();
        if (currentItems != null) {
            for (CacheRecord record : currentItems) {
                DtFile file = record.getDtFile();
                if (!file.isFolder() && (Helper.isImageViewable(file.getName()) || Util.isVideo(file.getName()))) {
                    thumbnailRecords.add(record);
                }
            }
        }
        Bundle data = new Bundle();
        data.putByteArray("param.thumbnail.records", Helper.serializeToByteArray(thumbnailRecords));
        DTMessageManager.dispatchEvent(MessageChannel.DATA_EVENT, EventType.THUMBNAILS_RECORDS_LIST_RESPONSE,
                data, this, requestCallerId, false);
    }

    /**
     * Returns the file of the first record with this resource id, or null.
     */
    protected DtFile findFileByID(String dtFileID) {
        CacheRecord record = findRecordByID(dtFileID);
        return record != null ? record.getDtFile() : null;
    }

    /**
     * Returns the first record of the current list with this resource id, or null.
     */
    protected CacheRecord findRecordByID(String dtFileID) {
        if (currentItems != null) {
            for (CacheRecord record : currentItems) {
                if (record.getDtFile().getResourceID().equals(dtFileID)) {
                    return record;
                }
            }
        }
        return null;
    }

    private CacheRecord findRecordByPath(String path) {
        if (currentItems != null && path != null) {
            for (CacheRecord record : currentItems) {
                if (path.equals(record.getDtFile().getPath())) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Returns a copy of the cache manager's record with this resource id, or null. A copy of its
     * list is scanned, since the cache manager changes the list on its own threads; its lock is
     * not taken here, because log out holds it while it waits for this thread.
     */
    private CacheRecord findCachedRecord(String resourceId) {
        List<CacheRecord> cacheRecords = CacheManager.getInstance().getCacheRecords();
        if (cacheRecords != null) {
            for (CacheRecord record : new ArrayList<>(cacheRecords)) {
                if (record != null && record.getDtFile().getResourceID().equals(resourceId)) {
                    return record.clone();
                }
            }
        }
        return null;
    }

    private static boolean isRecordChanged(List<CacheRecordChange> changes, String resourceId) {
        if (changes != null) {
            for (CacheRecordChange change : changes) {
                CacheRecord record = change.getResourceData();
                if (record != null && resourceId.equals(record.getDtFile().getResourceID())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void cleanup() {
        oldController.removeEventListener(downloadWatcher);
        super.cleanup();
    }
}
