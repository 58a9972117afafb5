/*
 * Pairs a remote file description (DtFile) with its local cache bookkeeping (FileInfo) so the two
 * travel together as one cache entry. clone deep-copies whichever parts are present, and
 * fileChanged decides whether a stored entry still matches this one.
 */
package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.PublicCloneable;

import java.io.Serializable;

public class CacheRecord implements PublicCloneable, Serializable {
    private DtFile dtFile;
    private FileInfo fileInfo;

    public CacheRecord(DtFile file) {
        dtFile = file;
        fileInfo = new FileInfo();

    }

    public CacheRecord(DtFile mDtFile, FileInfo mFileInfo) {
        dtFile = mDtFile;
        fileInfo = mFileInfo;
    }

    public void setDtFile(DtFile dtFile) {
        this.dtFile = dtFile;
    }

    public DtFile getDtFile() {
        return dtFile;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
	public CacheRecord clone() {
		// If cloning is refused, the error is logged and null is returned, so callers must allow
		// for a null copy.
		CacheRecord newObject = null;
		try {
			newObject = (CacheRecord) super.clone();
			if (this.dtFile != null) {
				newObject.setDtFile(this.dtFile.clone());
			}
			if (this.fileInfo != null) {
				newObject.setFileInfo(this.fileInfo.clone());
			}
		} catch (CloneNotSupportedException e) {
		    DTLog.e("", "", e);
		    newObject = null;
		}
		return newObject;
	}
	
	@Override
	public String toString() {
		// The FileInfo text comes first and the DtFile text is the fallback; with both parts null
		// the result is null.
		String result = null;
        if (fileInfo != null) {
        	result = fileInfo.toString();
		} else if (dtFile != null) {
			result = dtFile.toString();
		}
		return result;
	}

    public boolean fileChanged(CacheRecord existingRecord) {
        // True when there is no existing record, or when the resource IDs or content lengths
        // differ. For example, the same ID with lengths 100 and 120 counts as changed, while a
        // path or etag difference alone does not.
        return existingRecord == null
                || !(existingRecord.getDtFile().getResourceID().equals(getDtFile().getResourceID())
                && existingRecord.getDtFile().getContentLength() == getDtFile().getContentLength());
    }
}
