package com.rallerex.dumptruck.app.model.cache;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.CacheRecordProperty;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.DtResourceChange.Type;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.commons.FileInfo.DownloadStatus;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.control.Controller;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.model.DtNode;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.OperationResultListener;
import com.rallerex.dumptruck.app.model.PopulateRecordsOperation;
import com.rallerex.dumptruck.app.model.ResultBasedOperation;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import junit.framework.Assert;

/**
 * The Class CacheManager.
 * CacheManager class maintains cacheRecords. CacheRecord list is nothing but list of uploaded and downloaded content.
 * cacheRecords compared to original data holds additional properties like file path and file size.
 */
public class CacheManager implements OperationResultListener
{
    /**
     * The Constant TAG.
     */
    private static final String TAG = CacheManager.class.getName();

	/** The initialized. */
	private static boolean initialized = false;
	
	/** The instance. */
	private final static CacheManager instance = new CacheManager();
	
	/** The last accessed time. */
	private long lastAccessedTime = System.currentTimeMillis();
	
	/** The sanitized. */
	private boolean sanitized = false;
	
	/** The one thread executor. */
	private ExecutorService oneThreadExecutor;
	
	/** The downloads executor. */
	private ExecutorService downloadsExecutor;
	
	/** The current operations. */
	private List<ResultBasedOperation<?>> currentOperations;
	
	/** The cache record data list persister. */
	private Persistable<List<CacheRecord>> cacheRecordsPersist;

	/** The cache record data list. */
	private List<CacheRecord> cacheRecords;
	
	/** The last progress persist time. */
	private long lastProgressPersistTime;

	/** The lock - including synchronized object. */
	private Object lock = new Object();
	
	/** The write lock. */
	private Object writeLock = new Object();
	
	/**
	 * Gets the single instance of CacheManager.
	 *
	 * @return single instance of CacheManager
	 */
	public static CacheManager getInstance() {
		// Lazy start: initialize repeats the check under synchronization, so executors and records
		// are created once.
		if(!initialized){
			instance.initialize();
		}
		return instance;
	}
	
	/**
	 * Initialize executors.
	 */
	private void initialize(){
		synchronized(this)
		{
			if(!initialized){ 
				oneThreadExecutor = Executors.newSingleThreadExecutor();
				downloadsExecutor = Executors.newFixedThreadPool(DTApplication.getInstance().getApplicationConfigData().getMaxDownloadThreads());
				
				currentOperations = new ArrayList<>();
				// Records are loaded from "cacheRecords" in the app's files directory, with an
				// empty list as the default. persistCacheRecords saves through this persister.
				cacheRecordsPersist = new Persistable<>(new ArrayList<CacheRecord>(), DTApplication.getInstance().getFilesDir().getAbsolutePath() + "/cacheRecords");
				cacheRecords = cacheRecordsPersist.get();
				initialized = true;
			}
		}
	}
	
	/**
	 * Gets the cache records.
	 *
	 * @return the cache records
	 */
	public List<CacheRecord> getCacheRecords() 
	{ 
		// Returns the list the manager itself modifies. Callers that iterate it should hold
		// getLock().
		return cacheRecords; 
	}
	
	/**
	 * Persist cache records.
	 */
	public void persistCacheRecords()
	{
		cacheRecordsPersist.save();
	}


	/**
	 * Gets the lock.
	 *
	 * @return the lock
	 */
	public Object getLock() {return lock;}

	/**
	 * Gets the last access time.
	 *
	 * @return the last access time
	 */
	public long getLastAccessedTime() {return lastAccessedTime;}
	
	/**
	 * Gets the write lock.
	 *
	 * @return the written lock
	 */
	public Object getWriteLock() { return writeLock; }
	
	/**
	 * Adds the operation.
	 *
	 * @param operation the operation
	 */
	private void addOperation(ResultBasedOperation<?> operation)
	{
		synchronized(currentOperations){
			// The same operation is never listed twice.
			if(!currentOperations.contains(operation))
				currentOperations.add(operation);
		}
	}

	/**
	 * Removes the operation.
	 *
	 * @param operation the operation
	 */
	private void removeOperation(ResultBasedOperation<?> operation) {
		synchronized(currentOperations){
			currentOperations.remove(operation);
		}
	}
	
	/**
	 * Tells whether the path is the folder's own path or lies under it, matching whole segments,
	 * so "/Photos/a.jpg" is not under "/Photo".
	 */
	private static boolean isPathInFolder(String path, String folderPath)
	{
		return path.startsWith(folderPath) && (path.length() == folderPath.length()
				|| folderPath.endsWith("/") || path.charAt(folderPath.length()) == '/');
	}

	/**
	 * Handles propfind response for the given parent node and children.
	 *
	 * @param parentNode the parent node
	 * @param childNodes the child nodes
	 */
	public void onPropRetrieveUpdate(DtNode parentNode, List<DtNode> childNodes) 
	{
		synchronized(lock){
			boolean removeRecord, findChild, checkName;
			DtNode childMatch;
			String parentPath = parentNode.getPath();
		
			LinkedList<CacheRecord> removeRecords = new LinkedList<>();
			LinkedList<CacheRecordChange> recordChanges = new LinkedList<>();
			
			for(CacheRecord record : cacheRecords){
				DtFile oldFile = record.getDtFile();
				String oldResId = oldFile.getResourceID();
				String oldPath = oldFile.getPath();
				
				childMatch = null;
				removeRecord = false;
				findChild = false;
				checkName = false;

				if (isPathInFolder(oldPath, parentPath))
				{
					if (oldPath.length() == parentPath.length())
					{
						// Exact match - the record is the parent itself, remove it
						removeRecord = true;
					} else
					{
						// Child - check name later
						checkName = true;
					}
				}
				
				// Search all propfind results for matching resource id
				if (!removeRecord){
					for (DtNode newNode : childNodes)
					{
						String newResId = newNode.getResourceID(), newPath = newNode.getPath();

						// Found a match - copy data
						if (oldResId.equals(newResId)){
							childMatch = newNode;
							findChild = true;
							break;
						}else if(!findChild && checkName && isPathInFolder(oldPath, newPath)){
							// An ancestor folder listed under another id keeps the record. A
							// folder at exactly the same path removes it. A file whose path is a
							// prefix of the record path also removes it.
							if (newNode.isFolder())
							{
								if (oldPath.length() == newPath.length())
								{
									// Same path but different resource id so remove record
									removeRecord = true;
								}
							} else
							{
								removeRecord = true;
							}
							
							findChild = true;
						}
					}
					
					// Didn't find a match at this level so remove
					if(checkName && !findChild){
						removeRecord = true;
					}
				}
				
				if(childMatch != null){
					CacheRecordChange recordChange = updateRecord(record, NodeUtils.fromNodeToFile(childMatch, false), null);
					
					// If this was changed add to changed list
					if(recordChange.getProperties().size() > 0){
						recordChanges.add(recordChange);
					}
				}else if(removeRecord){
					removeRecords.add(record);
				}
			}
			
			// Remove the records
			while(removeRecords.size() > 0){
				// Records are removed only after the scan of cacheRecords ends, because removing
				// during the for-each would break its iterator. Taking from the end and adding at
				// the front keeps the original order and puts all deletes before the updates.
				// Example: [a, b, c] becomes [a, b, c, updates...].
				recordChanges.addFirst(removeRecord(removeRecords.removeLast()));
			}
			
			actOnChanges(recordChanges, false, true);
		}
	}
	
