/*
 * Reconciles requested files against CacheManager's cache records. A file whose resource ID and
 * path and etag all match is valid; when downloading, its record is re-stamped and marked pending.
 * A file that is unknown in the cache gets a new pending record when downloading. A file that
 * matches by ID or by path but not fully is reported as outdated in the content-needed event. run
 * holds the CacheManager lock around the base run, so the record list cannot change during the
 * scan.
 */
package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.model.OperationResultListener;
import com.rallerex.dumptruck.app.model.ResultBasedOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates pending cache records for the requested files if content should be downloaded,
 * and collects the files whose cached version is outdated
 * @see CacheRecord
 */
public class ContentNeededOperation extends
		ResultBasedOperation<ContentNeededResultData> {
	private boolean isDownloadContent = true;
	private boolean isSamePriority;
	private List<DtFile> dtFiles;

	private ContentNeededOperation(List<DtFile> dtFiles,
			boolean isSamePriority, boolean isDownloadContent, int callerId, OperationResultListener resultListener) {
		super(resultListener);
		type = TYPE_CM_CONTENT_NEEDED;
		this.isSamePriority = isSamePriority;
		this.isDownloadContent = isDownloadContent;
		this.dtFiles = dtFiles;
		this.callerId = callerId;
		result = new Result<>(Result.STATUS_OK);

	}

	/**
	 * Downloading variant; isSamePriority chooses whether the access time reuses the manager's
	 * last-accessed time or the current time.
	 */
	public ContentNeededOperation(List<DtFile> dtFiles, boolean isSamePriority, int callerId, OperationResultListener resultListener) {
		this(dtFiles, isSamePriority, true, callerId, resultListener);
	}
	
	/**
	 * Check-only variant: isDownloadContent is false, so no record is added or updated and only
	 * outdated files are reported.
	 */
	public ContentNeededOperation(List<DtFile> dtFiles, int callerId, OperationResultListener resultListener) {
		this(dtFiles, true, false, callerId, resultListener);
	}
	
	public boolean isDownloadContent() {
		return isDownloadContent;
	}

	@Override
	public void run() {
		synchronized (CacheManager.getInstance().getLock()) {
			super.run();
		}
	}

	@Override
	public void doWork() {

		ContentNeededResultData cnrd = new ContentNeededResultData(isSamePriority);
		result.setData(cnrd);
		Event<ContentNeededEventData> cnEvent = new Event<>(
				EventType.TYPE_CM_CONTENT_NEEDED, callerId);
		
		ContentNeededEventData cnEventData = new ContentNeededEventData(id);
		cnEvent.setData(cnEventData);
		// The lists are attached to the event and the result first and filled afterwards, so the
		// result sees every later addition.
		List<DtFile> outdatedFiles = new ArrayList<>();
		cnEventData.setOutdatedFiles(outdatedFiles);
		cnrd.setContentEvent(cnEvent);
		List<CacheRecordChange> recordChanges = new ArrayList<>();
		cnrd.setRecordChanges(recordChanges);

		List<CacheRecord> records = CacheManager.getInstance().getCacheRecords();

		// iterate over incoming list
		for (DtFile dtFile : dtFiles) {
			boolean fileFoundInDb = false;
			boolean fileIsValid = false;

			for (CacheRecord cacheRecord : records) {
				FileInfo recordFileInfo = cacheRecord.getFileInfo();
				DtFile recordDtFile = cacheRecord.getDtFile();

				// A resource-ID match ends the search. The file counts as valid only if its path
				// and etag also match; otherwise it is reported as outdated.
				if (dtFile.getResourceID().equals(recordDtFile.getResourceID())) {
					fileFoundInDb = true;
					if (dtFile.getPath().equals(recordDtFile.getPath())
							&& dtFile.getEtag().equals(recordDtFile.getEtag())) {
						if (isDownloadContent) {
							FileInfo updatingFileInfo = recordFileInfo
									.clone();
							// Every record touched in one run gets the same access time from the
							// result data, so all of them share one position in last-accessed
							// ordering.
							updatingFileInfo.setLastAccessTime(cnrd
									.getLastAccessedTime());
							// change DownloadStatus to PENDING unless complete or in progress
							if (updatingFileInfo.getDownloadStatus() != FileInfo.DownloadStatus.COMPLETE
									&& updatingFileInfo.getDownloadStatus() != FileInfo.DownloadStatus.IN_PROGRESS) {
								updatingFileInfo
										.setDownloadStatus(FileInfo.DownloadStatus.PENDING);
							}
							// The stored record is not edited in place: the modified copy goes
							// through CacheManager.updateRecord, and the returned change is kept
							// for the caller.
							recordChanges.add(CacheManager
									.updateRecord(cacheRecord,
											null, updatingFileInfo));
						}
						fileIsValid = true;
					}
					break;
				} else if (dtFile.getPath().equals(recordDtFile.getPath())) {
					fileFoundInDb = true;
					break;
				}
			}

			if (fileFoundInDb) {
				if (!fileIsValid) {
					outdatedFiles.add(dtFile);
				}
			} else if (isDownloadContent) {

				FileInfo newFileInfo = new FileInfo();
				newFileInfo.setLastAccessTime(cnrd.getLastAccessedTime());
				// The incoming DtFile is cloned so the new record does not share the caller's
				// object.
				CacheRecord newRecord = new CacheRecord(dtFile.clone(),
						newFileInfo);
				newRecord.getFileInfo().setDownloadStatus(
						FileInfo.DownloadStatus.PENDING);
				recordChanges.add(CacheManager.getInstance().addRecord(
						newRecord));
			}
		}
	}

}
