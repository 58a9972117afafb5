/*
 * Mutable outcome of one download, written by doWork and finalized by sendResult: the status, the
 * bytes written so far and the cache file path.
 */
package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.FileInfo;

public class DownloadOperationResultData {
	/**
	 * Stays IN_PROGRESS until doWork, pause, cancel or sendResult records an outcome.
	 */
	private FileInfo.DownloadStatus dlStatus = FileInfo.DownloadStatus.IN_PROGRESS;
	private long downloadedSize;
	/**
	 * Empty until doWork picks a file; doWork treats an empty path as a signal to derive a new
	 * one.
	 */
	private String cacheFilePath = "";

	public FileInfo.DownloadStatus getDlStatus() {
		return dlStatus;
	}

	public void setDlStatus(FileInfo.DownloadStatus status) {
		this.dlStatus = status;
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

}
