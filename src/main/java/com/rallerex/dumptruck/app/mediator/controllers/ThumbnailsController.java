/*
 * Keeps the thumbnail item list for one view and drives it through message events handled in
 * onEvent. An init event requests the record list, and the records are populated through the
 * control.Controller singleton, whose callbacks return as rerouted events on the data channel.
 * Outdated and content checks are tagged with an operation id, and only the reply carrying
 * activeCnOpId releases a UI update. Bitmap requests queue in imageJobs and are decoded one at a
 * time on a JobRunner thread, which posts each result back as THUMBNAILS_BITMAP_READY. Record
 * changes, deletions and renames edit thumbItems in place and resend the list; imageJobs is the
 * lock and wait/notify monitor shared with the worker.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.CacheRecordProperty;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.DtResourceChange;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.PublicCloneable;
import com.rallerex.dumptruck.app.util.UiUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains the logic related to the files which are shown as thumbnails.
 */
@MessageReceiverFilter(FilterValue.THUMBNAILS_CONTROLLER)
public class ThumbnailsController extends Controller implements EventListener {
    /**
     * Minimum gap in milliseconds between toast messages; a new message is prepared only when the
     * last one was sent more than 5000 ms ago.
     */
    private static final long MIN_TOAST_MESSAGE_INTERVAL = 5000;

    /**
     * Items in populate order; cleared on init and record-list responses, then edited by change,
     * delete and rename events.
     */
    private ArrayList<ThumbItem> thumbItems = new ArrayList<ThumbItem>();
    private boolean isInFavoritesMode;
    /**
     * Becomes true on the first content-needed reply after init; sendThumbsListToUi sends nothing
     * until then.
     */
    private boolean isInitDone;
    /**
     * True only once the reply with the id in activeCnOpId has arrived, so replies to superseded
     * requests never push an update.
     */
    private boolean isActiveCnEventReceived;
    private int activeCnOpId;
    /**
     * Resource ids the view reported as on screen; they filter queued jobs, pick content requests,
     * gate bitmap forwarding and gate toasts.
     */
    private List<String> visibleResourceIds = new ArrayList<String>();
    /**
     * Pending decode jobs in FIFO order; a job stays here until the worker finishes it, and the
     * list object is the lock for all job access.
     */
    private List<ImageJob> imageJobs;
    private JobRunner jobRunner;
    /**
     * Id for this controller's own requests; records-change events are rerouted with it, so they
     * pass the check in CM_RECORDS_CHANGE_REROUTED.
     */
    private int callerId = DTApplication.getNextCallerId();
    /**
     * Id of the view that sent THUMBNAILS_INIT; most events from other callers are rejected
     * through checkCallerId.
     */
    private int viewCallerId;
    private com.rallerex.dumptruck.app.control.Controller oldController;
    /**
     * Pending message attached to the next UI update and then cleared.
     */
    private String toastMessage;
    private long lastToastMessageTime;
    /**
     * Target edge in pixels from the latest bitmap request; the worker reads it when a job runs,
     * so every job decodes at the current value.
     */
    private int bitmapWidthPx;

    public ThumbnailsController() {
        // Registers as a listener on the control.Controller singleton, so its callbacks reach
        // onEventReceived.
        oldController = com.rallerex.dumptruck.app.control.Controller.getInstance();
        oldController.addEventListener(this);
        imageJobs = new ArrayList<ImageJob>();
    }

    private void startJobRunner() {
        // At most one worker runs at a time; shutdown nulls the field, so a later resume creates a
        // new thread.
        if (jobRunner == null) {
            jobRunner = new JobRunner();
            jobRunner.start();
        }
    }

