/*
 * Directory listing result: the parent folder path is passed to PathBasedResultData, while this
 * class keeps the folder object and the cache records of its entries.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import java.util.List;

public class DirListEventData extends PathBasedResultData {
    /**
     * Null until setFileRecords is called, since the constructor takes only the path and the
     * parent folder.
     */
    private List<CacheRecord> fileRecords;
    private DtFile parentFolder;

    public DirListEventData(String parentFolderPath, DtFile parentFolder) {
        super(parentFolderPath);
        
        this.parentFolder = parentFolder;
    }

    public DtFile getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(DtFile parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setFileRecords(List<CacheRecord> fileRecords) {
        this.fileRecords = fileRecords;
    }

    public List<CacheRecord> getFileRecords() {
        return fileRecords;
    }
}
