/*
 * Queues local files for upload to a WebDAV server, sends them one at a time on a background
 * thread, and keeps a record of each outcome in the private file historyList.dat. onEvent is the
 * hub: new file lists and retries add items to queuedUploads, and startUploadWorkerThreadIfNeeded
 * starts an UploadWorker for the head of the queue once the network is ready. The worker reports
 * back through progress, complete or error events and finally UPLOAD_ALL_DONE, which starts the
 * next item. Each outcome is appended to the history and removes its item from the queue. After
 * each change the queue and the newest-first history are pushed to the UI as one template update.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.content.Context;
import android.os.Bundle;

import com.rallerex.dumptruck.app.components.WebdavOperations;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.core.network.HttpClientFactory;
import com.rallerex.dumptruck.app.core.network.UploadFileRequestEntity4x;
import com.rallerex.dumptruck.app.model.WebOps;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadsListController extends Controller {
	/**
	 * Controller-defined return codes that travel in the same "return_code" slot as HTTP statuses;
	 * HTTP statuses run from 100 to 599, so 1 and 2 never clash with them.
	 */
	public static final int PARAM_RETURN_CODE_PROTOCOL_ERROR	= 1;
	public static final int PARAM_RETURN_CODE_CANCELLED			= 2;
	
	/**
	 * Index 0 is the item the current worker is uploading, so cancel and finish logic treat that
	 * position specially; duplicates are kept out by UploadFileModel.equals.
	 */
	private List<UploadFileModel> queuedUploads = new ArrayList<UploadFileModel>();
	private UploadWorker uploadFileWorker;

	/**
	 * Last history id handed out; updateHistoryList pre-increments it, so if the stored ids are 3
	 * and 7 the next entry gets 8, and after a reset ids restart at 1.
	 */
	private long greatestHistoryItemId;
	
	/**
	 * Outer-class field written by the worker thread, so progress events are throttled to at most
	 * one per second across workers.
	 */
	private long lastProgressUpdate;
	private static final long PROGRESS_UPDATE_TIMEOUT = 1000;

	/**
	 * One-shot flag consumed by the next sendCurrentsAndHistoryToUI call.
	 */
	private boolean sendInsufficientStorage;
	/**
	 * Re-armed by a new upload list or an empty queue, so the insufficient-storage notice appears
	 * at most once per batch.
	 */
	boolean isInsufficientStorageNotificationEnabled;

	public UploadsListController()
	{
		greatestHistoryItemId = findGreatestHistoryItemId();
	}
	
	/**
	 * Returns 0 when the file is missing or unreadable; entries whose itemId is absent or the text
	 * "null" are skipped, while other non-numeric text makes Long.valueOf throw.
	 */
	private long findGreatestHistoryItemId()
	{
		long greatestHistoryItemId = 0;
		ArrayList<HashMap<String, String>> historyList = deserializeHistoryList("historyList.dat");

		if (historyList != null)
		{
			for (HashMap<String, String> map :historyList)
			{
				String historyIdString = map.get("itemId");
		       
				if (historyIdString == null || historyIdString.equals("null"))
				{
					continue;
				}
				
				long currentHistoryItemId = Long.valueOf(historyIdString);
				if (currentHistoryItemId > greatestHistoryItemId)
				{
					greatestHistoryItemId = currentHistoryItemId;
				}
			}
		}
		
		return greatestHistoryItemId;
	}
	
	@Override
	public boolean onEvent(Event<?> anyEvent)
	{
		switch (anyEvent.getType())
		{
			case UPLOAD_FILE_LIST:
				
				Event<Bundle> event = (Event<Bundle>) anyEvent;
				
				handleUploadFileList(event.getData());
				return true;
			case NETWORK_ON:

				// start processing the queued uploads
				startUploadWorkerThreadIfNeeded();
				return true;
			case UPLOAD_FILE_COMPLETE:
				
				event = (Event<Bundle>) anyEvent;
				// The model here is the worker's clone; since equals compares only the two paths,
				// updateHistoryList can still remove the matching queued item.
				UploadFileModel fileModelUpload = (UploadFileModel)event.getData().getSerializable("file_model");

				// Once a reset has started, results from the aborted worker are dropped because
				// UPLOAD_RESET_CLEANUP clears the queue and history anyway.
				if (!uploadFileWorker.isResetInitiated())
				{
					updateHistoryList(fileModelUpload, event.getData().getInt("return_code"), true);
					
					Bundle data = new Bundle();
					data.putString("param.browse.new.path", fileModelUpload.getRemoteFolderPath());
					// Tells the browsing side that the target folder changed so it does not show a
					// stale listing.
					DTMessageManager.dispatchDataEvent(EventType.INVALIDATE_BROWSING_CACHE, data);

					sendCurrentsAndHistoryToUI();
				}
				
				return true;
			case UPLOAD_FILE_ERROR:
				event = (Event<Bundle>) anyEvent;
				
				if (!uploadFileWorker.isResetInitiated())
				{
					// Runs before sendCurrentsAndHistoryToUI so a 507 sets the flag that goes out
					// in this same update.
					handleReturnCode(event.getData().getInt("return_code"));
					updateHistoryList((UploadFileModel)event.getData().getSerializable("file_model"), event.getData().getInt("return_code"), false);
					sendCurrentsAndHistoryToUI();
				}
				
				return true;
			case TEMPLATE_REQUEST:

				event = (Event<Bundle>) anyEvent;
				
				if (checkTemplateRequest(event, FilterValue.UPLOADS))
				{
					// Send the uploads and the upload history
					sendCurrentsAndHistoryToUI();
					return true;
				}
				return false;
			case UPLOAD_FILE_PROGRESS_UPDATE:
				
				event = (Event<Bundle>) anyEvent;

				if (!uploadFileWorker.isResetInitiated())
				{
					UploadFileModel fileModel = (UploadFileModel)event.getData().getSerializable("file_model");
					
					// Progress is written to the queued object, not to the worker's clone, because
					// the UI is sent copies of queuedUploads.
					int index = queuedUploads.indexOf(fileModel);
					
					if (index > -1)
					{
						queuedUploads.get(index).setProgress(event.getData().getLong("file_progress"));
					}
					
					sendCurrentsAndHistoryToUI();
				}
				
				return true;
			case UPLOAD_ALL_DONE:

				if (!uploadFileWorker.isResetInitiated())
				{
					// Clearing the reference is what lets startUploadWorkerThreadIfNeeded create
					// the next worker.
					uploadFileWorker = null;
					startUploadWorkerThreadIfNeeded();
				}
				else
				{
					uploadFileWorker = null;
				}

				// An empty queue ends the batch, so the next 507 may be reported again.
				if (queuedUploads.size() == 0)
				{
					isInsufficientStorageNotificationEnabled = true;
				}
				
				return true;
			case UPLOAD_FILE_CANCEL_INITIATED:
				event = (Event<Bundle>) anyEvent;
				Bundle cancelBundle = event.getData();
				// A key built only from the two paths, which is all equals compares, so it matches
				// the queued item.
				UploadFileModel cancelledItem = new UploadFileModel(cancelBundle.getString("localFilePath"), cancelBundle.getString("remoteFolderPath"));
				
				int cancelItemIndex = queuedUploads.indexOf(cancelledItem);

				if (cancelItemIndex > -1)
				{
					// Only the head item has a running worker; if the worker declines the cancel,
					// no finish event is sent and the upload carries on. Items further back never
					// started, so they finish at once.
					if (cancelItemIndex == 0 && uploadFileWorker != null)
					{
						if (uploadFileWorker.cancel())
						{
							DTMessageManager.dispatchDataEvent(EventType.UPLOAD_FILE_CANCEL_FINISH, cancelBundle);
						}
					}
					else
					{
						DTMessageManager.dispatchDataEvent(EventType.UPLOAD_FILE_CANCEL_FINISH, cancelBundle);
					}
				}
				
				return true;
			case UPLOAD_FILE_CANCEL_FINISH:
				event = (Event<Bundle>) anyEvent;
				cancelBundle = event.getData();
				cancelledItem = new UploadFileModel(cancelBundle.getString("localFilePath"), cancelBundle.getString("remoteFolderPath"));
				
				cancelItemIndex = queuedUploads.indexOf(cancelledItem);
				
				if (cancelItemIndex > -1)
				{
					if (cancelItemIndex == 0)
					{
						// The cancelled worker suppresses its own UPLOAD_ALL_DONE, so its
						// reference is dropped here instead, letting the next item start.
						uploadFileWorker = null;
					}

					// Also removes the item from the queue, as updateHistoryList always does.
					updateHistoryList(cancelledItem, PARAM_RETURN_CODE_CANCELLED, false);
					startUploadWorkerThreadIfNeeded();
					sendCurrentsAndHistoryToUI();
				}
				
				return true;
			case UPLOAD_FILE_RETRY:
				event = (Event<Bundle>) anyEvent;
				Bundle eventBundle = event.getData();
				String targetItemIdString = eventBundle.getString("itemId");
				
				// The failed entry leaves the history and its paths are queued again as a one-file
				// list; an unknown id leaves nothing to retry.
				HashMap<String, String> removedItem = removeHistoryItem(targetItemIdString);
				
				if (removedItem != null)
				{
					Bundle bundle = new Bundle();
					bundle.putString("param.upload.base.path", removedItem.get("remoteFolderPath"));
					
					ArrayList<String> list = new ArrayList<String>();
					list.add(removedItem.get("localFilePath"));
					
					bundle.putStringArrayList("param.upload.file.list", list);
					
					handleUploadFileList(bundle);
				}
				return true;
			case UPLOAD_RESET_INITIATED:
				if (uploadFileWorker != null)
				{
					// Flags the worker so it aborts its request and sends no further events;
					// cleanup follows through a separate event.
					uploadFileWorker.setResetInitiated();
				}
				DTMessageManager.dispatchDataEvent(EventType.UPLOAD_RESET_CLEANUP);
				return true;
			case UPLOAD_RESET_CLEANUP:
				uploadFileWorker = null;
				queuedUploads.clear();
				// Writes an empty list rather than deleting the file, so later reads yield an
				// empty history.
				serializeHistoryList(new ArrayList<HashMap<String, String>>(), "historyList.dat");
				greatestHistoryItemId = 0;
				DTMessageManager.dispatchDataEvent(EventType.UPLOAD_RESET_COMPLETE);
				return true;
			case UPLOAD_HISTORY_LIST_CLEANUP:
				serializeHistoryList(new ArrayList<HashMap<String, String>>(), "historyList.dat");
				greatestHistoryItemId = 0;
				sendCurrentsAndHistoryToUI();
				return true;
		}

		return false;
	}
	
	private void handleReturnCode(int returnCode)
	{
		// 507 is the WebDAV Insufficient Storage status; the enable flag is cleared so later 507s
		// in the batch only set history entries.
		if (returnCode == 507 && isInsufficientStorageNotificationEnabled)
		{
			isInsufficientStorageNotificationEnabled = false;
			sendInsufficientStorage = true;
		}
	}

	private void sendCurrentsAndHistoryToUI()
	{
		Bundle bundle = new Bundle();
		
		// A separate list so the bundle holds a snapshot of the queue at this moment.
		ArrayList<UploadFileModel> uploads = new ArrayList<UploadFileModel>();
		uploads.addAll(queuedUploads);
		
		bundle.putSerializable("uploads_list", uploads);

		ArrayList<HashMap<String, String>> hl = deserializeHistoryList("historyList.dat");
		if (hl == null)
		{
			hl = new ArrayList<HashMap<String,String>>();
		}
		else
		{
			// newest items first
			Collections.reverse(hl);
		}
		
		bundle.putSerializable("history_list", hl);
		bundle.putBoolean("param.uploads.injected", true);

		if (sendInsufficientStorage)
		{
			bundle.putBoolean("insufficient_storage", true);
			// reset insufficient storage flag
			sendInsufficientStorage = false;
		}
		
		DTMessageManager.dispatchTemplateUpdate(FilterValue.UPLOADS, bundle);
	}

	public void updateHistoryList(UploadFileModel fileModel, int returnCode, boolean success)
	{
		// Every call reads the whole history file, appends one entry and writes the whole file
		// back.
		ArrayList<HashMap<String, String>> historyItems = deserializeHistoryList("historyList.dat");
		if (historyItems == null)
		{
			historyItems = new ArrayList<HashMap<String, String>>();
		}
		
		// A missing file is reported as InvalidFilePath before any return code is checked.
		File file = new File(fileModel.getLocalFilePath());
		
		HashMap<String, String> historyItem = new HashMap<String, String>();
		// Pre-increment keeps ids unique and rising within the file.
		historyItem.put("itemId", String.valueOf(++greatestHistoryItemId));
		historyItem.put("fileName", file.getName());
		historyItem.put("localFilePath", fileModel.getLocalFilePath());
		historyItem.put("remoteFolderPath", fileModel.getRemoteFolderPath());
		
		if (success)
		{
			// Size and time are recorded only for successes; the size is stored already formatted
			// as text.
			historyItem.put("fileSize", Util.formatSize(file.length(), false));
			historyItem.put("fileStatus", "UploadSuccess");
			historyItem.put("fileUpldSuccessTime", String.valueOf(System.currentTimeMillis()));
		}
		else
		{
			if(!file.exists())
			{
				historyItem.put("fileStatus", "InvalidFilePath");
			}
			else if (returnCode == 507)
			{
				historyItem.put("fileStatus", "InsufficientStorage");
			}
			else if (returnCode == PARAM_RETURN_CODE_PROTOCOL_ERROR)
			{
				historyItem.put("fileStatus", "UploadFailedProtocolError");
			}
			else if (returnCode == PARAM_RETURN_CODE_CANCELLED)
			{
				historyItem.put("fileStatus", "UploadCancelled");
			}
			else
			{
				historyItem.put("fileStatus", "UploadFailed");
			}
		}

		// the fileModel has now been processed
		queuedUploads.remove(fileModel);
		historyItems.add(historyItem);
		
		serializeHistoryList(historyItems, "historyList.dat");
	}
	
	private HashMap<String, String> removeHistoryItem(String targetItemIdString)
	{
		// Throws NumberFormatException on a null or non-numeric id.
		long targetItemId = Long.parseLong(targetItemIdString);
		HashMap<String, String> removedItem = null;
		
		ArrayList<HashMap<String, String>> historyItems = deserializeHistoryList("historyList.dat");
		if (historyItems == null)
		{
			historyItems = new ArrayList<HashMap<String, String>>();
		}

		for (HashMap<String, String> item : historyItems)
		{
			long itemId = Long.parseLong(item.get("itemId"));
			
			if (itemId == targetItemId)
			{
				// The loop breaks right after this removal, so the iterator is never advanced over
				// the changed list, which would otherwise throw ConcurrentModificationException.
				historyItems.remove(item);
				removedItem = item;
				break;
			}
		}

		// The file is rewritten even when no entry matched.
		serializeHistoryList(historyItems, "historyList.dat");
		
		return removedItem;
	}
	
	private void handleUploadFileList(Bundle data)
	{
		ArrayList<String> localFilesPaths;

		// A new batch re-arms the insufficient-storage notice.
		isInsufficientStorageNotificationEnabled = true;

		localFilesPaths = data.getStringArrayList("param.upload.file.list");
		String remoteFolderPath = data.getString("param.upload.base.path");

		for (String localFilePath : localFilesPaths)
		{
			UploadFileModel uploadItem = new UploadFileModel(localFilePath, remoteFolderPath);
			// Contains uses equals on both paths, so re-adding a file to the same folder while it
			// is queued is ignored.
			if (!queuedUploads.contains(uploadItem))
			{
				queuedUploads.add(uploadItem);
			}
		}

		// start processing the queued uploads
		startUploadWorkerThreadIfNeeded();

		sendCurrentsAndHistoryToUI();
	}

	private void startUploadWorkerThreadIfNeeded()
	{
		// All three conditions are needed: one worker at a time, network ready, and a non-empty
		// queue. The worker gets a clone, so its model is not the queued object.
		if (DTApplication.isNetworkReady() && uploadFileWorker == null && queuedUploads.size() > 0)
		{
			uploadFileWorker = new UploadWorker(queuedUploads.get(0).clone());
			uploadFileWorker.start();
		}
	}

	public void serializeHistoryList(ArrayList<HashMap<String, String>> historyList, String fileName)
	{
		// delete previous DAT file before writing a new one...
		this.mAppContext.deleteFile(fileName);
		// Failures are logged and swallowed. If the write fails after the delete, the file is
		// gone and reads return null.
		try (FileOutputStream fStream = this.mAppContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream oStream = new ObjectOutputStream(fStream))
		{
			oStream.writeObject(historyList);
			oStream.flush();
		}
		catch (Exception e)
		{
			DTLog.w("", "", e);
		}
	}

	public ArrayList<HashMap<String, String>> deserializeHistoryList(String fileName)
	{
		ArrayList<HashMap<String, String>> list = null;

		try (FileInputStream fis = this.mAppContext.openFileInput(fileName);
			ObjectInputStream in = new ObjectInputStream(fis))
		{
			// Callers treat the null returned for a missing file, read failure or unknown class as
			// an empty history.
			list = (ArrayList<HashMap<String, String>>) in.readObject();
		}
		catch (FileNotFoundException e)
		{
			DTLog.d("", "", e);
		}
		catch (IOException e)
		{
			DTLog.w("", "", e);
		}
		catch (ClassNotFoundException e)
		{
			DTLog.e("", "", e);
		}
		return list;
	}
	
	/**
	 * Uploads one file with an HTTP PUT and reports progress, the result and then UPLOAD_ALL_DONE
	 * back through DTMessageManager events.
	 */
	private class UploadWorker extends Thread implements UploadFileRequestEntity4x.FileUploadProgressListener
	{
		/**
		 * Set from the controller thread and read here between blocking steps, hence volatile.
		 */
		private volatile boolean isCancelled;
		private volatile boolean isResetInitiated;
		/**
		 * Last byte count from the entity callback; cancel compares it against 100.
		 */
		private long actualProgress;
		private UploadFileModel fileModel;
		/**
		 * Created under the lock so setResetInitiated and cancel can abort the live request and
		 * entity.
		 */
		private HttpPut putMethod;
		private UploadFileRequestEntity4x fileEntity;

		private UploadWorker(UploadFileModel fileModel)
		{
			this.fileModel = fileModel;
		}
		
		@Override
		public void run()
		{
			// The bail branch falls through to the final block, so UPLOAD_ALL_DONE is still sent
			// and the controller can move on.
			if (this.fileModel == null || !DTApplication.isNetworkReady())
			{
				// bail...
			}
			else
			{
				boolean requestHandled = false;
				// Stays 0 if the file is missing or an exception is thrown, which leads to
				// UPLOAD_FILE_ERROR; updateHistoryList then records InvalidFilePath or
				// UploadFailed.
				int statusCode = 0;

				try
				{
					File file = new File(this.fileModel.getLocalFilePath());

					if (file.exists())
					{
						long availableSpace = WebOps.getAvailableSpace();

						synchronized(this)
						{
							// Cancel and reset are re-checked after each blocking network call,
							// returning quietly so no events are sent.
							if (this.isResetInitiated || this.isCancelled)
							{
								return;
							}
						}
						
						if (availableSpace == -1)
						{
							// Used when the available space cannot be read.
							statusCode = PARAM_RETURN_CODE_PROTOCOL_ERROR;
						}
						else
						{
							// A 10 MB file with 5 MB free is failed here with 507 without any
							// request being sent.
							if (file.length() > availableSpace)
							{
								requestHandled = false;
								statusCode = 507;
							}
							else
							{
								String finalFileName = null;

								// Existence of the same name in the target folder decides whether
								// a new name must be chosen.
								boolean isRemoteFileExists = WebdavOperations.checkResourceExists(Helper.jointPath(this.fileModel.getRemoteFolderPath(), file.getName()));

								if (isRemoteFileExists)
								{
									synchronized(this)
									{
										if (this.isResetInitiated || this.isCancelled)
										{
											return;
										}
									}

									// request a different file name to avoid a name collision
									finalFileName = Util.formatFileName(file.getName(), this.fileModel.getRemoteFolderPath());
								}
								else
								{
									// use the current file name
									finalFileName = file.getName();
								}
								HttpResponse rsp;
								
								synchronized(this)
								{
									if (this.isResetInitiated || this.isCancelled)
									{
										return;
									}

									// The request and entity are built inside the lock so an abort
									// from another thread either prevents them or finds them set.
									this.putMethod = new HttpPut(WebdavOperations.getCompleteUrl(Helper.encodePath(Helper.jointPath(this.fileModel.getRemoteFolderPath(), finalFileName))));
									this.fileEntity = new UploadFileRequestEntity4x(file, Util.getFileType(file.getName(), "application/octet-stream"), this);
					
									this.putMethod.setEntity(this.fileEntity);
								}

								DefaultHttpClient client = HttpClientFactory.get4xClient();
								// Executed outside the lock so cancel and setResetInitiated can
								// take it and abort the transfer mid-flight.
								rsp = client.execute(this.putMethod);
								statusCode = rsp.getStatusLine().getStatusCode();
								this.putMethod.abort();
							}
						}
					}
				}
				catch (HttpException e)
				{
					DTLog.w("", "", e);
				}
				catch (IOException e)
				{
					DTLog.d("", "", e);
				}
				
				// 201 Created or 204 No Content
				if (statusCode == 201 || statusCode == 204)
				{
					// Only 201 and 204 count as success; any other status, including 507, yields
					// an error event.
					requestHandled = true;
				}

				Bundle bundle = new Bundle();
				bundle.putSerializable("file_model", fileModel);
				bundle.putInt("return_code", statusCode);

				EventType event = EventType.UPLOAD_FILE_COMPLETE;
				if (!requestHandled)
				{
					event = EventType.UPLOAD_FILE_ERROR;
				}

				// The final check and the dispatch share the lock, so a racing cancel or reset
				// lands either before the check, suppressing the event, or after the dispatch.
				synchronized(this)
				{
					if (this.isResetInitiated || this.isCancelled)
					{
						return;
					}
					
					DTMessageManager.dispatchDataEvent(event, bundle);
				}
			}
			
			synchronized(this)
			{
				// A cancelled or reset worker sends no UPLOAD_ALL_DONE; the controller clears its
				// reference on cancel finish or cleanup instead.
				if (this.isResetInitiated || this.isCancelled)
				{
					return;
				}

				// this worker is done
				DTMessageManager.dispatchDataEvent(EventType.UPLOAD_ALL_DONE);
			}
		}

		@Override
		public synchronized void uploadProgressChanged(long progress)
		{
			this.actualProgress = progress;

			if (!this.isResetInitiated && !this.isCancelled)
			{
				if (System.currentTimeMillis() - lastProgressUpdate > PROGRESS_UPDATE_TIMEOUT)
				{
					lastProgressUpdate = System.currentTimeMillis();

					Bundle data = new Bundle();
					data.putSerializable("file_model", fileModel);
					data.putLong("file_progress", progress);
					DTMessageManager.dispatchDataEvent(EventType.UPLOAD_FILE_PROGRESS_UPDATE, data);
				}
			}
		}
		
		public synchronized void setResetInitiated()
		{
			this.isResetInitiated = true;

			// Aborting the in-flight PUT makes client.execute return or throw, so run reaches its
			// checks and stops.
			if (this.putMethod != null)
			{
				this.putMethod.abort();
			}
		}
		
		public boolean isResetInitiated()
		{
			return this.isResetInitiated;
		}

		/**
		 * Returns false, and the upload continues, when progress has reached 100 and no cancel was
		 * recorded earlier.
		 */
		public synchronized boolean cancel()
		{
			// Only consider the cancel request while the progress is below 100
			if (this.actualProgress < 100)
			{
				this.isCancelled = true;
			}

			if (this.isCancelled && this.fileEntity != null)
			{
				this.fileEntity.abort();
			}
			
			return isCancelled;
		}
	}
	
	/**
	 * Identity is the pair of local path and remote folder; progress is excluded from equals, so
	 * queue lookups match regardless of progress.
	 */
	public static class UploadFileModel implements Serializable, Cloneable
	{
		public UploadFileModel(String localFilePath, String remoteFolderPath)
		{
			this.localFilePath = localFilePath;
			this.remoteFolderPath = remoteFolderPath;
		}
		
		public String getLocalFilePath()
		{
			return localFilePath;
		}
		
		public String getRemoteFolderPath()
		{
			return remoteFolderPath;
		}

		private String localFilePath;
		private String remoteFolderPath;
		private long progress;
		
		public void setProgress(long progress)
		{
			this.progress = progress;
		}
		
		public long getProgress()
		{
			return this.progress;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof UploadFileModel && this.localFilePath.equals(((UploadFileModel) o).getLocalFilePath()) && this.remoteFolderPath
					.equals(((UploadFileModel) o).getRemoteFolderPath());
		}
		
		/**
		 * A deep clone with all the values.
		 */
		@Override
		protected UploadFileModel clone()
		{
			// Progress is copied so the worker's model starts with the queued item's current
			// value.
			UploadFileModel clone = new UploadFileModel(localFilePath, remoteFolderPath);
			clone.progress = this.progress;
			return clone;
		}
	}
}
