/*
 * Keeps the state for browsing a remote folder tree and answers the browse screen's events. The
 * state is a stack of folder names for the current folder, an optional search pattern, and an
 * expiring cache of listings keyed by folder path or by search pattern. Navigation cases change
 * the stack or the pattern and then dispatch LIST_FILES. LIST_FILES shows the cached list at once
 * and starts a remote listing on the fast network pool when the entry is missing or expired. Cache
 * manager callbacks arrive in onEventReceived, come back into onEvent as rerouted data events, and
 * patch records in the shown list. The listing cache is read from a private file when the
 * controller is built and written back in cleanup.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.content.Context;
import android.os.Bundle;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.MultiThreadPool;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.model.remoteops.ListRemoteDirectory;
import com.rallerex.dumptruck.app.model.remoteops.SearchRemoteDirectory;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.fragments.UploadsFragment;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.PLruCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

@MessageReceiverFilter(FilterValue.BROWSE_CONTROLLER)
public class BrowseController extends ItemsController {

    /**
     * Keys are either a folder path as built by getCurrentPath (for example "/docs/2020") or a
     * search pattern. An expired entry is still shown, but it triggers a refresh.
     */
    private PLruCache<String, List<CacheRecord>> dirListCache = new PLruCache<>();
    /**
     * Holds folder names from the root down, with no slashes, and the current folder on top. An
     * empty stack means the root, whose path is the empty string.
     */
    private Stack<String> pathStack = new Stack<>();
    /**
     * Set at most once per message when a favorite record fails for lack of storage space.
     * buildUiData sends it with the next UI update and then clears it, so it is shown only once.
     */
    private String toastMessage;

    public BrowseController() {
        oldController.addEventListener(this);
        try {
            // A missing or unreadable cache file (IOException or ClassNotFoundException) is
            // ignored, so the controller then starts with an empty cache.
            dirListCache.deserialize(DTApplication.getInstance().openFileInput(DIR_LIST_CACHE_FILE));
        } catch (IOException | ClassNotFoundException e) { /*nothing*/ }
    }

    private static final String DIR_LIST_CACHE_FILE = "dir.list.cache";

    /**
     * Writes the whole cache to the private file and replaces its earlier contents. A write
     * failure is dropped, which only means that the listings are fetched from the network again
     * later.
     */
    private void saveDirListCache() {
        try {
            dirListCache.serialize(DTApplication.getInstance().openFileOutput(DIR_LIST_CACHE_FILE,
                    Context.MODE_PRIVATE));
        } catch (IOException e) { /*nothing*/ }
    }

    @Override
    public boolean onEvent(Event<?> anyEvent) {
        boolean handled;
        // This unchecked cast fits only the cases whose data is a Bundle. The two rerouted cache
        // manager cases cast anyEvent again to their own data types.
        Event<Bundle> event = (Event<Bundle>) anyEvent;
        switch (anyEvent.getType()) {
            case LIST_FILES: {
                handled = true;
                // A search pattern takes the place of the path as the listing key
                String currentListingId = currentSearchPattern;
                // With no search active, the key is the path: a stack of [docs, 2020] gives
                // "/docs/2020".
                if (currentListingId == null) currentListingId = getCurrentPath();
                currentItems = dirListCache.get(currentListingId);
                // firstLoad is true when nothing is cached for the key or when no user URL is set,
                // and it is passed on to the UI.
                boolean firstLoad = currentItems == null || GlobalVariables.USER_URL.equals("");
                // The cached list stays on screen while the fetch runs. Results that come back as
                // FILES_LIST_RECEIVED are stored under this same path or pattern key.
                if (currentItems == null || dirListCache.isItemExpired(currentListingId)) {
                    Runnable listingOperation;
                    if (currentSearchPattern != null) {
                        listingOperation = new SearchRemoteDirectory(currentListingId);
                    } else {
                        listingOperation = new ListRemoteDirectory(currentListingId);
                    }
                    MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION).execute(listingOperation);
                }
                // This runs even while a fetch is pending. With nothing cached,
                // getCurrentItemsSerialized sends an empty list.
                injectUiData(firstLoad);
                break;
            }
            case FOLDER_SELECTED:
                handled = true;
                currentSearchPattern = null;
                selectedPath = event.getData().getString("param.browse.new.path");
                selectedFile = null;
                selectedRecord = null;
                pathStack.clear();
                // Rebuilds the stack from the path text. "/docs/2020" splits into "", "docs" and
                // "2020", and the empty pieces are skipped, so a leading or doubled slash never
                // pushes an empty name.
                String[] splited = selectedPath.split("/");
                for (String path : splited) {
                    if (!path.equals("")) pathStack.push(path);
                }
                injectMainViewData();
                DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                break;
            case FOLDER_NAVIGATE_HOME:
                handled = true;
                currentSearchPattern = null;
                pathStack.clear();
                selectedPath = "";
                selectedFile = null;
                selectedRecord = null;
                DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                injectMainViewData();
                break;
            // Back leaves a search first, then goes up one folder, and at the root asks the main
            // screen to exit. Example: searching inside /a/b, the first back relists /a/b, the
            // second lists /a, the third lists the root, and the fourth exits.
            case BROWSE_BACK:
                handled = true;
                selectedFile = null;
                selectedRecord = null;
                if (currentSearchPattern != null) {
                    currentSearchPattern = null;
                    DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                } else if (pathStack.size() > 0) {
                    pathStack.pop();
                    DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                } else {
                    DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.MAIN, EventType.APP_EXIT, null);
                }
                injectMainViewData();
                break;
            case INVALIDATE_BROWSING_CACHE: {
                handled = true;
                String invalidatedPath = event.getData().getString("param.browse.new.path");
                // When sent by CacheController, invalidatedPath is the parent folder of a resource
                // that was created, renamed or deleted.
                dirListCache.remove(invalidatedPath);
                // This is a substring test, so an ancestor also triggers a relist: invalidating
                // "/a" while in "/a/b" relists, and so does the root path "", which every string
                // contains.
                if (getCurrentPath().contains(invalidatedPath)) {
                    DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                }
                // A change that is not in the current folder clears the selection and refreshes
                // the main view.
                if (invalidatedPath != null && !invalidatedPath.equals(getCurrentPath())) {
                    selectedFile = null;
                    selectedRecord = null;
                    injectMainViewData();
                }
                break;
            }
            case CLEAR_BROWSING_CACHE:
                handled = true;
                dirListCache.clear();
                selectedFile = null;
                selectedRecord = null;
                pathStack.clear();
                selectedPath = "";
                currentSearchPattern = null;
                // The list is emptied in place. No listing follows: without a user it would be
                // retried at once, over and over, until the next login.
                if (currentItems != null) currentItems.clear();
                // Favorites are invalidated along with the browsing state.
                DTMessageManager.dispatchDataEvent(EventType.FAVORITES_INVALIDATE);
                injectMainViewData();
                break;
            case CREATE_FOLDER:
                handled = true;
                // The folder name is appended to the current path: at the root this gives "/new",
                // and inside "/a" it gives "/a/new". CacheController then starts the remote
                // create.
                String currentPath = getCurrentPath();
                String folderToCreate = event.getData().getString("param.remote.operation.path");
                Bundle data = new Bundle();
                data.putString("param.remote.operation.path", currentPath + "/" + folderToCreate);
                DTMessageManager.dispatchDataEvent(EventType.CREATE_DIRECTORY, data);
                break;
            case UPLOAD_FOLDER_CHOOSE:
                handled = true;
                // When the flag is set, the listed upload ids start uploading into the current
                // folder. Either way, the upload folder chooser is told the current folder and the
                // flag.
                boolean upload_file = event.getData().getBoolean("param.uploads.start", false);
                if (upload_file) {
                    ArrayList<String> uploadIds = event.getData().getStringArrayList("param.upload.file.list");
                    UploadsFragment.startUploadFileList(uploadIds, getCurrentPath());
                }
                Bundle uploadData = new Bundle();
                uploadData.putString("param.browse.new.path", getCurrentPath());
                uploadData.putBoolean("param.uploads.start", upload_file);
                DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.CHOOSE_UPLOAD_FOLDER, EventType.UPLOAD_FOLDER_CHOOSE, uploadData);
                break;
            case FILES_LIST_RECEIVED:
                handled = true;
                List<CacheRecord> oldItems = currentItems;
                // Items arrive as a serialized byte array. They are cached under their key even
                // when they are no longer shown, so a later visit to that folder or search finds
                // them cached.
                List<CacheRecord> newItems = (List<CacheRecord>) Helper.deserializeFromByteArray(event.getData().getByteArray("param.browse.current.items"));
                String path = event.getData().getString("param.browse.new.path");
                String searchPattern = event.getData().getString("param.browse.search.pattern");
                if (searchPattern != null) {
                    dirListCache.store(searchPattern, newItems);
                } else {
                    dirListCache.store(path, newItems);
                }
                // A result is shown only if it matches the active search (or, with none active,
                // carries no search) and either carries no path or matches the current folder.
                if (Objects.equals(currentSearchPattern, searchPattern)) {
                    // Example: the user moves from /a to /b before the listing for /a returns. The
                    // /a list is cached, but the screen keeps showing /b.
                    if (path == null || path.equals(getCurrentPath())) {
                        currentItems = newItems;
                        injectUiData(false);
                    }
                }
                break;
            case FILES_LIST_EXCEPTION:
                handled = true;
                // The exception text picks the reaction. An authorization failure sends a login
                // error to the main screen. One specific host-resolution message or "User not
                // logged" repeats the listing request. Any other text is shown in the browse view,
                // and a null or empty text becomes the generic unknown-error string.
                String exception = event.getData().getString("param.browse.exception");
                if (exception != null && exception.equals("Authorization Required")) {
                    Bundle loginError = new Bundle();
                    loginError.putString("param.login.error.message", "Authorization Required");
                    DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.MAIN, EventType.LOGIN_ERROR, loginError);
                } else if (exception != null && (exception.equals("Unable to resolve host \"dav.filestore.example\": No address associated with hostname") || exception.equals("User not logged"))) {
                    DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                } else {
                    if (exception == null || exception.equals("")) exception = DTApplication.getInstance().getString(R.string.unknown_error);
                    injectFileListException(exception);
                }
                break;
            case BROWSE_SEARCH_FILES:
                handled = true;
                // The path stack is kept, so back can leave the search and return to the folder
                // the search was started from.
                currentSearchPattern = event.getData().getString("param.browse.search.pattern");
                DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                break;
            case TEMPLATE_REQUEST:
                // Only when checkTemplateRequest accepts the request does the empty view get the
                // selected file.
                handled = checkTemplateRequest(event, FilterValue.EMPTY_VIEW);
                if (handled) {
                    Bundle uiData = new Bundle();
                    uiData.putString("param.browse.selected.file", selectedFile);
                    DTMessageManager.dispatchTemplateUpdate(FilterValue.EMPTY_VIEW, uiData);
                }
                break;
            case FAVORITE_FILE: {
                handled = true;
                // The cache entry for the current folder is removed first, so the LIST_FILES
                // dispatched below fetches from the network instead of serving the old flags. The
                // relist happens even when the id is not found in the current items, in which case
                // no favorite call is made.
                dirListCache.remove(getCurrentPath());
                String resourceId = event.getData().getString("param.resource.id");
                // Bundle.getBoolean gives false when the key is missing, so a missing flag
                // unfavorites.
                Boolean isFavorite = event.getData().getBoolean("param.is.favorite");
                ArrayList<DtFile> fileList = new ArrayList<>();
                DtFile fileToFavorite = findFileByID(resourceId);
                if (fileToFavorite != null) {
                    fileList.add(fileToFavorite);
                    CacheManager.getInstance().favorite(fileList, isFavorite, 0);
                }
                DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                DTMessageManager.dispatchDataEvent(EventType.FAVORITES_INVALIDATE);
                break;
            }
            case FAVORITE_FILES: {
                handled = true;
                dirListCache.remove(getCurrentPath());
                Boolean isFavorite = event.getData().getBoolean("param.is.favorite");
                // Works like FAVORITE_FILE, but for a serialized list of files, which goes to the
                // cache manager without a lookup.
                ArrayList<DtFile> list = (ArrayList<DtFile>) Helper.deserializeFromByteArray(event.getData().getByteArray("param.favorite.records"));
                CacheManager.getInstance().favorite(list, isFavorite, 0);
                DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                DTMessageManager.dispatchDataEvent(EventType.FAVORITES_INVALIDATE);
                break;
            }
            case FILE_DELETED: {
                handled = true;
                String currentTag = event.getData().getString("param.current.detail.fragment");
                // The detail fragment that is currently shown decides which screen drops the
                // deleted item: the image viewer removes its current image, and otherwise the
                // download progress view removes its record.
                if (currentTag.equals(MainActivity.FragmentTag.FRAGMENT_TAG_IMAGE_VIEWER.getName())) {
                    DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.IMAGE_VIEWER, EventType.DELETE_CURRENT_IMAGE, null);
                } else {
                    DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.DOWNLOAD_PROGRESS, EventType.DELETE_CURRENT_RECORD, null);
                }
                break;
            }
            case CM_CONTENT_NEEDED_REROUTED: {
                // Only rerouted events stamped with this controller's callerId are taken. Any
                // others return unhandled.
                if (event.getCallerId() != callerId) {
                    handled = false;
                    break;
                }
                handled = true;
                Event<ContentNeededEventData> cnEvent = (Event<ContentNeededEventData>) anyEvent;
                int opId = cnEvent.getData().getOpId();
                // Receiving the content-needed event for the active operation enables the UI
                // refresh in the records-change case below.
                if (opId == activeCnOpId) {
                    isActiveCnEventReceived = true;
                }
                break;
            }
            case CM_RECORDS_CHANGE_REROUTED: {
                if (event.getCallerId() != callerId) {
                    handled = false;
                    break;
                }
                handled = true;
                Event<List<CacheRecordChange>> crcEvent = (Event<List<CacheRecordChange>>) anyEvent;
                List<CacheRecordChange> crcList = crcEvent.getData();
                boolean isUpdateNeeded = false;
                for (CacheRecordChange crc : crcList) {
                    CacheRecord changedRecord = crc.getResourceData();
                    FileInfo changedFileInfo = changedRecord.getFileInfo();
                    // Changes are matched to shown records by resource id, and changes for records
                    // not in the current list are ignored. A DELETE leaves the record in the list
                    // with an empty FileInfo, an UPDATE merges the change through NodeUtils, and a
                    // CREATE replaces the FileInfo.
                    CacheRecord record = findRecordByID(changedRecord.getDtFile().getResourceID());
                    if (record != null) {
                        switch (crc.getType()) {
                            case DELETE:
                                record.setFileInfo(new FileInfo());
                                break;
                            case UPDATE:
                                NodeUtils.updateCacheRecord(record, crc);
                                if (record.getFileInfo().isFavorite()
                                        && toastMessage == null
                                        && record.getFileInfo().getDownloadStatus() == FileInfo.DownloadStatus.ERROR_STORAGE_SPACE) {
                                    toastMessage = DTApplication.getInstance().getString(R.string.not_enough_storage_space);
                                }
                                break;
                            case CREATE:
                                record.setFileInfo(changedFileInfo);
                                break;
                        }
                        isUpdateNeeded = true;
                    }
                }
                // The UI is redrawn only if a shown record changed and the content-needed event
                // for the active operation has already arrived.
                if (isUpdateNeeded && isActiveCnEventReceived) {
                    injectUiData(false);
                }
                break;
            }
            case THUMBNAILS_RECORDS_LIST_REQUEST: {
                handled = true;
                int tabId = event.getData().getInt("param.main.screen.tab.index");
                // Requests for any tab other than the dumptruck tab return unhandled.
                if (tabId == MainActivity.TAB_INDEX_DUMPTRUCK) {
                    sendThumbnailsRecordsListResponse(event.getCallerId());
                } else {
                    handled = false;
                }
                break;
            }
            case REQUEST_IMAGE_LIST: {
                String tag = event.getData().getString("param.event.tag.filter");
                // Only an image list request tagged with the BROWSE filter value is answered here.
                if (tag != null && FilterValue.valueOf(tag) == FilterValue.BROWSE) {
                    handled = true;
                    sendImageRecordsToPreviewController();
                } else {
                    handled = false;
                }
                break;
            }
            case RESOURCE_NAME_USED: {
                handled = true;
                Bundle uiData = new Bundle();
                uiData.putBoolean("param.remote.resorce.is.folder", event.getData().getBoolean("param.remote.resorce.is.folder"));
                DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.MAIN, EventType.RESOURCE_NAME_USED, uiData);
                break;
            }
            default:
                // All other event types fall through to ItemsController.
                handled = super.onEvent(anyEvent);
                break;
        }
        return handled;
    }

    /**
     * The error travels on the same BROWSE template channel as the list data. buildUiData writes
     * null under the same key, so the next list update clears the error.
     */
    private void injectFileListException(String exception) {
        Bundle data = new Bundle();
        data.putString("param.browse.exception", exception);
        DTMessageManager.dispatchTemplateUpdate(FilterValue.BROWSE, data);
    }

    /**
     * Returns true when both lists are null, or when they have equal size and no pair at the same
     * index reports fileChanged. Because it compares by position, the same records in a different
     * order count as different.
     */
    private boolean itemsListSame(List<CacheRecord> oldItems, List<CacheRecord> newItems) {
        if (oldItems == null && newItems == null) return true;
        if (oldItems == null || newItems == null) return false;
        if (oldItems.size() == newItems.size()) {
            for (int i = 0, count = oldItems.size(); i < count; i++) {
                if (oldItems.get(i).fileChanged(newItems.get(i))) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a snapshot of the browse state for the UI. The selected folder is the top of the
     * stack, and update.ready is always false here. Any pending toastMessage is used up by this
     * call.
     */
    private Bundle buildUiData(boolean isFirstLoad) {
        Bundle uiData = new Bundle();
        uiData.putByteArray("param.browse.current.items", getCurrentItemsSerialized());
        uiData.putString("param.browse.parent.folder", getParentFolderName());
        String selectedFolderName = null;
        if (pathStack != null && !pathStack.isEmpty()) selectedFolderName = pathStack.peek();
        uiData.putString("param.browse.search.pattern", currentSearchPattern);
        uiData.putString("param.browse.selected.folder", selectedFolderName);
        uiData.putString("param.browse.current.folder.path", getCurrentPath());
        uiData.putString("param.browse.selected.file", selectedFile);
        uiData.putBoolean("param.browse.first.load", isFirstLoad);
        uiData.putBoolean("param.browse.update.ready", false);
        uiData.putBoolean("param.is.thumbnails.available", Helper.isImageRecordsExist(currentItems));
        uiData.putString("param.browse.exception", null);
        if (toastMessage != null) {
            uiData.putString("param.login.error.message", toastMessage);
            toastMessage = null;
        }
        return uiData;
    }

    @Override
    protected void injectUiData(boolean isFirstLoad) {
        DTMessageManager.dispatchTemplateUpdate(
                FilterValue.BROWSE, buildUiData(isFirstLoad));
    }

    /**
     * Adds the current folder's name (null at the root) to the base main view data.
     */
    @Override
    protected Bundle buildMainViewData() {
        Bundle uiData = super.buildMainViewData();
        String selectedFolderName = null;
        if (pathStack != null && !pathStack.isEmpty()) selectedFolderName = pathStack.peek();
        uiData.putString("param.browse.selected.folder", selectedFolderName);
        return uiData;
    }

    /**
     * The parent name comes from the stack: [a, b, c] gives "b", [a] gives the app name because
     * the root is labeled with it, and an empty stack gives null.
     */
    private String getParentFolderName() {
        return (pathStack.size() > 1) ?
                pathStack.elementAt(pathStack.size() - 2) :
                (pathStack.size() == 1) ?
                        DTApplication.getInstance().getString(R.string.app_name) : null;
    }

    /**
     * As a side effect, a null currentItems is replaced with an empty list, so code running after
     * this call sees a non-null list.
     */
    private byte[] getCurrentItemsSerialized() {
        if (currentItems == null) {
            currentItems = new ArrayList<>();
        }
        return Helper.serializeToByteArray(currentItems);
    }

    public String getCurrentPath() {
        // Stack.toArray returns the items from bottom to top, so [a, b] becomes "/a/b", and an
        // empty stack gives "".
        String[] array = pathStack.toArray(new String[pathStack.size()]);
        StringBuilder sb = new StringBuilder();
        for (String item : array) {
            sb.append("/").append(item);
        }
        return sb.toString();
    }

    /**
     * Cache manager callbacks are republished on the DATA_EVENT channel as rerouted events stamped
     * with this callerId, and onEvent handles them there. Content-needed events are forwarded only
     * when they carry this controller's callerId, while records-change events are always
     * forwarded.
     */
    @Override
    public void onEventReceived(Event event) {
        switch (event.getType()) {
            case TYPE_CM_CONTENT_NEEDED:
                if (event.getCallerId() == callerId) {
                    Event reroutedEvent = new Event<>(EventType.CM_CONTENT_NEEDED_REROUTED, event);
                    reroutedEvent.setCallerId(callerId);
                    DTApplication.getMessageManager().publishMessage(MessageChannel.DATA_EVENT.ordinal(), reroutedEvent);
                }
                break;
            case TYPE_CM_RECORDS_CHANGE: {
                Event reroutedEvent = new Event<>(EventType.CM_RECORDS_CHANGE_REROUTED, event);
                reroutedEvent.setCallerId(callerId);
                DTApplication.getMessageManager().publishMessage(MessageChannel.DATA_EVENT.ordinal(), reroutedEvent);
                break;
            }
        }
    }

    @Override
    public void cleanup() {
        // The listing cache is saved before the base cleanup runs.
        saveDirListCache();
        super.cleanup();
    }
}