	/**
	 * Handles search response for the given search pattern.
	 *
	 * @param searchPattern the search pattern
	 * @param searchList the search list
	 */
	public void onSearchUpdate(String searchPattern, List<DtNode> searchList) 
	{
		synchronized(lock){
			boolean shouldCheckPath, foundAtLevel, checkedPathIsFolder, shouldRemoveRecord;
			DtNode nodeMatch;
			String checkedPath, lastPathSegment;
			
			LinkedList<CacheRecord> removeRecords = new LinkedList<>();
			LinkedList<CacheRecordChange> recordChanges = new LinkedList<>();
			
			for(CacheRecord record : cacheRecords){
				DtFile oldFile = record.getDtFile();
				shouldCheckPath = false;
				checkedPath = oldFile.getPath();
				checkedPathIsFolder = false;
				lastPathSegment = Helper.getLastPathSegment(checkedPath);
				
				// Set path to check for change based on search pattern
				while(!lastPathSegment.equals("")){
					if(lastPathSegment.startsWith(searchPattern)){
						shouldCheckPath = true;
						if(checkedPath.length() != oldFile.getPath().length()){
							checkedPathIsFolder = true;
						}
						break;
					}
					checkedPath = Helper.getParentPath(checkedPath);
					lastPathSegment = Helper.getLastPathSegment(checkedPath);
				}
				
				nodeMatch = null;
				foundAtLevel = false;
				shouldRemoveRecord = false;
				
				// Go through search result nodes to find a match
				for(DtNode newNode : searchList){
					if (oldFile.getResourceID().equals(newNode.getResourceID())){
						// Found match so update record and break loop
						nodeMatch = newNode;
						foundAtLevel = true;
						break;
					}else if(!foundAtLevel && shouldCheckPath && newNode.getPath().equals(checkedPath)){
						// A node whose folder flag disagrees with the checked path removes the
						// record. When both are files, the ids already differ, so it is removed
						// too. Only a matching folder keeps it.
						if (newNode.isFolder() ^ checkedPathIsFolder){
							shouldRemoveRecord = true;
						}else if(!checkedPathIsFolder){
							shouldRemoveRecord = true;
						}
						foundAtLevel = true;
					}
				}
				// Didn't find a match at this level so remove
				if(!foundAtLevel && shouldCheckPath){
					shouldRemoveRecord = true;
				}
				
				if(nodeMatch != null){
					// Updated existing record
					CacheRecordChange recordChange = updateRecord(record, NodeUtils.fromNodeToFile(nodeMatch, false), null);
					
					// If this was changed add to changed list
					if(recordChange.getProperties().size() > 0){
						recordChanges.add(recordChange);
					}
				}else if(shouldRemoveRecord){
					removeRecords.add(record);
				}
			}

			// Remove the records
			while(removeRecords.size() > 0){
				recordChanges.addFirst(removeRecord(removeRecords.removeLast()));
			}
			
			actOnChanges(recordChanges, false, true);
		}
	}
	
	/**
	 * Marks or unmarks the given files as favorite on a background thread.
	 *
	 * @param dtFiles the files
	 * @param isFavorite If TRUE, marks the files as favorite.
	 * @param callerId the caller id
	 */
	public void favorite(ArrayList<DtFile> dtFiles,boolean isFavorite, int callerId) 
	{
		// The list is copied but the DtFile elements are shared with the caller.
		FavoriteOperation favOp = new FavoriteOperation((List<DtFile>)dtFiles.clone(),isFavorite,callerId,this);
		addOperation(favOp);
		oneThreadExecutor.execute(favOp);
	}
	
	/**
	 * Requests the content of the given files on a background thread.
	 *
	 * @param dtFiles the DT files
	 * @param isSamePriority the is same priority
	 * @param isDownload the is download
	 * @param callerId the caller id
	 * @return the operation id
	 */
	public int contentNeeded(List<DtFile> dtFiles, boolean isSamePriority,boolean isDownload, int callerId) 
	{
		ContentNeededOperation cnOp=null;
		List<DtFile> clonedFiles = new ArrayList<DtFile>();
		for(DtFile file : dtFiles){
			// Each file is cloned, so the operation never sees later changes made by the caller.
			clonedFiles.add(file.clone());
		}

		if(isDownload){
			cnOp = new ContentNeededOperation(clonedFiles,isSamePriority,callerId,this);
		}else{
			cnOp = new ContentNeededOperation(clonedFiles,callerId,this);
		}
		addOperation(cnOp);
		oneThreadExecutor.execute(cnOp);
		return cnOp.getId();
	}
	
	/**
	 * Default download handler.
	 *
	 * @param record the record
	 * @return the download operation
	 */
	private DownloadOperation download(CacheRecord record)
	{	
		DownloadOperation dlOp = new DownloadOperation(record, this);
		addOperation(dlOp);
		downloadsExecutor.execute(dlOp);
		return dlOp;
	}

	/**
	 * Populate records.
	 *
	 * @param inputRecords the input records
	 * @param shouldCloneInput the should clone input
	 * @param callerId the caller id
	 */
	public void populateRecords(List<CacheRecord> inputRecords, boolean shouldCloneInput, int callerId){

		List<CacheRecord> outputRecords;
		if(shouldCloneInput)
			outputRecords = Helper.cloneRecords(inputRecords);
		else
			outputRecords = inputRecords;

		PopulateRecordsOperation popRecordsOp = new PopulateRecordsOperation(outputRecords, callerId, this);
		addOperation(popRecordsOp);
		oneThreadExecutor.execute(popRecordsOp);

	}

