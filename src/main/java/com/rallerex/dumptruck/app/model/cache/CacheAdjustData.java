package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the record changes and the two unreserved amounts. The values are only stored here,
 * never computed.
 */
public class CacheAdjustData {
	/**
	 * Starts as an empty list, so the getter returns null only if null was passed to
	 * setRecordChanges.
	 */
	private List<CacheRecordChange> mRecordChanges = new ArrayList<>();
	private long mUnreservedFreeStorage;
	private long mUnreservedFreeBudget;

	/**
	 * @param recordChanges the recordChanges to set
	 */
	public void setRecordChanges(List<CacheRecordChange> recordChanges) {
		// The caller's list is kept as the same reference, so later edits to it show through this
		// object.
		mRecordChanges = recordChanges;
	}
	/**
	 * @return the recordChanges
	 */
	public List<CacheRecordChange> getRecordChanges() {
		return mRecordChanges;
	}
	/**
	 * @return the mUnreservedFreeStorage
	 */
	public long getUnreservedFreeStorage() {
		return mUnreservedFreeStorage;
	}
	/**
	 * @param mUnreservedFreeStorage the mUnreservedFreeStorage to set
	 */
	public void setUnreservedFreeStorage(long mUnreservedFreeStorage) {
		this.mUnreservedFreeStorage = mUnreservedFreeStorage;
	}
	/**
	 * @param unreservedBudget the mUnreservedFreeBudget to set
	 */
	public void setUnreservedFreeBudget(long unreservedBudget) {
		this.mUnreservedFreeBudget = unreservedBudget;
	}
	/**
	 * @return the unreservedFreeBudget
	 */
	public long getUnreservedFreeBudget() {
		return mUnreservedFreeBudget;
	}
}
