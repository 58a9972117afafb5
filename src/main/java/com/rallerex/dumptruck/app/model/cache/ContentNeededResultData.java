/*
 * Carries the outcome of one content-needed pass: the cache record changes, the event listing
 * outdated files, and the single access time stamped on every record that pass touches.
 */
package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.core.event.Event;

import java.util.List;

public class ContentNeededResultData {
	private List<CacheRecordChange> mRecordChanges;
	private Event<ContentNeededEventData> mContentEvent;
	private long mLastAccessedTime = System.currentTimeMillis();
	
	/**
	 * With isSamePriority the time is CacheManager's last-accessed time rather than now, so the
	 * touched records are not ranked newer than that time.
	 */
	public ContentNeededResultData(boolean isSamePriority) {
		if (isSamePriority) {
			mLastAccessedTime = CacheManager.getInstance().getLastAccessedTime();
		} else {
			mLastAccessedTime = System.currentTimeMillis();
		}
	}

	public void setRecordChanges(List<CacheRecordChange> recordChanges) {
		mRecordChanges = recordChanges;
	}
	public List<CacheRecordChange> getRecordChanges() {
		return mRecordChanges;
	}
	
	public void setContentEvent(Event<ContentNeededEventData> contentEvent) {
		mContentEvent = contentEvent;
	}
	public Event<ContentNeededEventData> getContentEvent() {
		return mContentEvent;
	}

	public long getLastAccessedTime() {
		return mLastAccessedTime;
	}
}
