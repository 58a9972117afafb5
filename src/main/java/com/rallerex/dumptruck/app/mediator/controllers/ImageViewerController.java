/*
 * Drives the image viewer by keeping a list of image records, the resource id of the image on
 * screen and the list it came from. IMAGE_SELECTED asks a list controller, such as
 * FavoritesController, for its images through REQUEST_IMAGE_LIST, and UPDATE_IMAGE_LIST stores
 * them and pushes the template. Cache events from the old control layer are republished on the
 * data channel as rerouted events stamped with this instance's caller id, and onEvent handles them
 * with the rest. There, changed records are updated in place and the viewer and the main screen's
 * download status are refreshed.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.os.Bundle;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;

import java.util.List;

/**
 * Controller for image viewer template
 */
public class ImageViewerController extends Controller implements EventListener {

    /**
     * Null until UPDATE_IMAGE_LIST; its records are changed in place by rerouted cache changes.
     */
    private List<CacheRecord> imageRecords;
    /**
     * Used only to tag the image-list request with the source of the selection.
     */
    private FilterValue currentImageSource;
    /**
     * Held as a resource id, not an index, so the selection survives a replaced or reordered list.
     */
    private String selectedImage;
    /**
     * Unique per instance; stamped on rerouted events so onEvent can tell its own reroutes apart.
     */
    protected int callerId = DTApplication.getNextCallerId();
    protected com.rallerex.dumptruck.app.control.Controller oldController;

    /**
     * Compared with the op id of rerouted content-needed events; a match sets
     * isActiveCnEventReceived.
     */
    protected int activeCnOpId;
    /**
     * Gates viewer refreshes on record changes: until it is set, changes still update records and
     * download status but not the template.
     */
    protected boolean isActiveCnEventReceived;

    public ImageViewerController() {
        oldController = com.rallerex.dumptruck.app.control.Controller.getInstance();
        oldController.addEventListener(this);
    }

