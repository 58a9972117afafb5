/*
 * Collects clones of all favorite cache records while holding the cache lock. It serializes the
 * list into a Bundle and dispatches it as a favorites-list data event.
 */
package com.rallerex.dumptruck.app.model.localops;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class ListFavorites implements Runnable {

	@Override
	public void run() {
		
		List<CacheRecord> currentFavs = new ArrayList<CacheRecord>();
		
		synchronized(CacheManager.getInstance().getLock()) {
            for (CacheRecord cRecord : CacheManager.getInstance().getCacheRecords()) {
                if(cRecord.getFileInfo().isFavorite()) {
                    currentFavs.add(cRecord.clone());
                }
            }

            Bundle data = new Bundle();
            // The list is sent even when it is empty. The dispatch happens inside the lock, so the
            // snapshot is published before any cache change can follow.
            data.putByteArray("param.favorites.current.items", Helper.serializeToByteArray(currentFavs));
            DTMessageManager.dispatchDataEvent(EventType.FAVORITE_FILES_LIST_RECEIVED, data);
        }
		
	}

}
