/*
 * Event payload that pairs a search pattern with a list of cache records; the list is null until
 * setFileRecords is called.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import java.util.List;

public class SearchListEventData extends PatternBasedEventData {
    private List<CacheRecord> fileRecords;

    public SearchListEventData(String pattern) {
        super(pattern);
    }

    public void setFileRecords(List<CacheRecord> fileRecords) {
        this.fileRecords = fileRecords;
    }

    public List<CacheRecord> getFileRecords() {
        return fileRecords;
    }
}
