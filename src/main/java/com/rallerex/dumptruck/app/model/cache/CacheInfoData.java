/*
 * Holds one cache-usage byte count, set once at construction and read back through its getter.
 */
package com.rallerex.dumptruck.app.model.cache;

public class CacheInfoData {
	private long cacheUsedBytes;

	public CacheInfoData(long cacheUsedBytes) {
		super();
		this.cacheUsedBytes = cacheUsedBytes;
	}

	public long getCacheUsedBytes() {
		return cacheUsedBytes;
	}
	
}
