package com.rallerex.dumptruck.app.model.cache;

import java.util.Comparator;

/**
 * Compare 2 cached file components
 * A file which is bigger than the cache size will be the lowest priority
 * 
 * If both records are bigger than the cache size, or both are smaller than the cache size, 
 * then they're compared normally by time of last accessed (LRU).
 *
 */
public class AdjustCacheCacheRecordsComparator implements Comparator<CacheRecord> {

	private long maxCacheSize;

	public AdjustCacheCacheRecordsComparator(long maxCacheSize) {
		super();
		this.maxCacheSize = maxCacheSize;
	}

	@Override
	public int compare(CacheRecord object1, CacheRecord object2) {
		
		final long object1Length = object1.getDtFile().getContentLength();
		final long object2Length = object2.getDtFile().getContentLength();
		
		// A record longer than maxCacheSize sorts before every record that fits. Records on the
		// same side of the limit sort by last access time, oldest first. Example with limit 100:
		// lengths 150 and 50 put the 150-byte record first, whatever their access times.
		if (object1Length > maxCacheSize) {    		// object1 is very large, it will be the lowest priority
			if (object2Length > maxCacheSize) { 	// object2 is also very large 
											   		// both are about the same, so let's go with LRU priority
				return priorityCompare(object1, object2);
			}
			return -1;								// object1 is much lowest priority, go with object2
		}
		
		if (object2Length > maxCacheSize) {  		// object2 is very large, it will be the lowest priority
											   		// object1 is about the same size or smaller, so it will be the higher priority
			return 1;
		} 
		
		return priorityCompare(object1, object2);  	// both are about the same, so let's go with LRU priority
	}

	private int priorityCompare(CacheRecord object1, CacheRecord object2) {
		// The times are compared explicitly rather than subtracted, so a large gap between two
		// long values cannot overflow an int result.
		if (object1.getFileInfo().getLastAccessTime() < object2.getFileInfo().getLastAccessTime()) {
			return -1;
		} else if (object1.getFileInfo().getLastAccessTime() > object2.getFileInfo().getLastAccessTime()) {
			return 1;
		} else {
			return 0;
		}
	}

}