	/**
	 * Populate records synchronously.
	 *
	 * @param partialRecords the partial records
	 */
	public void populateRecordsSynchronously(List<CacheRecord> partialRecords){
		synchronized(lock){
			// The first population sanitizes the records, and that happens at most once per
			// instance.
			sanitizeRecords();
			for(CacheRecord partialRecord : partialRecords){
				DtFile partialFile = partialRecord.getDtFile();
				for(CacheRecord record : cacheRecords){
					DtFile recordFile = record.getDtFile();
					if(recordFile.getResourceID().equals(partialFile.getResourceID()) && recordFile.getPath().equals(partialFile.getPath()) && recordFile.getUpdMillis() == partialFile.getUpdMillis()){
						partialRecord.getFileInfo().updateFrom(record.getFileInfo());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Cleans up and sanitizes cacheRecords once.
	 *     * removes or resets records whose download did not complete or whose cache file is missing
	 *       or does not match the downloaded size.
	 *     * deletes files in the incomplete cache folder that belong to no record.
	 */
	private void sanitizeRecords(){
		if(!sanitized){
			DTLog.w("", "records count="+cacheRecords.size());

			boolean deleteRecord, deleteFile, resetInfo;

			Iterator<CacheRecord> iterator = cacheRecords.iterator();
			while(iterator.hasNext()){
				CacheRecord record = iterator.next();
				FileInfo info = record.getFileInfo();

				deleteRecord = false;
				deleteFile = false;
				resetInfo = false;

				// A non-favorite that is not complete and has no bytes is dropped together with
				// any file. IN_PROGRESS found here always loses its file. The record is dropped,
				// or reset if it is a favorite.
				if(!info.isFavorite() && info.getDownloadStatus() != DownloadStatus.COMPLETE && info.getDownloadedSize() == 0){
					deleteRecord = true;
					deleteFile = true;
				}else if(info.getDownloadStatus() == DownloadStatus.IN_PROGRESS){
					if(!info.isFavorite())
						deleteRecord = true;
					else
						resetInfo = true;

					deleteFile = true;
				}else if(info.getCacheFilePath().length() > 0){
					File cacheFile = new File(info.getCacheFilePath());
					if(cacheFile.isFile()){
						if(cacheFile.length() != info.getDownloadedSize()){
							if(!info.isFavorite())
								deleteRecord = true;
							else
								resetInfo = true;

							// Only mismatched files under the incomplete folder are deleted.
							// Completed files stay on disk.
							if(info.getCacheFilePath().startsWith(GlobalVariables.CACHE_FOLDER_INCOMPLETE))
								deleteFile = true;
						}
					}else{
						if(!info.isFavorite())
							deleteRecord = true;
						else
							resetInfo = true;
					}
				}

				if(deleteRecord || deleteFile || resetInfo)
					DTLog.w(TAG, "Sanitizing record: "+record.getDtFile().getPath());

				if(deleteRecord){
					DTLog.w(TAG, "Removing record: "+record.getDtFile().getPath());
					iterator.remove();
				}
				// The file is deleted before resetInfo clears the cache path it needs.
				if(deleteFile && info.getCacheFilePath().length() > 0){
					DTLog.w(TAG, "Deleting file: "+info.getCacheFilePath());
					Helper.removeRecordContent(info.getCacheFilePath(), false);
				}
				if(resetInfo){
					DTLog.w(TAG, "Resetting record: "+record.getDtFile().getPath());
					info.setDownloadedSize(0);
					info.setDownloadStatus(DownloadStatus.PENDING);
					info.setCacheFilePath("");
				}
			}
			// Delete all leftover records in the incomplete cache
			if(GlobalVariables.CACHE_FOLDER_INCOMPLETE != null){
				File incCacheFolder = new File(GlobalVariables.CACHE_FOLDER_INCOMPLETE);
				cleanPathOfForeignFiles(incCacheFolder, true);
			}

			// Persisting before setting the flag means a failed save leaves sanitizing to be
			// retried.
			persistCacheRecords();
			sanitized = true;
		}
	}
	
	/**
	 * Clean path of foreign files.
	 *
	 * @param file the file
	 * @param cleanup the cleanup
	 */
	private void cleanPathOfForeignFiles(File file, boolean cleanup){
		if(file.isFile()){
			boolean found = false;
			for(CacheRecord record : cacheRecords){
				if(file.getAbsolutePath().equals(record.getFileInfo().getCacheFilePath())){
					found = true;
					break;
				}
			}
			if(!found){
				Helper.removeRecordContent(file.getAbsolutePath(), false);
			}
		}else if(file.isDirectory()){
			for(File subFile : file.listFiles()){
				cleanPathOfForeignFiles(subFile,false);
			}
		}
		// Only the top-level call tidies the folder hierarchy, because recursive calls pass false.
		if(cleanup){
			Helper.cleanupFolderHierarchy(file, true);
		}
	}

	/**
	 * Returns size of non-favorite cache records.
	 *
	 * @return the long
	 */
	public long calculateUsedCacheBytes()
	{
		long usedCacheBytes = 0;
		synchronized(lock)
		{ 
			for(CacheRecord cacheRecord : cacheRecords)
			{
				if(!cacheRecord.getFileInfo().isFavorite())
					usedCacheBytes += cacheRecord.getFileInfo().getDownloadedSize();
			}
		}
		
		return usedCacheBytes;
	}

	/**
	 * Removes non-favorite cache records except in-progress download.
	 */
	public void clearCache()
	{
		List<CacheRecordChange> recordChanges = new ArrayList<CacheRecordChange>();
		List<CacheRecord> recordsToRemove = new ArrayList<CacheRecord>();
		synchronized(lock)
		{ 
			for(CacheRecord cacheRecord : cacheRecords)
			{
				// Running downloads and favorites survive a normal clear.
				if(cacheRecord.getFileInfo().getDownloadStatus() != DownloadStatus.IN_PROGRESS && !cacheRecord.getFileInfo().isFavorite())
					recordsToRemove.add(cacheRecord);
			}
		
			for(CacheRecord cacheRecord : recordsToRemove)
				recordChanges.add(removeRecord(cacheRecord));
		}
			
		manageRecords(recordChanges);
	}
	
	/**
	 * Stops the operations and clear the cacheRecord list.
	 * Hard Clear - Remove all records even in-progress and favorites ones and empty the cache directory.
	 */
	public void hardClearCache()
	{
		synchronized(lock)
		{ 
			// The lock order is lock, then currentOperations. A cancel sends its result, which
			// removes the operation, so a copy of the list is walked.
			synchronized(currentOperations)
			{
				for(ResultBasedOperation<?> currentOperation : new ArrayList<ResultBasedOperation<?>>(currentOperations))
				{	
					// Download operation
					if(currentOperation.getType() == ResultBasedOperation.TYPE_CM_DOWNLOAD)
					{
						((DownloadOperation)currentOperation).setAutoResult(false);
					}
					// Downloads are cancelled with autoResult off, so their results do not
					// recreate records after the clear.
					currentOperation.cancel();
				}
			}
		
			cacheRecords.clear();
			persistCacheRecords();
			Helper.emptyCacheDirectory();
		}
	}

	/**
	 * Manage records.
	 *
	 * @param recordChanges the record changes
	 */
	public void manageRecords(List<CacheRecordChange> recordChanges)
	{	
		List<DownloadOperation> dlOps = new ArrayList<DownloadOperation>();
		
		// Download operations are copied out under the currentOperations lock, so the work below
		// does not hold it.
		synchronized(currentOperations)
		{
			for(ResultBasedOperation<?> currentOp : currentOperations)
			{
				// Download operation
				if(currentOp.getType() == ResultBasedOperation.TYPE_CM_DOWNLOAD)
				{
					DownloadOperation currentDlOp = (DownloadOperation)currentOp;
					dlOps.add(currentDlOp);
				}
			}
		}
		
		Iterator<DownloadOperation> dlOpsIterator;
		
		if(recordChanges != null)
		{
			// Stop any active downloads and delete content associated with the changed records
			for(CacheRecordChange recordChange : recordChanges)
			{
				CacheRecord oldRecord, recordToUpdate;
				DownloadOperation dlOp;
				FileInfo updInfo;
				
				boolean isAnUpdate = recordChange.getType() == Type.UPDATE ? true:false;
				
				if(recordChange.getType() == Type.DELETE || isAnUpdate )
				{
					oldRecord = (CacheRecord)recordChange.getResourceData();
					recordToUpdate = null;
					boolean isContentChanged = false;
					boolean isJustUnfavorited = false;
					
					if(!isAnUpdate)
					{
						// For a delete, the edits go to the record snapshot held by the change.
						recordToUpdate = oldRecord;
					}
					else
					{
						CacheRecord record = findRecordByResId(oldRecord.getDtFile().getResourceID());
					
						// Content property changed
						if(recordChange.getProperty(CacheRecordProperty.ID_UPD_MILLIS) != null)
						{	
							isContentChanged = true;
							recordToUpdate = record;
						}	
						else if(recordChange.getProperty(CacheRecordProperty.ID_PATH) != null)
						{
							recordToUpdate = record;
						}
						else
						{
							// Favorite property
							CacheRecordProperty changedProperty = recordChange.getProperty(CacheRecordProperty.ID_IS_FAVORITE);
							if(changedProperty != null && (boolean)changedProperty.value == false)
							{
								isJustUnfavorited = true;
								recordToUpdate = record;
							}
						}
					}
					
					// Cancel any matching Download Operations
					if(recordToUpdate != null)
					{
						dlOp = null;
						dlOpsIterator = dlOps.iterator();
						while(dlOpsIterator.hasNext())
						{
							dlOp = dlOpsIterator.next();
							if(!NodeUtils.doRecordsMatch(oldRecord, dlOp.getCacheRecord()))
							{
								dlOp = null;
								continue;
							}
							
							// autoResult is turned off so onOperationResult does not apply the
							// stopped download's result a second time. A plain update only pauses.
							// A content change or a delete cancels.
							dlOp.setAutoResult(false);
							if(isAnUpdate && !isContentChanged)
								dlOp.pause();
							else
								dlOp.cancel();
							dlOpsIterator.remove();
							break;
						}
					
						updInfo = recordToUpdate.getFileInfo();
						
						// The stopped download's size and cache path are copied in first, so the
						// move or delete below uses the current file.
						if(dlOp != null)
						{
							DownloadOperationResultData resultData = dlOp.getResult().getData();
							NodeUtils.updateFileInfo(updInfo, resultData);
						}
						
						if(isAnUpdate)
						{	
							// File unfavorited, should remain in cache
							if(isJustUnfavorited)
							{
								// Set priority on unfavorited item so that it doesn't get removed next time resources are adjusted for download requests.
								// Set only if not already high priority.
								if(updInfo.getLastAccessTime() == lastAccessedTime)
									updInfo.setLastAccessTime(lastAccessedTime - 1);
							}
							// File hasn't changed on server
							else if(!isContentChanged)
							{
								if(!updInfo.getCacheFilePath().equals(""))
								{
									String updatedCachePath;
									if(updInfo.getDownloadStatus() == DownloadStatus.COMPLETE)
										// Move to completed download folder
										updatedCachePath = Helper.moveFile(updInfo.getCacheFilePath(), recordToUpdate.getDtFile().getDefaultCompletedStoragePath());
									else
										// Move to incomplete download folder
										updatedCachePath = Helper.moveFile(updInfo.getCacheFilePath(), recordToUpdate.getDtFile().getDefaultIncompleteStoragePath());
										
									// If the move fails, the record loses its cache file and
									// downloaded size.
									if(updatedCachePath != null)
										updInfo.setCacheFilePath(updatedCachePath);
									else
									{
										updInfo.setCacheFilePath("");
										updInfo.setDownloadedSize(0);
									}
								}	
							}
							// File has changed on server, need to re-download
							else
							{
								if(!updInfo.getCacheFilePath().equals(""))
									Helper.removeRecordContent(updInfo.getCacheFilePath(), true);
								updInfo.setDownloadedSize(0);
								updInfo.setCacheFilePath("");
								// Other statuses, such as paused or error, are left as they are.
								if(updInfo.getDownloadStatus() == DownloadStatus.CANCELLED || 
								   updInfo.getDownloadStatus() == DownloadStatus.COMPLETE )
								{
									updInfo.setDownloadStatus(DownloadStatus.PENDING);
								}
							}
								
							// The change's properties are replaced with the full difference
							// between the old snapshot and the record after these edits.
							CacheRecordChange updChange = NodeUtils.compareCacheRecords(oldRecord, recordToUpdate);
							recordChange.getProperties().clear();
							recordChange.getProperties().addAll(updChange.getProperties());
						}
						else
						{
							if(!updInfo.getCacheFilePath().equals(""))
							{
								// Try to delete if it's an acceptable file path, reset record
								if(Helper.removeRecordContent(updInfo.getCacheFilePath(), true))
								{
									updInfo.setDownloadedSize(0);
									updInfo.setCacheFilePath("");
								}
							}
						}
					}
				}
			}
			
			// Persists and dispatches without managing again, which would recurse.
			actOnChanges(recordChanges, true, false);
		}
		
		synchronized(writeLock)
		{	
			List<CacheRecordChange> recordChanges2 = new ArrayList<CacheRecordChange>();
			
			// With a request of 0 and priority removal allowed, records are removed only while the
			// budget is already exceeded.
			CacheAdjustData adjustData = adjustCache(0, false, true, true, dlOps);
			recordChanges2.addAll(adjustData.getRecordChanges());

			// at most 1/3 for favorite, remainder for priority files
			int maxFavSlots = Math.max(1, DTApplication.getInstance().getApplicationConfigData().getMaxDownloadThreads()/3);
			int maxPrioSlots = DTApplication.getInstance().getApplicationConfigData().getMaxDownloadThreads() - maxFavSlots;
			
			int activeFavSlots =  0, activeSlots=0, activePrioSlots=0;

			long reqPrioCache, reqFavCache;

			List<CacheRecord> favEligibleRecords = new ArrayList<CacheRecord>();
			List<CacheRecord> priorityRecords = new ArrayList<CacheRecord>();
			List<CacheRecord> removeRecords = new ArrayList<CacheRecord>();

			Iterator<CacheRecord> iterator = cacheRecords.iterator();
			while(iterator.hasNext())
			{
				CacheRecord record = iterator.next();
				FileInfo recordInfo = record.getFileInfo();

				if(recordInfo.getDownloadStatus() == DownloadStatus.IN_PROGRESS)
				{
					if(recordInfo.isFavorite())
						activeFavSlots++;
					if(recordInfo.getLastAccessTime() == lastAccessedTime)
						activePrioSlots++;
					activeSlots++;
				}
				else if(recordInfo.getDownloadStatus() != DownloadStatus.COMPLETE)
				{
					if(recordInfo.getLastAccessTime() == lastAccessedTime)
					{
						priorityRecords.add(record);
					}
					else if(!recordInfo.isFavorite() && recordInfo.getDownloadedSize() == 0)
					{
						// A non-favorite, non-priority record that has no bytes and is not running
						// is dropped.
						removeRecords.add(record);
					}

					if(recordInfo.isFavorite())
					{
						favEligibleRecords.add(record);
					}
				}
			}

			for(CacheRecord record : removeRecords)
			{
				Helper.removeRecordContentIfValid(record.getFileInfo(), true);
				recordChanges2.add(removeRecord(record));
			}
			for(CacheRecord prioRecord : priorityRecords)
			{
				FileInfo prioInfo = prioRecord.getFileInfo();
				
				// continue rather than break, so remaining priority records still get their status
				// updated.
				if(activePrioSlots >= maxPrioSlots)
					continue;

				// Pause a non-priority download immediately if not enough free slots for priority
				if((activeSlots - Math.min(activeFavSlots, maxFavSlots))  >= maxPrioSlots)
				{
					CacheRecord currentMatchRecord;
					DownloadOperation favOp = null, regularOp = null, pauseOp;
					CacheRecord chosenRecord = null;
					
					// Check if there is a non-favorite download occupying
					for(DownloadOperation dlOp : dlOps){
						currentMatchRecord = findRecordByResId(dlOp.getCacheRecord().getDtFile().getResourceID());
						if(currentMatchRecord.getFileInfo().getLastAccessTime() == lastAccessedTime)
							continue;
						
						if(!currentMatchRecord.getFileInfo().isFavorite())
						{
							if(regularOp == null)
							{
								regularOp = dlOp;
								chosenRecord = currentMatchRecord;
							}
						}
						else if(activeFavSlots > maxFavSlots && dlOp.isPriority())
						{
							favOp = dlOp;
							chosenRecord = currentMatchRecord;
							break;
						}
					}
					
					if(favOp != null)
					{
						pauseOp = favOp;
						activeFavSlots--;
					}
					else if(regularOp != null)
					{
						pauseOp = regularOp;
					}
					else 
						break;
					
					pauseOp.setAutoResult(false);
					pauseOp.pause();
					dlOps.remove(pauseOp);
					
					// A clone is edited so that updateRecord sees a difference against the live
					// record.
					FileInfo updInfo = chosenRecord.getFileInfo().clone();
					
					DownloadOperationResultData resultData = pauseOp.getResult().getData();
					NodeUtils.updateFileInfo(updInfo, resultData);
					recordChanges2.add(updateRecord(chosenRecord, null, updInfo));
					
					activeSlots--;
				}
				
				// If still not enough open slots, stop processing 
				if(activeSlots >= DTApplication.getInstance().getApplicationConfigData().getMaxDownloadThreads())
					break;
				
				// The request is the bytes still missing. Example: 10 MB content with 4 MB
				// downloaded asks for 6 MB.
				reqPrioCache = prioRecord.getDtFile().getContentLength() - prioRecord.getFileInfo().getDownloadedSize();
							
				adjustData = adjustCache(reqPrioCache, prioInfo.isFavorite(), true, false,dlOps);
				recordChanges2.addAll(adjustData.getRecordChanges());
				
				FileInfo updInfo = prioInfo.clone();
				
				// Storage is checked before budget. Favorites are exempt from the budget check.
				if(adjustData.getUnreservedFreeStorage() < reqPrioCache)
					updInfo.setDownloadStatus(DownloadStatus.ERROR_STORAGE_SPACE);
				else if(adjustData.getUnreservedFreeBudget() < reqPrioCache && !prioInfo.isFavorite())
					updInfo.setDownloadStatus(DownloadStatus.ERROR_CACHE_SIZE_TOO_SMALL);
				else{
					// The download works on a clone, not the record held in cacheRecords.
					DownloadOperation dlOp = download(prioRecord.clone());
					dlOps.add(dlOp);
					
					dlOp.setPriority(true);
					
					if(prioInfo.isFavorite()){
						activeFavSlots++;
						favEligibleRecords.remove(prioRecord);
					}
					activePrioSlots++;
					activeSlots++;
					
					updInfo.setDownloadStatus(DownloadStatus.IN_PROGRESS);
				}

				CacheRecordChange crc = updateRecord(prioRecord, null, updInfo);
				
				if(crc.getProperties().size() > 0)
					recordChanges2.add(crc);
			}
			
			for(CacheRecord favRecord : favEligibleRecords)
			{
				// Favorites start only while below their slot cap, and only storage space is
				// checked for them.
				if(activeFavSlots < maxFavSlots)
				{
					FileInfo favInfo = favRecord.getFileInfo();
					
					reqFavCache = favRecord.getDtFile().getContentLength() - favInfo.getDownloadedSize();
					
					adjustData = adjustCache(reqFavCache, true, false, false,dlOps);
					recordChanges2.addAll(adjustData.getRecordChanges());

					// Add to downloads if within storage limit
					FileInfo updInfo = favInfo.clone();

					if(adjustData.getUnreservedFreeStorage() < reqFavCache) {
						updInfo.setDownloadStatus(DownloadStatus.ERROR_STORAGE_SPACE);
					}
						else {
						DownloadOperation dlOp = download(favRecord.clone());
						dlOps.add(dlOp);

						if(favInfo.getLastAccessTime() == lastAccessedTime)
						{
							dlOp.setPriority(true);
							activePrioSlots++;
						}
						activeFavSlots++;
						activeSlots++;

						updInfo.setDownloadStatus(DownloadStatus.IN_PROGRESS);
					}
					CacheRecordChange crc = updateRecord(favRecord, null, updInfo);
					if(crc.getProperties().size() > 0)
						recordChanges2.add(crc);
				}	
			}
			
			actOnChanges(recordChanges2, true, false);
		}
	}

	/**
	 * Frees cache records if needed for a pending download and reports the unreserved storage and budget.
	 *
	 * @param pendingRecordLength the pending record length
	 * @param isPendingRecordFavorite the is pending record favorite
	 * @param isPendingRecordPriority the is pending record priority
	 * @param isPriorityRemovalAllowed the is priority removal allowed
	 * @param dlOps the download operations
	 * @return the cache adjust data
	 */
	private CacheAdjustData adjustCache(long pendingRecordLength, boolean isPendingRecordFavorite, boolean isPendingRecordPriority, boolean isPriorityRemovalAllowed, List<DownloadOperation> dlOps)
	{
		DTLog.d(TAG, "*** Cache request="+pendingRecordLength);

		CacheAdjustData data = new CacheAdjustData();
		
		// List to order the cacheRecords may be required
		LinkedList<CacheRecord> sortedRecords = new LinkedList<CacheRecord>();
		long currentItemBudget, budgetUsed, freeStorage, itemReservedStorage, reservedStorage, unFreeableReservedStorage;
		CacheRecord record;
		boolean isBudgetCause;
		
		reservedStorage = unFreeableReservedStorage = 0;
		
		// Add up the total space left for all active downloads
		for(DownloadOperation dlOp : dlOps){
			record = findRecordByResId(dlOp.getCacheRecord().getDtFile().getResourceID());
			// Reserved storage is the bytes each active download still has to write. Example: 100
			// MB content with 30 MB written reserves 70 MB.
			itemReservedStorage = record.getDtFile().getContentLength() - dlOp.getResult().getData().getDownloadedSize() ;
			
			reservedStorage += itemReservedStorage;
			// These reservations cannot be freed: favorites always, and priority records when
			// priority removal is not allowed.
			if(record.getFileInfo().isFavorite() || (!isPriorityRemovalAllowed && record.getFileInfo().getLastAccessTime() == lastAccessedTime))
				unFreeableReservedStorage += itemReservedStorage;
		}
		
		// Determine how much budget left and add records to ordered list
		budgetUsed = 0;
		for(Iterator<CacheRecord> iterator = cacheRecords.iterator(); iterator.hasNext();)
		{
			record = iterator.next();
			// Only non-favorites count toward the budget. An IN_PROGRESS record counts its full
			// content length, any other counts its downloaded size. Example: 30 of 100 MB in
			// progress counts 100 MB, a completed 50 MB file counts 50 MB.
			if(!record.getFileInfo().isFavorite())
			{
				if(record.getFileInfo().getDownloadStatus() == DownloadStatus.IN_PROGRESS){
					currentItemBudget = record.getDtFile().getContentLength();
				}else{
					currentItemBudget = record.getFileInfo().getDownloadedSize();
				}
				budgetUsed += currentItemBudget;
				sortedRecords.add(record);
			}
		}
		
		freeStorage = Helper.getFreeStorageSpace(GlobalVariables.CACHE_FOLDER);

		// A favorite request that is not priority, or that fits in the unreserved storage, is granted without freeing records
		if((isPendingRecordFavorite && !isPendingRecordPriority) || (isPendingRecordFavorite && freeStorage - reservedStorage >= pendingRecordLength)){
			// No checking needed - immediate grant
		}
		// If the request can fit after freeing records, remove records until budget and storage suffice
		else if (freeStorage - unFreeableReservedStorage >= pendingRecordLength)
		{
			Collections.sort(sortedRecords, new AdjustCacheCacheRecordsComparator(DTApplication.getInstance().getApplicationConfigData().getMaxCacheSize()));
			while(sortedRecords.size() > 0){
				
				// Recomputed on every pass because budgetUsed drops as records are removed.
				// Removal continues while either the budget or the unreserved storage is short.
				isBudgetCause = budgetUsed+pendingRecordLength > DTApplication.getInstance().getApplicationConfigData().getMaxCacheSize()? true : false;
				
				if(isBudgetCause || freeStorage - reservedStorage < pendingRecordLength){
					boolean explainReason = false;
					record = sortedRecords.removeFirst();
					
					// A priority record is taken off the sorted list even when it may not be
					// removed, so it is skipped rather than retried.
					if(isPriorityRemovalAllowed || record.getFileInfo().getLastAccessTime() != lastAccessedTime)
					{
						if(record.getFileInfo().getDownloadStatus() == DownloadStatus.IN_PROGRESS)
						{
							currentItemBudget = record.getDtFile().getContentLength();
							
							// Find active download
							for(DownloadOperation dlOp : dlOps){
								if(dlOp.getCacheRecord().getDtFile().getResourceID().equals(record.getDtFile().getResourceID())){
									dlOp.setAutoResult(false);
									dlOp.pause();
									// Removing from dlOps inside the for-each is followed by an
									// immediate break, which keeps the iterator from being used
									// again.
									dlOps.remove(dlOp);
									
									// The paused download no longer reserves its remaining bytes.
									// Example: 100 MB content with 30 MB written frees 70 MB of
									// reservation.
									reservedStorage -= (record.getDtFile().getContentLength() - record.getFileInfo().getDownloadedSize());
									
									NodeUtils.updateCacheRecord(record, dlOp.getResult().getData());
									
									explainReason = true;
									break;
								}
							}
						}
						else
						{
							if(record.getFileInfo().getDownloadStatus() == DownloadStatus.COMPLETE || record.getFileInfo().getDownloadStatus() == DownloadStatus.PENDING){
								explainReason = true;
							}
							currentItemBudget = record.getFileInfo().getDownloadedSize();
						}
						
						budgetUsed -= currentItemBudget;
						
						boolean deleteSuccess = Helper.removeRecordContentIfValid(record.getFileInfo(), true);
						// Free storage rises by the downloaded bytes only when the content was
						// actually deleted.
						if(deleteSuccess)
							freeStorage += record.getFileInfo().getDownloadedSize();
						
						// Transfer error state to the file info
						if(explainReason){
							if(isBudgetCause)
								record.getFileInfo().setDownloadStatus(DownloadStatus.ERROR_CACHE_SIZE_TOO_SMALL);
							else
								record.getFileInfo().setDownloadStatus(DownloadStatus.ERROR_STORAGE_SPACE);
						}
						
						data.getRecordChanges().add(this.removeRecord(record));
					}
				}
				else{
					break;
				}
			}
		}
		else
		{
			// The same figures are also set unconditionally below.
			data.setUnreservedFreeBudget(DTApplication.getInstance().getApplicationConfigData().getMaxCacheSize() - budgetUsed);
			data.setUnreservedFreeStorage(freeStorage-reservedStorage);
		}
		
		data.setUnreservedFreeBudget(DTApplication.getInstance().getApplicationConfigData().getMaxCacheSize() - budgetUsed);
		data.setUnreservedFreeStorage(freeStorage-reservedStorage);
		
		DTLog.d(TAG, "*** Cache request="+pendingRecordLength+" bytes, granted storage="+data.getUnreservedFreeStorage()+" bytes, granted budget="+data.getUnreservedFreeBudget()+" bytes");
		return data;
	}

	/**
	 * Update the CacheRecord to match the new DtFile or new FileInfo.
	 *
	 * @param oldRecord the old record
	 * @param newFile the new file
	 * @param newInfo the new info
	 * @return the cache record change
	 */
	public static CacheRecordChange updateRecord(CacheRecord oldRecord, DtFile newFile, FileInfo newInfo){
		// The clone is compared before the live record is modified. Every caller passes either
		// newFile or newInfo as null.
		CacheRecordChange recordChange = NodeUtils.compareCacheRecords(oldRecord.clone(), new CacheRecord(newFile, newInfo));
		NodeUtils.updateCacheRecord(oldRecord, recordChange);
		
		return recordChange;
	}

	/**
	 * Removes the CacheRecord from the record list.
	 *
	 * @param record the record
	 * @return the cache record change
	 */
	public CacheRecordChange removeRecord(CacheRecord record){
		// The change carries a clone, so later edits to the removed record do not alter the event
		// data.
		CacheRecordChange recordChange = new CacheRecordChange(Type.DELETE, record.getDtFile().getPath(), record.clone());
		cacheRecords.remove(record);
		return recordChange;
	}

	/**
	 * Adds the CacheRecord to the CacheManager.
	 *
	 * @param record the record
	 * @return the cache record change
	 */
	public CacheRecordChange addRecord(CacheRecord record){
		CacheRecordChange recordChange = new CacheRecordChange(Type.CREATE, record.getDtFile().getPath(), record.clone());
		cacheRecords.add(record);
		return recordChange;
	}
	
	/**
	 * Checks if is storage space enough.
	 * Subtracts the remaining length of each IN_PROGRESS download and a buffer per download thread
	 * from the free space of the storage the cache folder lies on.
	 * 
	 * @return true, if is storage space enough
	 */
	public boolean isStorageSpaceEnough()
	{
        long freeSpace = Helper.getFreeStorageSpace(GlobalVariables.CACHE_FOLDER);

		long requiredSpace;
		
		synchronized(lock)
		{
			requiredSpace = 0;
			FileInfo fileInfo;

			for(CacheRecord record : cacheRecords){
				fileInfo = record.getFileInfo();
				if(fileInfo.getDownloadStatus() == DownloadStatus.IN_PROGRESS){
					requiredSpace += record.getDtFile().getContentLength() - fileInfo.getDownloadedSize();
				}
			}
		}
		
		// The headroom is 0x4000 bytes (16384) per download thread on top of the remaining bytes
		// of every IN_PROGRESS record. With 3 threads that adds 49152 bytes.
		requiredSpace += (DTApplication.getInstance().getApplicationConfigData().getMaxDownloadThreads()*0x4000);
		
        return ((freeSpace-requiredSpace) >= 0);
	}
	
	/**
	 * On download progress update.
	 * For an active download - CacheRecords associated with DownloadOperation gets updated.
	 *
	 * @param filePath the file path
	 * @param downloadedSize the downloaded size
	 * @param cacheFilePath the cache file path
	 */
	public void onDownloadProgressUpdate(String filePath, long downloadedSize, String cacheFilePath)
	{
		boolean persistProgress = false;
		
		for(CacheRecord record : cacheRecords)
		{
			if(record.getDtFile().getPath().equals(filePath))
			{
				FileInfo fileInfo = record.getFileInfo();
				FileInfo updatedFileInfo = fileInfo.clone();
				updatedFileInfo.setDownloadedSize(downloadedSize);
				updatedFileInfo.setCacheFilePath(cacheFilePath);
				
				DTLog.d("", cacheFilePath + " writtenCount="+downloadedSize);
				
				CacheRecordChange recordChange = updateRecord(record, null, updatedFileInfo);
				
				// Progress is persisted at once when the download finishes or restarts at 0.
				// Otherwise it is persisted at most once every 10 s. Example: updates at 3 s and 8
				// s after the last persist are skipped, and one at 11 s is saved.
				if(downloadedSize == record.getDtFile().getContentLength() || downloadedSize == 0)
					persistProgress = true;
				else
				{
					// Persist intermediate progress at most every 10 seconds
					if((System.currentTimeMillis() - lastProgressPersistTime) > 10000L){
						lastProgressPersistTime = System.currentTimeMillis();
						persistProgress = true;
					}
				}
				
				// Records are managed only when the size went backwards.
				actOnChange(recordChange, persistProgress, downloadedSize < fileInfo.getDownloadedSize());
				break;
			}
		}
	}

	/**
	 * Acts on change.
	 *
	 * @param recordChange the record change
	 * @param manageRecords the manage records
	 */
	private void actOnChange(CacheRecordChange recordChange, boolean manageRecords)
	{
		actOnChange(recordChange, true, manageRecords);
	}
	
	/**
	 * Save cacheRecord(s) to persist list and dispatch an event of type "CM_RECORDS_CHANGE" with properties like record length, path etc.
	 *
	 * @param recordChange the record change
	 * @param persistRecords the persist records
	 * @param manageRecords the manage records
	 */
	private void actOnChange(CacheRecordChange recordChange, boolean persistRecords, boolean manageRecords)
	{
		// Fails with a junit AssertionFailedError when the change is null.
		Assert.assertNotNull(recordChange);
		
		List<CacheRecordChange> recordChanges = new ArrayList<CacheRecordChange>();
		recordChanges.add(recordChange);
		
		actOnChanges(recordChanges, persistRecords, manageRecords);
	}

	/**
	 * Act on changes, dispatch an event to handlers.
	 *
	 * @param recordChanges the record changes
	 * @param persistRecords the persist records
	 * @param manageRecords the manage records
	 */
	private void actOnChanges(List<CacheRecordChange> recordChanges, boolean persistRecords, boolean manageRecords)
	{	
		if(recordChanges.size() > 0)
		{
			if(persistRecords)
				persistCacheRecords();
			if(manageRecords)
			{
				// manageRecords dispatches the event itself through its own actOnChanges calls.
				manageRecords(recordChanges);
			}
			else
			{
				filterRecordChanges(recordChanges);
				Event<List<CacheRecordChange>> recordChangeEvent = new Event<List<CacheRecordChange>>(EventType.TYPE_CM_RECORDS_CHANGE);
				recordChangeEvent.setData(recordChanges);
				Controller.getInstance().onCacheManagerEvent(recordChangeEvent);
			}
		}
	}
	
	/**
	 * Get rid of the unneccessary changes in a list of record changes
	 *
	 * @param recordChanges the record changes
	 */
	private void filterRecordChanges(List<CacheRecordChange> recordChanges){
		for(Iterator<CacheRecordChange> iterator = recordChanges.iterator() ; iterator.hasNext();){
			CacheRecordChange change = iterator.next();

			// Updates with no changed properties are dropped before dispatch. Deletes and creates
			// always pass.
			if(change.getType() == Type.UPDATE && change.getProperties().size() == 0)
				iterator.remove();
		}
	}
	
	/**
	 * Find matching record to check for updates
	 * 
	 * @param dtFile - Basic info
	 * @return CacheRecord
	 */
	private CacheRecord findMatchingRecord(DtFile dtFile){
		for(Iterator<CacheRecord> iterator = cacheRecords.iterator(); iterator.hasNext();){
			CacheRecord record = iterator.next();
			// Matches on etag, resource id and path, so a record whose file changed meanwhile is
			// not matched.
			if(record.getDtFile().getEtag() == dtFile.getEtag() &&
					record.getDtFile().getResourceID().equals(dtFile.getResourceID()) &&
					record.getDtFile().getPath().equals(dtFile.getPath())){
				return record;
			}
		}
		return null;
	}
	
	/**
	 * Find record by res id.
	 *
	 * @param resId the res id
	 * @return the cache record
	 */
	private CacheRecord findRecordByResId(String resId){
		for(Iterator<CacheRecord> iterator = cacheRecords.iterator(); iterator.hasNext();){
			CacheRecord record = iterator.next();
			if(record.getDtFile().getResourceID().equals(resId)){
				return record;
			}
		}
		return null;
	}
	
	/**
	 * OperationResultListener method.
	 * Based on Operation result type, dispatch results to controller and other data operates on it.
	 *
	 * @param operation the operation
	 */
	@Override
	public void onOperationResult(ResultBasedOperation<?> operation)
	{	
		switch(operation.getType())
		{
			case ResultBasedOperation.TYPE_CM_DOWNLOAD: // download
				
				DownloadOperation dlOp = (DownloadOperation)operation;
				
				// autoResult is false when the cache manager itself paused or cancelled the
				// download and has already folded its result in.
				if(dlOp.isAutoResult())
				{
					DownloadOperationResultData dlOpResultData = dlOp.getResult().getData();
					DownloadStatus dlStatus = dlOpResultData.getDlStatus();
					
					CacheRecord opRecord = dlOp.getCacheRecord();
					CacheRecord matchRecord = findMatchingRecord(opRecord.getDtFile());
					
					Assert.assertNotNull(matchRecord);
					
					CacheRecordChange recordChange = null;
					
					switch(dlStatus)
					{
						// The status, size and path are set before removal, so the DELETE change's
						// clone carries the final state.
						case ERROR_NOT_FOUND:
						case ERROR_CONFLICT:
							matchRecord.getFileInfo().setDownloadStatus(dlStatus);
							matchRecord.getFileInfo().setDownloadedSize(dlOpResultData.getDownloadedSize());
							matchRecord.getFileInfo().setCacheFilePath(dlOpResultData.getCacheFilePath());
							recordChange =	removeRecord(matchRecord);
							break;
						
						case PAUSED:
						case ERROR_AUTH:	
						case ERROR_WRITE_FAILURE:
						case ERROR_NETWORK:
						case ERROR_SERVER:
						case ERROR_STORAGE_SPACE:
						case ERROR_STOPPED_BY_REMOTE:
						case COMPLETE:
							FileInfo updatedFileInfo = matchRecord.getFileInfo().clone();
							updatedFileInfo.setDownloadStatus(dlStatus);
							updatedFileInfo.setDownloadedSize(dlOpResultData.getDownloadedSize());
							updatedFileInfo.setCacheFilePath(dlOpResultData.getCacheFilePath());
							
							recordChange =	updateRecord(matchRecord, null, updatedFileInfo);
							break;
						// Other statuses produce no record change.
						default:
							break;
					}
					
					boolean manageRecords = false;
					
					switch(dlStatus)
					{
						case ERROR_NOT_FOUND:
						case ERROR_CONFLICT:
						case PAUSED:
						case COMPLETE:
						case ERROR_STOPPED_BY_REMOTE:
							manageRecords = true;
							break;
						default:
							break;
					}
					
					if(recordChange != null)
						actOnChange(recordChange, manageRecords);
				}
				break;
				
			case ResultBasedOperation.TYPE_CM_FAVORITE: // favorite

				FavoriteOperation favOp = (FavoriteOperation)operation;
				Result<FavoriteOperationResultData> favOpResult = favOp.getResult();
				FavoriteOperationResultData favOpResultData = favOpResult.getData();
				
				if(favOpResultData.getCacheRecordChanges() != null)
					actOnChanges(favOpResultData.getCacheRecordChanges(), true, true);
				
				Controller.getInstance().onCacheManagerEvent(favOpResultData.getFavoriteEvent());
				
				break;
				
			case ResultBasedOperation.TYPE_CM_CONTENT_NEEDED: // content needed

				ContentNeededOperation cnOp = (ContentNeededOperation)operation;
				ContentNeededResultData cnResultData = cnOp.getResult().getData();
				
				// lastAccessedTime is replaced by the content-needed result. That value marks
				// which records count as priority everywhere else.
				if(cnOp.isDownloadContent()){
					lastAccessedTime = cnResultData.getLastAccessedTime();
					actOnChanges(cnResultData.getRecordChanges(), true, true );
				}

				Controller.getInstance().onCacheManagerEvent(cnResultData.getContentEvent());
				break;

			case ResultBasedOperation.TYPE_CM_POPULATE_RECORDS: // populate records
				PopulateRecordsOperation popRecordsOp = (PopulateRecordsOperation)operation;
				Result<List<CacheRecord>> popRecordsResult = popRecordsOp.getResult();

				Event<List<CacheRecord>> popRecordsEvent = new Event<List<CacheRecord>>(EventType.TYPE_CM_POPULATE_RECORDS, popRecordsResult.getData());
				popRecordsEvent.setCallerId(popRecordsOp.getCallerId());

				Controller.getInstance().onCacheManagerEvent(popRecordsEvent);
				break;
		}
		
		// Every finished operation leaves currentOperations, whatever its type.
		removeOperation(operation);
	}
}