    /**
     * Returns true when the event was handled for this view and false on a caller-id mismatch.
     * RESOURCE_DELETED and RESOURCE_RENAMED leave through break and return false even when they
     * changed the list.
     */
    @Override
    public boolean onEvent(Event event) {
        switch (event.getType()) {
            case TEMPLATE_REQUEST:
                // Only template requests for the thumbnails template are answered, by resending
                // the current list.
                if (checkTemplateRequest(event, FilterValue.THUMBNAILS)) {
                    sendThumbsListToUi();
                    return true;
                }
                return false;

            case THUMBNAILS_INIT:
                Bundle bundle = (Bundle) event.getData();
                viewCallerId = event.getCallerId();

                // Resetting isInitDone stops updates from the previous list until the new content
                // reply arrives.
                isInitDone = false;
                thumbItems.clear();
                toastMessage = null;

                // Without the tab key, the main tab is assumed, so favorites mode stays off.
                final int tabIndex = bundle.getInt("param.main.screen.tab.index", MainActivity.TAB_INDEX_DUMPTRUCK);
                isInFavoritesMode = (tabIndex == MainActivity.TAB_INDEX_FAVORITES);

                DTMessageManager.dispatchEvent(MessageChannel.DATA_EVENT,
                        EventType.THUMBNAILS_RECORDS_LIST_REQUEST,
                        bundle, this, viewCallerId, false);
                return true;

            case THUMBNAILS_RECORDS_LIST_RESPONSE:
                bundle = (Bundle) event.getData();
                if (!Helper.checkCallerId(event, viewCallerId)) return false;

                // The list is emptied here and refilled when CM_POPULATE_RECORDS_REROUTED arrives
                // below.
                thumbItems.clear();
                List<CacheRecord> recordsList = (List<CacheRecord>)
                        Helper.deserializeFromByteArray(bundle.getByteArray("param.thumbnail.records"));
                oldController.populateRecords(recordsList, false, viewCallerId);
                return true;

            case CM_POPULATE_RECORDS_REROUTED:
                if (!Helper.checkCallerId(event, viewCallerId)) return false;

                List<CacheRecord> recordsList1 = (List<CacheRecord>) event.getData();
                // Items start as not outdated; the outdated check started next flags the ones that
                // are.
                for (CacheRecord record : recordsList1) {
                    thumbItems.add(new ThumbItem(record, false));
                }
                checkOutdatedItemsInternally();
                return true;

            case CM_CONTENT_NEEDED_REROUTED:
                if (!Helper.checkCallerId(event, viewCallerId)) return false;

                Event<ContentNeededEventData> cnEvent = (Event<ContentNeededEventData>) event;
                ContentNeededEventData cnEvData = cnEvent.getData();
                List<DtFile> outdatedDtFiles = cnEvData.getOutdatedFiles();
                final int cnOpId = cnEvData.getOpId();

                // Ids in the reply that match no item are ignored.
                for (DtFile dtFile : outdatedDtFiles) {
                    markItemOutDated(dtFile.getResourceID());
                }
                // Any content reply ends the init phase, but only the reply for the latest
                // operation sends the list.
                isInitDone = true;
                if (cnOpId == activeCnOpId) {
                    isActiveCnEventReceived = true;
                    sendThumbsListToUi();
                }
                return true;

            case THUMBNAILS_SHUTDOWN:
                if (!Helper.checkCallerId(event, viewCallerId)) return false;
                // The flag is set and the worker is woken under the lock, so a waiting worker
                // exits; a job being decoded still finishes first, and queued jobs stay in the
                // list.
                synchronized (imageJobs) {
                    if (jobRunner != null) {
                        jobRunner.shutDown();
                        jobRunner = null;
                    }
                    imageJobs.notifyAll();
                    return true;
                }

            case THUMBNAILS_RESUME:
                if (!Helper.checkCallerId(event, viewCallerId)) return false;
                startJobRunner();
                // Content is requested again only after init, since visible items need the
                // populated list.
                if (isInitDone) {
                    requestVisibleItemsContent();
                }
                return true;

            case THUMBNAILS_BITMAP_REQUEST:
                if (!Helper.checkCallerId(event, viewCallerId)) {
                    return false;
                }
                bundle = (Bundle) event.getData();
                String resourceId = bundle.getString("param.resource.id");
                bitmapWidthPx = bundle.getInt("param.thumbnail.bitmap.width");
                // A request for an id already queued or being decoded is ignored, and ids without
                // an item queue nothing.
                synchronized (imageJobs) {
                    ImageJob oldJob = findJobById(resourceId);
                    if (oldJob != null) {
                        return true;
                    }
                    final ThumbItem thumbItem = findThumbItemById(resourceId);
                    if (thumbItem != null) {
                        String cacheFilePath = thumbItem.getRecord().getFileInfo().getCacheFilePath();
                        ImageJob job = new ImageJob(resourceId, cacheFilePath);
                        imageJobs.add(job);
                        imageJobs.notifyAll();
                    }
                }
                return true;

            case THUMBNAILS_BITMAP_READY:
                // Posted by ImageJob.doWork and accepted without a caller-id check. A null bitmap
                // marks the item undecodable and resends the whole list; a bitmap is forwarded
                // only while its id is still visible.
                bundle = (Bundle) event.getData();
                resourceId = bundle.getString("param.thumbnail.resource.id");
                Bitmap bitmap = bundle.getParcelable("param.thumbnail.bitmap");
                if (bitmap == null) {
                    markItemUndecodable(resourceId);
                    sendThumbsListToUi();
                } else if (isResourceVisible(resourceId)) {
                    DTMessageManager.dispatchTemplateUpdate(FilterValue.THUMBNAILS, viewCallerId, bundle);
                }
                return true;

            case THUMBNAILS_CONTENT_REQUEST:
                if (!Helper.checkCallerId(event, viewCallerId)) return false;

                bundle = (Bundle) event.getData();
                // The new visible set replaces the old one; jobs for ids that left the screen are
                // dropped before content is requested for the new set.
                visibleResourceIds = bundle.getStringArrayList("param.thumbnail.need.content.list");
                removeJobsForInvisibleItems();
                requestVisibleItemsContent();
                return true;

            case THUMBNAILS_FAVORITE_ACTION:
                bundle = (Bundle) event.getData();
                final boolean isFavorite = bundle.getBoolean("param.is.favorite");
                ArrayList<DtFile> favoriteFileList = (ArrayList<DtFile>) Helper.deserializeFromByteArray(
                        bundle.getByteArray("param.favorite.records")
                );
                // The resulting change events are rerouted with callerId (see onEventReceived) and
                // handled in CM_RECORDS_CHANGE_REROUTED.
                CacheManager.getInstance().favorite(favoriteFileList, isFavorite, callerId);
                return true;

            case CM_RECORDS_CHANGE_REROUTED:
                if (!Helper.checkCallerId(event, callerId)) return false;
                Event<List<CacheRecordChange>> crcEvent = (Event<List<CacheRecordChange>>) event;
                List<CacheRecordChange> crcList = crcEvent.getData();
                // Changes for resources with no item are skipped; any change to a listed item
                // makes one UI update needed after the loop.
                boolean isUpdateNeeded = false;
                for (CacheRecordChange crc : crcList) {
                    boolean isToastMessageNeeded = false;
                    CacheRecord changeRecord = crc.getResourceData();
                    FileInfo fileInfo = changeRecord.getFileInfo();
                    DtFile dtFile = changeRecord.getDtFile();
                    final ThumbItem thumbItem = findThumbItemById(dtFile.getResourceID());
                    CacheRecord cr = (thumbItem != null) ? thumbItem.getRecord() : null;
                    if (cr != null) {
                        switch (crc.getType()) {
                            case CREATE:
                                // CREATE only replaces the item's file info with the new record's.
                                cr.setFileInfo(fileInfo);
                                break;
                            case UPDATE:
                                NodeUtils.updateCacheRecord(cr, crc);
                                // Only updates that carry a download status can produce a toast.
                                if (crc.getProperty(CacheRecordProperty.ID_DOWNLOAD_STATUS) != null) {
                                    isToastMessageNeeded = true;
                                }
                                // In favorites mode, an update that clears the favorite flag drops
                                // the item. The removal is by path, so anything below that
                                // path goes too.
                                if (isInFavoritesMode && !cr.getFileInfo().isFavorite()) {
                                    deleteItemWithPath(cr.getDtFile().getPath());
                                }
                                break;
                            case DELETE:
                                // A conflict or not-found delete flags the item as outdated; any
                                // other delete empties its FileInfo and may produce a toast.
                                final FileInfo.DownloadStatus downloadStatus = fileInfo.getDownloadStatus();
                                if (downloadStatus == FileInfo.DownloadStatus.ERROR_CONFLICT ||
                                        downloadStatus == FileInfo.DownloadStatus.ERROR_NOT_FOUND) {
                                    markItemOutDated(dtFile.getResourceID());
                                } else {
                                    cr.setFileInfo(new FileInfo());
                                    isToastMessageNeeded = true;
                                }
                                break;
                        }
                        isUpdateNeeded = true;
                        // A toast is prepared only if none is pending, the interval has passed and
                        // the item is visible. For example, a last toast at t=10000 allows a new
                        // one only once the time exceeds 15000.
                        if (
                                toastMessage == null && isToastMessageNeeded &&
                                        (lastToastMessageTime + MIN_TOAST_MESSAGE_INTERVAL < System.currentTimeMillis()) &&
                                        visibleResourceIds.contains(cr.getDtFile().getResourceID())
                                ) {
                            // A deletion has just emptied the item's FileInfo; its status is the
                            // deleted record's.
                            FileInfo.DownloadStatus downloadStatus = (crc.getType() == DtResourceChange.Type.DELETE ?
                                    fileInfo : cr.getFileInfo()).getDownloadStatus();
                            // Only the storage-space and cache-size errors produce text; other
                            // statuses leave toastMessage null.
                            if (downloadStatus == FileInfo.DownloadStatus.ERROR_STORAGE_SPACE) {
                                toastMessage = DTApplication.getInstance().getString(R.string.not_enough_storage_space);
                            } else if (downloadStatus == FileInfo.DownloadStatus.ERROR_CACHE_SIZE_TOO_SMALL) {
                                toastMessage = DTApplication.getInstance().getString(R.string.increase_cache_size);
                            }
                        }
                    }
                }
                // Updates wait until the latest content reply arrives, which then sends the list
                // anyway.
                if (isUpdateNeeded && isActiveCnEventReceived) {
                    sendThumbsListToUi();
                }
                return true;

            case RESOURCE_DELETED:
                bundle = (Bundle) event.getData();
                final String path = bundle.getString("param.remote.operation.path");
                final int status = bundle.getInt("param.remote.operation.status");
                // Only HTTP 204 counts as a successful delete; the item and everything under its
                // path are removed.
                final boolean isSuccess = status == 204;

                if (isSuccess) {
                    deleteItemWithPath(path);
                    sendThumbsListToUi();
                }
                break;

            case RESOURCE_RENAMED:
                bundle = (Bundle) event.getData();
                final String path2 = bundle.getString("param.remote.operation.path");
                final String newPath = bundle.getString("param.remote.operation.new.path");
                final int status2 = bundle.getInt("param.remote.operation.status");
                // Only HTTP 201 counts as a successful rename; the list is resent only if an item
                // matched.
                final boolean isSuccess2 = status2 == 201;

                if (isSuccess2) {
                    if (renameItemWithPath(path2, newPath)) {
                        sendThumbsListToUi();
                    }
                }
                break;

            default:
                break;
        }
        return false;
    }

