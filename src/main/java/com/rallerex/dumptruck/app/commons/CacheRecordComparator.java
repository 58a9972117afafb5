/*
 * Orders cache records so that folders come before files, then by name using a case-insensitive
 * natural comparator.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import java.util.Comparator;

public class CacheRecordComparator implements Comparator<CacheRecord> {
    public CacheRecordComparator() {
    }

    @Override
    public int compare(CacheRecord object1, CacheRecord object2) {
        // Folder versus file decides first; only when both are folders or both are files does the
        // name comparison set the order.
        if (object1.getDtFile().isFolder() && !object2.getDtFile().isFolder()) {
            return -1;
        } else if (!object1.getDtFile().isFolder() && object2.getDtFile().isFolder()) {
            return 1;
        }

        return Strings.getNaturalComparatorIgnoreCaseAscii().compare(object1.getDtFile().getName(), object2.getDtFile().getName());
    }
}
