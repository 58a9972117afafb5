/*
 * Holds the favorites list and keeps it in a user-chosen order that is saved to a private app
 * file. LIST_FAVORITE_FILES starts a background ListFavorites task when no items are held. Its
 * result comes back as FAVORITE_FILES_LIST_RECEIVED, which loads the saved order, sorts the list
 * and pushes it to the favorites template. Reorder events save a new order map to the same file
 * and re-sort; FAVORITES_INVALIDATE drops the list and requests a fresh one. Events not handled
 * here fall through to ItemsController.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.content.Context;
import android.os.Bundle;

import com.rallerex.dumptruck.app.core.MultiThreadPool;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.model.cache.CacheRecordOrderComparator;
import com.rallerex.dumptruck.app.model.localops.ListFavorites;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@MessageReceiverFilter(FilterValue.FAVORITES_CONTROLLER)
public class FavoritesController extends ItemsController {

    /**
     * Bundle key for the reorder flag; the FAVORITE_LIST_TRIGGER_REORDER case reads the same
     * string as a literal.
     */
    public static final String FAVORITE_LIST_REORDER = "favorite_list_reorder";
    public static final String FAVORITE_LIST_SELECT = "favorite_list_select";

    /**
     * Last reorder state received, forwarded unchanged to the favorites UI.
     */
    private boolean isReorderActive;
    /**
     * Order map read from disk; null when the file is missing or cannot be read.
     */
    private HashMap<String, Integer> favoritesOrder;

    @Override
    public boolean onEvent(Event<?> genericEvent) {
        boolean result = false;
        Event<Bundle> event = (Event<Bundle>) genericEvent;
        switch (event.getType()) {
            case LIST_FAVORITE_FILES:
                // The fetch is skipped while items are held, so repeated requests reuse the list
                // until FAVORITES_INVALIDATE clears it.
                if (currentItems == null || currentItems.size() == 0) {
                    MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION).execute(new ListFavorites());
                }
                result = true;
                break;
            case FAVORITE_FILES_LIST_RECEIVED:
                this.currentItems = (List<CacheRecord>) Helper.deserializeFromByteArray(event.getData().getByteArray("param.favorites.current.items"));
                // The saved order is re-read for every received list; a failed read gives null,
                // which is handed to the comparator as is.
                favoritesOrder = deserializeFavoritesOrder("favoritesOrderList.dat");
                // Sorted in place before injection, so the template never sees the unordered list.
                Collections.sort(currentItems, new CacheRecordOrderComparator(favoritesOrder));
                injectUiData(false);
                result = true;
                break;
            case FAVORITE_LIST_TRIGGER_REORDER:
                isReorderActive = event.getData().getBoolean("favorite_list_reorder");

                toggleListReorder();
                result = true;
                break;
            case FAVORITE_LIST_UPDATE_ITEMS_ORDER:
                Bundle data = event.getData();
                updateListItemsOrder(data);
                result = true;
                break;
            case TEMPLATE_REQUEST:
                if (checkTemplateRequest(event, FilterValue.FAVORITES)) {
                    injectUiData(false);
                    result = true;
                }
                break;
            case FAVORITES_INVALIDATE:
                // Clearing first makes the LIST_FAVORITE_FILES dispatched next pass the empty
                // check and start a new fetch.
                currentItems = null;
                DTMessageManager.dispatchDataEvent(EventType.LIST_FAVORITE_FILES);
                result = true;
                break;
            case THUMBNAILS_RECORDS_LIST_REQUEST:
                int tabIndex = event.getData().getInt("param.main.screen.tab.index");
                // Answers only for the favorites tab; other tabs leave result false for other
                // controllers.
                if (tabIndex == MainActivity.TAB_INDEX_FAVORITES) {
                    sendThumbnailsRecordsListResponse(event.getCallerId());
                    result = true;
                }
                break;
            case REQUEST_IMAGE_LIST:
                String tag = event.getData().getString("param.event.tag.filter", null);
                // A missing tag or another source leaves the request unhandled here.
                if (tag != null && FilterValue.valueOf(tag) == FilterValue.FAVORITES) {
                    sendImageRecordsToPreviewController();
                    result = true;
                }
                break;
            default:
                // Event types not listed above are handled by ItemsController.
                result = super.onEvent(event);
                break;
        }
        return result;
    }

    @Override
    protected void injectUiData(boolean toAppend) {
        Bundle bundle = new Bundle();

        // The full list is sent on every call; toAppend is not read.
        bundle.putByteArray("param.favorites.current.items", getCurrentItemsSerialized());
        // Tells the template whether any image records are present, which governs thumbnail
        // display.
        bundle.putBoolean("param.is.thumbnails.available", Helper.isImageRecordsExist(currentItems));

        DTMessageManager.dispatchTemplateUpdate(FilterValue.FAVORITES, bundle);
    }

    @Override
    public void onEventReceived(Event event) {
    }

    private void toggleListReorder() {
        Bundle data = new Bundle();
        data.putBoolean(FAVORITE_LIST_REORDER, isReorderActive);
        // Sent as a navigation event filtered to FAVORITES so the reorder state reaches the
        // favorites screen.
        DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.FAVORITES, EventType.FAVORITE_LIST_TRIGGER_UI_REORDER, data);
    }

    private byte[] getCurrentItemsSerialized() {
        // A null list is replaced by an empty one held in the field, so serialization and later
        // sorts get a list.
        if (currentItems == null) {
            currentItems = new ArrayList<CacheRecord>();
        }
        return Helper.serializeToByteArray(currentItems);
    }

    private void updateListItemsOrder(Bundle data) {
        HashMap<String, Integer> updatedFavoritesOrder = (HashMap<String, Integer>) data.getSerializable("param.favorites.current.items.order");
        // The new order is saved before sorting, so it also applies when the next list arrives
        // from ListFavorites.
        serializeFavoritesOrder(updatedFavoritesOrder, "favoritesOrderList.dat");
        Collections.sort(currentItems, new CacheRecordOrderComparator(updatedFavoritesOrder));
        injectUiData(false);
    }

    private void serializeFavoritesOrder(HashMap<String, Integer> updatedFavoritesOrder, String fileName) {
        // The old file is deleted first, so if the write then fails no previous order remains and
        // the next read returns null.
        mAppContext.deleteFile(fileName);
        try (FileOutputStream fStream = mAppContext.openFileOutput(fileName,
                Context.MODE_PRIVATE);
             ObjectOutputStream oStream = new ObjectOutputStream(fStream)) {
            oStream.writeObject(updatedFavoritesOrder);
            oStream.flush();
        } catch (Exception e) {
            DTLog.e("", "a problem with reading the favorite items order occured");
        }
    }

    /**
     * Returns null on any failure, including the first run, when no order file has been written
     * yet.
     */
    public HashMap<String, Integer> deserializeFavoritesOrder(String fileName) {
        HashMap<String, Integer> favoritesOrder = null;
        try (FileInputStream fileInput = mAppContext.openFileInput(fileName);
             ObjectInputStream in = new ObjectInputStream(fileInput)) {
            favoritesOrder = (HashMap<String, Integer>) in.readObject();
        } catch (Exception e) {
            DTLog.e("", "a problem with reading the favorite items order occured");
        }
        return favoritesOrder;
    }
}