    @Override
    public boolean onEvent(Event<?> genericEvent) {
        boolean result = false;
        Event<Bundle> event = (Event<Bundle>) genericEvent;
        switch (event.getType()) {
            case UPDATE_IMAGE_LIST:
                // Replaces the whole list; the selection is kept by id and re-located in the new
                // list.
                this.imageRecords = (List<CacheRecord>) Helper.deserializeFromByteArray(event.getData().getByteArray("param.image.records"));
                injectImageViewerData();
                result = true;
                break;
            case IMAGE_SELECTED:
                selectedImage = event.getData().getString("param.browse.selected.resource.id");
                String tag = event.getData().getString("param.event.tag.filter", null);
                // A null tag sends the request with no tag, which FavoritesController leaves
                // unanswered.
                if (tag != null) {
                    currentImageSource = FilterValue.valueOf(tag);
                } else {
                    currentImageSource = null;
                }
                Bundle eventData = new Bundle();
                eventData.putString("param.event.tag.filter", currentImageSource != null ? currentImageSource.name() : null);
                // The viewer waits for the list instead of building one itself.
                DTMessageManager.dispatchDataEvent(EventType.REQUEST_IMAGE_LIST, eventData);
                result = true;
                break;
            case DESELECT_FILE:
                // Left unhandled for the lists; the viewer is closed, so its image no longer
                // reports to the main screen.
                selectedImage = null;
                break;
            case TEMPLATE_REQUEST:
                if (checkTemplateRequest(event, FilterValue.IMAGE_VIEWER)) {
                    injectImageViewerData();
                    result = true;
                }
                break;
            case NEXT_IMAGE:
            case PREVIOUS_IMAGE:
                // step to the neighbouring image, clamped to the list bounds
                if (imageRecords == null) {
                    result = true;
                    break;
                }
                // With 5 images and index 2 selected, NEXT gives 3; at index 4, NEXT gives 5,
                // clamped to 4. If the selection is absent, indexOf is -1, so NEXT gives 0 and
                // PREVIOUS gives -2, clamped to 0; both select the first image.
                int indexOf = imageRecords.indexOf(getSelectedImageRecord());
                indexOf += (event.getType() == EventType.NEXT_IMAGE) ? 1 : -1;
                if (indexOf < 0) {
                    indexOf = 0;
                } else if (indexOf >= imageRecords.size() - 1) {
                    indexOf = imageRecords.size() - 1;
                }
                // At either end the index is unchanged, so nothing is sent.
                if (indexOf != imageRecords.indexOf(getSelectedImageRecord())) {
                    CacheRecord imageRecord = imageRecords.get(indexOf);
                    if (imageRecord != null) {
                        selectedImage = imageRecord.getDtFile().getResourceID();
                    }
                    injectImageViewerData();
                    // The main screen's download status follows the newly shown image.
                    injectDownloadStatus();
                }
                result = true;
                break;
            case FAVORITE_ACTION_TRIGGERED:
                String currentView = event.getData().getString("param.current.detail.fragment");
                if (currentView.equals(MainActivity.FragmentTag.FRAGMENT_TAG_IMAGE_VIEWER.getName())) {
                    CacheRecord selectedImageRecord = getSelectedImageRecord();
                    // Nothing to toggle before the image list arrives, or if it lacks the selection
                    if (selectedImageRecord == null) {
                        result = true;
                        break;
                    }
                    selectedImageRecord.getFileInfo().setFavorite(!selectedImageRecord.getFileInfo().isFavorite());
                    Bundle bundle = new Bundle();
                    bundle.putString("param.resource.id", selectedImageRecord.getDtFile().getResourceID());
                    bundle.putBoolean("param.is.favorite", selectedImageRecord.getFileInfo().isFavorite());
                    DTMessageManager.dispatchDataEvent(EventType.FAVORITE_FILE, bundle, this);
                    injectImageViewerData();
                    result = true;
                }
                break;
            case CM_CONTENT_NEEDED_REROUTED:
                // Only this instance's own reroutes are processed, since onEventReceived stamps
                // them with callerId.
                if (event.getCallerId() == callerId) {
                    Event<ContentNeededEventData> cnEvent = (Event<ContentNeededEventData>) genericEvent;
                    ContentNeededEventData cnEvData = cnEvent.getData();
                    int currentCnOpId = cnEvData.getOpId();
                    if (currentCnOpId == activeCnOpId) {
                        isActiveCnEventReceived = true;
                    }
                    result = true;
                }
                break;
            case CM_RECORDS_CHANGE_REROUTED:
                if (event.getCallerId() == callerId) {
                    Event<List<CacheRecordChange>> crcEvent = (Event<List<CacheRecordChange>>) genericEvent;
                    List<CacheRecordChange> crcList = crcEvent.getData();
                    // Flags gather over the whole batch, so each refresh happens at most once per
                    // batch of changes.
                    boolean isUpdateNeeded = false, isSelectedChanged = false;
                    for (CacheRecordChange crc : crcList) {
                        CacheRecord changedRecord = crc.getResourceData();
                        FileInfo changedInfo = changedRecord.getFileInfo();
                        DtFile changedFile = changedRecord.getDtFile();
                        // Changes for files not in the current image list are ignored.
                        CacheRecord originRecord = findRecordByID(changedFile.getResourceID());
                        if (originRecord != null) {
                            switch (crc.getType()) {
                                case DELETE:
                                    // Deletion is announced only for the image on screen; other
                                    // images just have their FileInfo reset.
                                    if (selectedImage != null && changedFile != null && changedFile.getResourceID().equals(selectedImage)) {
                                        DTMessageManager.dispatchDataEvent(EventType.FILE_DELETED_FROM_CACHE,
                                                "param.resource.id", changedFile.getResourceID());
                                    }
                                    originRecord.setFileInfo(new FileInfo());
                                    break;
                                case UPDATE:
                                    NodeUtils.updateCacheRecord(originRecord, crc);
                                    break;
                                case CREATE:
                                    originRecord.setFileInfo(changedInfo);
                                    break;
                            }
                            isUpdateNeeded = true;
                            // The OR keeps the flag true once any change in the batch concerns the
                            // selected image.
                            isSelectedChanged |= changedFile.getResourceID().equals(selectedImage);
                        }
                    }
                    // Share is offered once the image on screen is downloaded.
                    if (isSelectedChanged) {
                        injectDownloadStatus();
                    }
                    // The template is rebuilt only after the active content-needed reply has
                    // arrived, even when records changed.
                    if (isUpdateNeeded && isActiveCnEventReceived) {
                        injectImageViewerData();
                    }
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onEventReceived(Event event) {
        switch (event.getType()) {
            case TYPE_CM_CONTENT_NEEDED:
                // Content-needed events are rerouted only when they carry this caller id; record
                // changes are rerouted for every instance.
                if (event.getCallerId() == callerId) {
                    Event newEvent = new Event<>(EventType.CM_CONTENT_NEEDED_REROUTED, event);
                    newEvent.setCallerId(callerId);
                    // Publishing on the data channel moves handling into onEvent, next to this
                    // controller's other events.
                    DTApplication.getMessageManager().publishMessage(MessageChannel.DATA_EVENT.ordinal(), newEvent);
                }
                break;
            case TYPE_CM_RECORDS_CHANGE:
                Event newEvent = new Event<>(EventType.CM_RECORDS_CHANGE_REROUTED, event);
                newEvent.setCallerId(callerId);
                DTApplication.getMessageManager().publishMessage(MessageChannel.DATA_EVENT.ordinal(), newEvent);
                break;
        }
    }

    private CacheRecord getSelectedImageRecord() {
        if (imageRecords != null && selectedImage != null) {
            for (CacheRecord record : imageRecords) {
                if (selectedImage.equals(record.getDtFile().getResourceID())) {
                    return record;
                }
            }
        }
        return null;
    }

    private int getSelectedImageIndex() {
        CacheRecord imageRecord = getSelectedImageRecord();
        // Falls back to index 0 when nothing is selected or the selection is not in the list.
        return imageRecords != null && imageRecord != null ? imageRecords.indexOf(imageRecord) : 0;
    }

    private String getSelectedImageName() {
        CacheRecord imageRecord = getSelectedImageRecord();
        return imageRecord != null ? imageRecord.getDtFile().getName() : null;
    }

    private String getSelectedFileSize() {
        CacheRecord imageRecord = getSelectedImageRecord();
        return imageRecord != null ? Util.formatSize(imageRecord.getDtFile().getContentLength(), false) : null;
    }

    /**
     * Tells the main screen the cached file and download status of the image on screen, as for
     * the file first opened, so Share sends the image on screen.
     */
    private void injectDownloadStatus() {
        DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.MAIN, EventType.UPDATE_DOWNLOAD_STATUS,
                ItemsController.buildDownloadStatusData(getSelectedImageRecord()));
    }

    private void injectImageViewerData() {
        Bundle bundle = new Bundle();
        bundle.putByteArray("param.image.records", Helper.serializeToByteArray(imageRecords));
        bundle.putInt("param.image.selected.index", getSelectedImageIndex());
        bundle.putString("param.image.name", getSelectedImageName());
        bundle.putString("param.image.size", getSelectedFileSize());
        // Sent with an unspecified caller id rather than the id of the event that caused the
        // refresh.
        DTMessageManager.dispatchTemplateUpdate(FilterValue.IMAGE_VIEWER, Event.CALLER_ID_UNSPECIFIED, bundle);
    }

    /**
     * Returns the first record whose resource id matches, or null when there is no list or no
     * match.
     */
    protected CacheRecord findRecordByID(String dtFileID) {
        if (imageRecords != null) {
            for (CacheRecord record : imageRecords) {
                if (record.getDtFile().getResourceID().equals(dtFileID)) {
                    return record;
                }
            }
        }
        return null;
    }
}