    private boolean renameItemWithPath(String oldPath, String newPath) {
        boolean isSameParent;
        Iterator<ThumbItem> iter = thumbItems.iterator();

        ThumbItem item;
        // Only exact path matches are touched. Renaming /a/b.jpg to /a/c.jpg keeps the item as
        // c.jpg, while moving it to /x/b.jpg removes it; either way the method returns true.
        isSameParent = Helper.getParentPath(oldPath).equals(Helper.getParentPath(newPath));
        boolean isUpdated = false;

        while (iter.hasNext()) {
            item = iter.next();
            if (item.getRecord().getDtFile().getPath().equals(oldPath)) {
                // A renamed item stays only if it remains in the same folder
                if (isSameParent) {
                    item.getRecord().getDtFile().setPath(newPath);
                    item.getRecord().getDtFile().setName(Helper.getLastPathSegment(newPath));
                } else {
                    iter.remove();
                }
                isUpdated = true;
            }
        }

        return isUpdated;
    }

    /**
     * Matches whole path segments, so the item at the path and every item beneath it are removed.
     */
    private boolean deleteItemWithPath(String path) {
        Iterator<ThumbItem> iter = thumbItems.iterator();
        ThumbItem item;
        boolean isUpdated = false;

        while (iter.hasNext()) {
            item = iter.next();
            String itemPath = item.getRecord().getDtFile().getPath();
            // With path /a, /a and /a/b.jpg are removed but /ab.jpg is kept, because the slash is
            // appended before the prefix test.
            if (itemPath.equals(path) || itemPath.startsWith(path + "/")) {
                iter.remove();
                isUpdated = true;
            }
        }

        return isUpdated;
    }

