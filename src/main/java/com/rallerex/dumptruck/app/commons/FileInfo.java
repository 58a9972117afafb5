/*
 * Local cache state of one file: favorite flag, download status and progress, cache file path and
 * its timestamps. clone makes a field-by-field copy, and updateFrom copies every field from
 * another instance in place, so an existing object can take on new state without being replaced.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.util.DTLog;

import java.io.Serializable;

public class FileInfo implements Cloneable, Serializable {
    public enum DownloadStatus {
        NONE, PENDING, IN_PROGRESS, COMPLETE, CANCELLED, PAUSED, ERROR_STOPPED_BY_REMOTE, ERROR_NETWORK, ERROR_SERVER, ERROR_AUTH, ERROR_CONFLICT, ERROR_NOT_FOUND, ERROR_STORAGE_SPACE, ERROR_CACHE_SIZE_TOO_SMALL, ERROR_WRITE_FAILURE
    }

    private boolean isFavorite;
    /**
     * New instances start as NONE.
     */
    private DownloadStatus downloadStatus = DownloadStatus.NONE;
    private long downloadedSize;
    /**
     * Starts as the empty string, so a path that was never set reads as "" rather than null.
     */
    private String cacheFilePath = "";
    private long cachedFileLastModif;
    private long lastAccessTime;

    public FileInfo() {
    }

    //return true if something was changed, false otherwise
    public boolean setFavorite(boolean isFavorite) {
        // The boolean return lets callers tell whether anything changed. For example,
        // setFavorite(true) on an object that is already a favorite leaves it as is and returns
        // false.
        if (this.isFavorite != isFavorite) {
            this.isFavorite = isFavorite;
            return true;
        }
        return false;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.cacheFilePath = cacheFilePath;
    }

    public String getCacheFilePath() {
        return cacheFilePath;
    }

    @Override
    public FileInfo clone() {
        FileInfo clone = null;
        try {
            clone = (FileInfo) super.clone();
        }
        catch(CloneNotSupportedException e) {
            // If cloning fails, the error is logged and null is returned.
            DTLog.e("", "", e);
        }
        return clone;
    }

    public void updateFrom(FileInfo other) {
        // Reads the other instance's private fields directly; a null argument throws
        // NullPointerException on this first access, before any field is changed.
        isFavorite = other.isFavorite;
        downloadStatus = other.downloadStatus;
        downloadedSize = other.downloadedSize;
        cacheFilePath = other.cacheFilePath;
        cachedFileLastModif = other.cachedFileLastModif;
        lastAccessTime = other.lastAccessTime;
    }

    public void setCachedFileLastModif(long time) {
        cachedFileLastModif = time;
    }

    public long getCachedFileLastModif() {
        return cachedFileLastModif;
    }

    public void setLastAccessTime(long time) {
        lastAccessTime = time;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    @Override
    public String toString() {
        return "cacheFilePath=" + cacheFilePath + ", lastAccessTime=" + lastAccessTime + ", downloadedSize=" + downloadedSize + ", downloadStatus=" + downloadStatus.name() + ", isFavorite=" + isFavorite;
    }
}
