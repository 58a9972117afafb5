package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.DtFile;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Compare caches records so the most important one is first in the list.
 */
public class CacheRecordOrderComparator implements Comparator<CacheRecord> {
	private HashMap<String, Integer> favoritesOrder;

	public CacheRecordOrderComparator(HashMap<String, Integer> favoritesOrder) {
		super();
		this.favoritesOrder = favoritesOrder;
		// A null map is treated as empty, so every record then counts as unordered.
		if (this.favoritesOrder == null) {
			this.favoritesOrder = new HashMap<>();
		}
	}

	@Override
	public int compare(CacheRecord cacheRecord, CacheRecord cacheRecord2) {
		// Null records, then records without a DtFile, then records whose etag has no entry sort
		// after the others; two of the same kind are equal.
		if (cacheRecord == null) {
			return cacheRecord2 == null ? 0 : 1;
		}

		if (cacheRecord2 == null) {
			return -1;
		}

        DtFile dtFile1 = cacheRecord.getDtFile();
        DtFile dtFile2 = cacheRecord2.getDtFile();

        if (dtFile1 == null) {
            return dtFile2 == null ? 0 : 1;
        }

        if (dtFile2 == null) {
            return -1;
        }

		// Order is looked up by etag. Lower values come first, so 2 sorts before 5.
		Integer order1 = favoritesOrder.get(dtFile1.getEtag());
		Integer order2 = favoritesOrder.get(dtFile2.getEtag());

		if (order1 == null) {
			return order2 == null ? 0 : 1;
		}

		if (order2 == null) {
			return -1;
		}

		return order1 - order2;
	}

}
