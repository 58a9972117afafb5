/*
 * A change entry whose properties are CacheRecordProperty values and whose resource data is
 * returned typed as a CacheRecord.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.model.cache.CacheRecord;

public class CacheRecordChange extends DtResourceChange<CacheRecordProperty> {
    public CacheRecordChange(Type type, String resPath) {
        super(type, resPath);
    }

    public CacheRecordChange(Type type, String resPath, Object resData) {
        super(type, resPath, resData);
    }

    @Override
    public CacheRecord getResourceData() {
        // Throws ClassCastException if the constructor received data that is not a CacheRecord;
        // null data returns null.
        return (CacheRecord) super.getResourceData();
    }
}
