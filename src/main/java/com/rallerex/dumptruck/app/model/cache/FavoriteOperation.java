/*
 * Sets or clears the favorite flag on a list of files in the cache while holding the cache
 * manager's lock for the whole run. For each file it scans the cache records. A record with the
 * same resource ID, path and etag gets its flag updated if the flag differs. A record with the
 * same resource ID but another path or etag, or another resource at the same path, fails the event
 * as outdated. When favoriting, a file with no matching record gets a new pending record. The
 * changes and the event go into the result data, and two refresh events are dispatched.
 */
package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.OperationResultListener;
import com.rallerex.dumptruck.app.model.ResultBasedOperation;

import java.util.ArrayList;
import java.util.List;

public class FavoriteOperation extends ResultBasedOperation<FavoriteOperationResultData>  {
	
	private boolean isFavorite;
	private List<DtFile> dtFiles;
	
	public FavoriteOperation(List<DtFile> dtFiles, boolean isFavorite, int callerId, OperationResultListener resultListener) {
		super(resultListener);
		type = TYPE_CM_FAVORITE;
		this.callerId = callerId;
		result = new Result<FavoriteOperationResultData>(Result.STATUS_OK);
		this.dtFiles = dtFiles;
		this.isFavorite = isFavorite;
	}
	
	@Override
	public void run() {
		// The base run executes under the same cache lock that ListFavorites takes, so the record
		// list cannot change during the scan.
		synchronized(CacheManager.getInstance().getLock()) {
			super.run();
		}
	}
	
	@Override
	public void doWork() {
		FavoriteOperationResultData favOpResData = new FavoriteOperationResultData();
		result.setData(favOpResData);
		Event<List<DtFile>> favoriteEvent = new Event<List<DtFile>>(EventType.TYPE_CM_FAVORITE, callerId);
		favoriteEvent.setData(dtFiles);
		favoriteEvent.setStatus(Result.STATUS_OK);
		favOpResData.setFavoriteEvent(favoriteEvent);
		
		List<CacheRecordChange> changes = new ArrayList<CacheRecordChange>();
		for (DtFile uiFile : dtFiles) {
			// Reset for each file so that a change made for an earlier file is not added to the
			// list again.
			CacheRecordChange recordChange = null;
			boolean isAlreadyPinned = false;
			boolean isMoved = false;
			for (CacheRecord oldRecord : CacheManager.getInstance().getCacheRecords()) {
				DtFile oldFile = oldRecord.getDtFile();
				FileInfo oldInfo = oldRecord.getFileInfo();
				if (oldFile.getResourceID().equals(uiFile.getResourceID())) {
					if(oldFile.getPath().equals(uiFile.getPath()) &&
							oldFile.getEtag().equals(uiFile.getEtag())) {
						// unchanged, update fav status
						isAlreadyPinned = true;
						// If the flag already matches, no update is made and no change entry is
						// produced.
						if(oldInfo.isFavorite() != isFavorite) {
							// favorite status changed
							FileInfo newInfo = oldInfo.clone();
							newInfo.setFavorite(isFavorite);
							recordChange = CacheManager.getInstance().updateRecord(
									oldRecord, null, newInfo);
						}
						break;
					} else {
						// resource changed somewhere
						isMoved = true;
						break;
					}						
				} else if (oldFile.getPath().equals(uiFile.getPath())) {
					// path already exists
					isMoved = true;
					break;
				}
			}
			
			// One outdated file marks the whole event as failed, but the remaining files are still
			// processed.
			if(isMoved) {
				favoriteEvent.setStatus(Result.STATUS_FAIL);
				favoriteEvent.setDescription(Result.DESCRIPTION_OUTDATED);
			} else if((isAlreadyPinned == false) && isFavorite) {
				// create record
				CacheRecord cRecord = new CacheRecord(uiFile.clone(), new FileInfo());
				// Only this branch creates records, and only when favoriting; unfavoriting a file
				// with no record does nothing.
				cRecord.getFileInfo().setFavorite(true);
                cRecord.getFileInfo().setDownloadStatus(FileInfo.DownloadStatus.PENDING);
				// set the last access time just before the latest one in the cache
				cRecord.getFileInfo().setLastAccessTime(CacheManager.getInstance().getLastAccessedTime() - 1);
				recordChange = CacheManager.getInstance().addRecord(cRecord);
			}
			if(recordChange != null){
				changes.add(recordChange);
			}
		}
		// The change list is left null when nothing changed, so readers of the result data must
		// handle null.
		if (changes.size() > 0){
			favOpResData.setCacheRecordChanges(changes);
		}
        DTMessageManager.dispatchEvent(MessageChannel.DATA_EVENT, EventType.FAVORITES_INVALIDATE,null,null,false);
        DTMessageManager.dispatchEvent(MessageChannel.DATA_EVENT, EventType.REFRESH_IMAGE_VIEWER_UI,null,null,false);
	}

}
