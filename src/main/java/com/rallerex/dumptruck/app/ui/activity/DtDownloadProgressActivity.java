/*
 * Fetches one cache record's content with a progress bar, then opens, shares or plays it. onCreate
 * reads the record and mode flags from the intent and asks the Controller to repopulate that
 * record. The resulting populate event stores the fresh record and requests its content. The
 * content-needed reply and later record-change events feed actOnUpdates. That method either
 * launches a viewer and finishes, or redraws progress through updateUi. The screen finishes at
 * once when USER_URL is empty.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.ContentNeededEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.control.Controller;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.OnFinishListener;
import com.rallerex.dumptruck.app.util.UiUtil;
import com.rallerex.dumptruck.app.util.Util;

import java.util.ArrayList;
import java.util.List;

@AnalyticsPage(R.string.analytics_page_name_download_file)
public class DtDownloadProgressActivity extends DtActivity implements EventListener {

	/**
	 * Maximum of the progress bar, so the computed percentage is set on it directly.
	 */
	private static final int MAX_PROGRESS = 100;

	private ProgressBar progressBar;
	private TextView downloadStatusTV;
	private CacheRecord record;

	private boolean isShareMode;
	private boolean isExternalOpen;
	/**
	 * Set when the content request reports any outdated file; never cleared, and it overrides
	 * every status message.
	 */
	private boolean isOutdated;

	/**
	 * Until the content reply arrives, record changes only update the record and do not trigger
	 * actions. Some error statuses also keep showing "downloading" during that time.
	 */
	private boolean isContentEventReceived;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (GlobalVariables.USER_URL.equals("")) {
			finish();
		} else {
			initVariables();
			List<CacheRecord> records = new ArrayList<CacheRecord>();
			records.add(record);
			Controller.getInstance().populateRecords(records, true, callerId);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void onEventReceived(Event event) {

		switch (event.getType()) {

		case TYPE_CM_POPULATE_RECORDS:

			if (event.getCallerId() == callerId) {

				Event<List<CacheRecord>> popRecordsEvent = event;

				// One record was sent, so the reply's first element replaces the one taken from
				// the intent.
				record = popRecordsEvent.getData().get(0);

				List<DtFile> dtFiles = new ArrayList<DtFile>();
				dtFiles.add(record.getDtFile());

				Controller.getInstance().contentNeeded(dtFiles, false, callerId);

			}
			break;

		case TYPE_CM_RECORDS_CHANGE:

			Event<List<CacheRecordChange>> crcEvent = event;
			List<CacheRecordChange> changes = crcEvent.getData();

			DtFile localFile = record.getDtFile();

			for (CacheRecordChange change : changes) {

				CacheRecord changeRecord = change.getResourceData();
				DtFile changeFile = changeRecord.getDtFile();

				// Unlike the browse screen, this match also covers folders. Every matching change
				// is applied, not just the first.
				if (localFile.getResourceID().equals(changeFile.getResourceID()) && localFile.getPath().equals(changeFile.getPath())
						&& localFile.getEtag().equals(changeFile.getEtag())) {

					switch (change.getType()) {

						// DELETE and CREATE apply the differences NodeUtils computes between the
						// held record and the change's record; UPDATE applies the change as given.
						case DELETE:
							NodeUtils.updateCacheRecord(record, NodeUtils.compareCacheRecords(record, changeRecord));
							break;
						case UPDATE:
							NodeUtils.updateCacheRecord(record, change);
							break;
						case CREATE:
							NodeUtils.updateCacheRecord(record, NodeUtils.compareCacheRecords(record, changeRecord));
							break;

					}

					/* if content event was received at least once */
					if (isContentEventReceived) {
						actOnUpdates();
					}

				}

			}

			break;

		case TYPE_CM_CONTENT_NEEDED:
			if (event.getCallerId() == callerId) {

				// Set before actOnUpdates so updateUi already sees the content reply as received.
				isContentEventReceived = true;

				Event<ContentNeededEventData> cnEvent = event;
				ContentNeededEventData cnEventData = cnEvent.getData();

				List<DtFile> outdatedFiles = cnEventData.getOutdatedFiles();
				if (outdatedFiles.size() > 0) {
					isOutdated = true;
				}

				actOnUpdates();

			}

			break;

		default:
			super.onEventReceived(event);
			break;

		}

	}

	private void initVariables() {

		record = (CacheRecord) getIntent().getSerializableExtra("extra_record");

		isShareMode = getIntent().getBooleanExtra("extra_is_share_via", false);
		isExternalOpen = getIntent().getBooleanExtra("extra_is_external_open", false);

	}

	private void updateUi() {

		// The layout is inflated on the first update only, so the screen shows none of its own
		// views until then.
		if (progressBar == null) {

			setContentView(R.layout.downloadstatus_row);
			progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
			progressBar.setMax(MAX_PROGRESS);
			downloadStatusTV = (TextView) findViewById(R.id.filestatus);

		}

		FileInfo info = record.getFileInfo();
		DtFile file = record.getDtFile();

		final int progress = Helper.getProgressPercent(info.getDownloadedSize(), file.getContentLength());
		progressBar.setProgress(progress);

		if (isOutdated) {
			downloadStatusTV.setText(getString(R.string.outdated_please_refresh_your_listing));
		} else {

			// IN_PROGRESS and COMPLETE show "downloaded of total, percent". NONE, PENDING and
			// PAUSED show the plain downloading text. Cancelled, not-found and conflict show the
			// outdated message.
			switch (info.getDownloadStatus()) {

				case NONE:
				case PENDING:
				case PAUSED:
					downloadStatusTV.setText(getString(R.string.downloading));
					break;
				case COMPLETE:
				case IN_PROGRESS:
					downloadStatusTV.setText(Util.formatSize(info.getDownloadedSize(), false) + " " + getString(R.string.of) + " "
							+ Util.formatSize(file.getContentLength(), false) + ", " + progress + getString(R.string.is_downloaded));
					break;
				case CANCELLED:
				case ERROR_NOT_FOUND:
				case ERROR_CONFLICT:
					downloadStatusTV.setText(getString(R.string.outdated_please_refresh_your_listing));
					break;
				case ERROR_STORAGE_SPACE:
					downloadStatusTV.setText(getString(R.string.not_enough_storage_space));
					break;
				case ERROR_NETWORK:
					downloadStatusTV.setText(getString(R.string.network_not_available));
					break;
				case ERROR_SERVER:
					downloadStatusTV.setText(getString(R.string.server_overloaded));
					break;
				case ERROR_AUTH:
				case ERROR_STOPPED_BY_REMOTE:
				case ERROR_WRITE_FAILURE:
				case ERROR_CACHE_SIZE_TOO_SMALL:
					// These four statuses show the cache-size message only after the content
					// reply; before it they read as downloading.
					if (isContentEventReceived) {
						downloadStatusTV.setText(getString(R.string.increase_cache_size));
					} else {
						downloadStatusTV.setText(getString(R.string.downloading));
					}
					break;
			}

		}

	}

	private void actOnUpdates() {

		// Once finish() has been called, later events must not relaunch a viewer.
		if (!isFinishing()) {

			FileInfo info = record.getFileInfo();
			DtFile dtFile = record.getDtFile();

			switch (info.getDownloadStatus()) {

				case COMPLETE:

					// In share mode the screen closes when the share menu's listener fires, or at
					// once with a toast if no app can take the MIME type.
					if (isShareMode) {

						String mime = Util.getFileType(record.getDtFile().getName());
						boolean appsFound = UiUtil.showShareMenu(mime,
								Uri.parse(Helper.getEncodedFileUriForViewIntent(info.getCacheFilePath())), this, new OnFinishListener() {

									@Override
									public void onFinish() {

										DtDownloadProgressActivity.this.finish();
									}

								});

						if (!appsFound) {

							Toast.makeText(this, R.string.no_applications_found, Toast.LENGTH_LONG).show();
							finish();

						}

					} else if (isExternalOpen) {

						UiUtil.startExternalViewer(this, record);

						finish();

					} else if (Helper.isImageViewable(dtFile.getName())) {

						finish();

					} else if (isVideoOrAudio(dtFile)) {

						startLocalVideoOrAudioViewer(record, false);
						finish();

					} else {

						UiUtil.startExternalViewer(this, record);
						finish();
					}

					// Redraws only if the layout already exists, so no views are inflated for a
					// screen that is closing.
					if (progressBar != null) {
						updateUi();
					}

					break;

				case IN_PROGRESS:

					// Share and external-open modes wait for COMPLETE and only show progress
					// meanwhile.
					if (isShareMode || isExternalOpen) {
						updateUi();
					} else {

						if (!isExternalOpen) {

							if (DTApplication.isNetworkReady()) {

								// Without a ready network, or for types with no early path, the
								// progress view is refreshed instead. Video or audio on API levels
								// above HONEYCOMB starts the player in streaming mode before the
								// download ends.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && isVideoOrAudio(dtFile)) {

									startLocalVideoOrAudioViewer(record, true);
									finish();

								} else if (Helper.isImageViewable(dtFile.getName())) {

									finish();

								} else {
									updateUi();
								}

							} else {
								updateUi();
							}

						}

					}

					break;
				default:
					updateUi();
			}

		}

	}

	private boolean isVideoOrAudio(DtFile dtFile) {

		return Util.isVideo(dtFile.getName()) || Util.isAudio(dtFile.getName());

	}

	private void startLocalVideoOrAudioViewer(CacheRecord record, boolean isStreamingMode) {

		// Any name not recognised as video gets the audio player; callers pass this method only
		// video or audio files.
		Class<?> viewerClass = (Util.isVideo(record.getDtFile().getName())) ? StreamVideoActivity.class : StreamAudioActivity.class;

		Intent intent = new Intent(this, viewerClass);

		intent.putExtra("extra_record", record);
		intent.putExtra("isStreamingMode", isStreamingMode);
		startActivity(intent);

	}

	@Override
	public void finish() {

		super.finish();

	}

}
