/*
 * Holds what a favorite operation produces: the event carrying the requested files and its status,
 * and the cache record changes. The change list stays null when no record was updated or added.
 */
package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.core.event.Event;

import java.util.List;

public class FavoriteOperationResultData {
	private List<CacheRecordChange> cacheRecordChanges;
	private Event<List<DtFile>> favoriteEvent;
	public void setCacheRecordChanges(List<CacheRecordChange> cacheRecordChanges) {
		this.cacheRecordChanges = cacheRecordChanges;
	}
	public List<CacheRecordChange> getCacheRecordChanges() {
		return cacheRecordChanges;
	}
	public void setFavoriteEvent(Event<List<DtFile>> favoriteEvent) {
		this.favoriteEvent = favoriteEvent;
	}
	public Event<List<DtFile>> getFavoriteEvent() {
		return favoriteEvent;
	}
}