    private ThumbItem findThumbItemById(String thumbItemId) {
        // Linear scan for the first item with the id; item is reset to null after each miss, so
        // null comes back when nothing matches.
        ThumbItem item = null;
        Iterator<ThumbItem> iter = thumbItems.iterator();
        while (iter.hasNext()) {
            item = iter.next();
            if (item.getRecord().getDtFile().getResourceID().equals(thumbItemId)) {
                break;
            }
            item = null;
        }
        return item;
    }

    private boolean isResourceVisible(String resourceId) {
        for (String visibleResourceId : visibleResourceIds) {
            if (visibleResourceId.equals(resourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only while holding the imageJobs lock, since the worker removes finished jobs from
     * the same list.
     */
    private ImageJob findJobById(String resourceId) {
        Iterator iter = imageJobs.iterator();
        while (iter.hasNext()) {
            ImageJob job = (ImageJob) iter.next();
            if (job.resourceId.equals(resourceId)) return job;
        }
        return null;
    }


    private void markItemOutDated(String thumbItemId) {
        // Ids with no item are ignored, both here and in markItemUndecodable.
        ThumbItem thumbItem = findThumbItemById(thumbItemId);
        if (thumbItem != null) {
            thumbItem.setOutdated(true);
        }
    }

    private void markItemUndecodable(String thumbItemId) {
        ThumbItem thumbItem = findThumbItemById(thumbItemId);
        if (thumbItem != null) {
            thumbItem.setUndecodable(true);
        }
    }

    private void checkOutdatedItemsInternally() {
        // Asks the control.Controller singleton to check every item, not just visible ones. Its
        // returned id becomes the active operation, and the received flag resets, so the UI waits
        // for that reply.
        List<DtFile> neededRecords = new ArrayList<DtFile>();
        Iterator iter = thumbItems.iterator();
        while (iter.hasNext()) {
            ThumbItem item = (ThumbItem) iter.next();
            neededRecords.add(item.getRecord().getDtFile());
        }
        isActiveCnEventReceived = false;
        activeCnOpId = oldController.checkIfOutdated(neededRecords, viewCallerId);
    }

    private void requestVisibleItemsContent() {
        // Visible ids that have no item are skipped.
        List<DtFile> neededRecords = new ArrayList<DtFile>();
        for (String resourceId : visibleResourceIds) {
            ThumbItem thumbItem = findThumbItemById(resourceId);
            if (thumbItem != null) {
                neededRecords.add(thumbItem.getRecord().getDtFile());
            }
        }
        isActiveCnEventReceived = false;
        activeCnOpId = oldController.contentNeeded(neededRecords, false, viewCallerId);
    }

    private void removeJobsForInvisibleItems() {
        // Holds the lock because the worker reads and removes jobs concurrently; a job the worker
        // has already taken still finishes decoding.
        synchronized (imageJobs) {
            Iterator<ImageJob> iter = imageJobs.iterator();
            while (iter.hasNext()) {
                ImageJob job = iter.next();
                if (!visibleResourceIds.contains(job.resourceId)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Reroutes events of the old controller onto the data event channel.
     */
    @Override
    public void onEventReceived(Event event) {
        switch (event.getType()) {
            case TYPE_CM_CONTENT_NEEDED:
                // The original event becomes the payload, and its caller id is copied, so
                // checkCallerId in onEvent matches the view's id.
                Event reroutedEvent = new Event(EventType.CM_CONTENT_NEEDED_REROUTED, event);
                reroutedEvent.setCallerId(event.getCallerId());
                DTApplication.getMessageManager().
                        publishMessage(MessageChannel.DATA_EVENT.ordinal(), reroutedEvent);
                break;

            case TYPE_CM_POPULATE_RECORDS:
                reroutedEvent = new Event(EventType.CM_POPULATE_RECORDS_REROUTED, event);
                reroutedEvent.setCallerId(event.getCallerId());
                DTApplication.getMessageManager().
                        publishMessage(MessageChannel.DATA_EVENT.ordinal(), reroutedEvent);
                break;

            case TYPE_CM_RECORDS_CHANGE:
                reroutedEvent = new Event(EventType.CM_RECORDS_CHANGE_REROUTED, event);
                // Records changes carry this controller's callerId instead of the source event's,
                // matching the check in CM_RECORDS_CHANGE_REROUTED.
                reroutedEvent.setCallerId(callerId);
                DTApplication.getMessageManager().
                        publishMessage(MessageChannel.DATA_EVENT.ordinal(), reroutedEvent);
                break;
        }
    }

    private void sendThumbsListToUi() {
        // Nothing is sent before init completes, and a pending toast stays queued until then.
        if (isInitDone) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("param.thumbnail.items", Helper.cloneArrayList(thumbItems));
            // A toast goes out once: it is cleared, and its send time starts the next 5000 ms
            // interval.
            if (toastMessage != null) {
                bundle.putString("param.login.error.message", toastMessage);
                toastMessage = null;
                lastToastMessageTime = System.currentTimeMillis();
            }
            DTMessageManager.dispatchTemplateUpdate(FilterValue.THUMBNAILS, viewCallerId, bundle);
        }
    }

    /**
     * Serializable, so a list of items can be put into a bundle. clone builds a new item with a
     * clone of its record, and on CloneNotSupportedException it logs and returns null.
     */
    public static class ThumbItem implements PublicCloneable, Serializable {
        private CacheRecord record;
        private boolean isOutdated;
        private boolean isUndecodable;

        public ThumbItem(CacheRecord cacheRecord, boolean isOutdated) {
            this.record = cacheRecord;
            this.isOutdated = isOutdated;
        }

        public void setRecord(CacheRecord record) {
            this.record = record;
        }

        public CacheRecord getRecord() {
            return record;
        }

        public void setOutdated(boolean isOutdated) {
            this.isOutdated = isOutdated;
        }

        public boolean isOutdated() {
            return isOutdated;
        }


        public void setUndecodable(boolean isUndecodable) {
            this.isUndecodable = isUndecodable;
        }

        public boolean isUndecodable() {
            return isUndecodable;
        }

        @Override
        public Object clone() {
            ThumbItem res = null;
            try {
                res = (ThumbItem) super.clone();
                res.setRecord(record.clone());
            } catch (CloneNotSupportedException e) {
                DTLog.w("", "", e);
                res = null;
            }
            return res;
        }
    }

    private class JobRunner extends Thread {
        private boolean isShutDown;

        public JobRunner() {
        }

        public void shutDown() {
            isShutDown = true;
        }

        /**
         * Takes the head job under the lock but decodes it outside, so event handling is not
         * blocked. The job is removed only after doWork, so findJobById still sees it as a
         * duplicate while it runs.
         */
        public void run() {
            while (true) {
                ImageJob job = null;
                synchronized (imageJobs) {
                    // Checked under the lock on each pass, so a shutdown issued between jobs stops
                    // the loop before the next one.
                    if (isShutDown) {
                        break;
                    }
                    if (imageJobs.size() > 0) {
                        job = imageJobs.get(0);
                    }
                }
                if (job != null) {
                    job.doWork();
                    synchronized (imageJobs) {
                        imageJobs.remove(job);
                    }
                } else {
                    // The flag check and the wait share one lock, so a shutdown cannot slip
                    // between them and leave the thread waiting; an interrupt is logged and the
                    // loop goes on.
                    synchronized (imageJobs) {
                        if (!isShutDown) {
                            try {
                                imageJobs.wait();
                            } catch (InterruptedException e) {
                                DTLog.e("", "", e);
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    private class ImageJob {
        private String resourceId;
        private String filePath;

        public ImageJob(String resourceId, String filePath) {
            this.resourceId = resourceId;
            this.filePath = filePath;
        }

        /**
         * Runs on the worker thread; the bitmap, null or not, is posted as a data event and
         * handled as THUMBNAILS_BITMAP_READY.
         */
        public void doWork() {
            final Bitmap bitmap = decodeBitmap();
            final Bundle bundle = new Bundle();
            bundle.putParcelable("param.thumbnail.bitmap", bitmap);
            bundle.putString("param.thumbnail.resource.id", resourceId);
            DTMessageManager.dispatchDataEvent(EventType.THUMBNAILS_BITMAP_READY, bundle);
        }

        private Bitmap decodeBitmap() {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = false;
            // The first pass reads only the dimensions. Sampling is the larger integer ratio to
            // the target, so 4000x3000 at 200 px gives max(20, 15) = 20. A source smaller than the
            // target gives 0, which the decoder treats like 1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            final int bitmapSampling = Math.max(
                    options.outWidth / bitmapWidthPx,
                    options.outHeight / bitmapWidthPx
            );
            options.inSampleSize = bitmapSampling;
            options.inJustDecodeBounds = false;
            final Bitmap sampledBitmap = BitmapFactory.decodeFile(filePath, options);
            return UiUtil.cropAndScaleBitmap(sampledBitmap, bitmapWidthPx);
        }

        /**
         * Jobs are equal when their resource ids match, so imageJobs.remove(job) drops the first
         * job with that id.
         */
        @Override
        public boolean equals(Object o) {
            return ((ImageJob) o).resourceId.equals(resourceId);
        }
    }
}
