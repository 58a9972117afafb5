/*
 * Base activity for media previews, holding the shared state and error handling for players.
 * onCreate reads the CacheRecord passed in the intent and the streaming flag, then works out
 * mFilePath: the remote file path when streaming, the local cache file otherwise. An
 * AUTH_TOKEN_RECEIVED navigation event stores the tokenized URL and passes it to the subclass's
 * init, while AUTH_TOKEN_ERROR shows the message and closes. On a player error, streaming without
 * network shows a toast, and any other case opens dialog 6, which offers to play the file in an
 * external app.
 */
package com.rallerex.dumptruck.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.activity.FilePreviewActivity;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.MimeTypesUtil;
import com.rallerex.dumptruck.app.util.UiUtil;

import java.util.List;

public abstract class BaseMediaActivity extends FilePreviewActivity implements MediaPlayer.OnErrorListener {

    protected String mFilePath;
    protected boolean isStreamingMode;

    /**
     * Set only when an auth token arrives. While it is set, startExternalPlayer prefers it to the
     * file path.
     */
    protected String fileUrlWithToken;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interactionRecord = (CacheRecord) getIntent().getSerializableExtra("extra_record");
        // The record is added before updateFilePath, which reads the first entry of currentRecords
        // and needs the list to be non-empty.
        currentRecords.add(interactionRecord);
        isStreamingMode = getIntent().getBooleanExtra("isStreamingMode", false);
        updateFilePath();
    }

    /**
     * Sets the current file path (depends on streaming mode)
     */
    protected void updateFilePath() {
        if (isStreamingMode) {
            mFilePath = currentRecords.get(0).getDtFile().getPath();
        } else {
            mFilePath = currentRecords.get(0).getFileInfo().getCacheFilePath();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the preparing dialog on teardown. If it was never shown, the catch in
        // showPreparingDialog absorbs the failure.
        showPreparingDialog(false);
    }

    @Override
    protected void updateUi(List<CacheRecord> currentRecords) {
        super.updateUi(currentRecords);
        // With no record left there is nothing to play, so the activity closes. Otherwise the path
        // is recomputed because the first record may have changed.
        if (currentRecords.size() == 0) {
            finish();
        } else {
            updateFilePath();
        }
    }

    /**
     * Shows (or dismisses) a dialog letting users know that we're setting up this media
     *
     * @param show show (or dismiss) the dialog?
     */
    protected void showPreparingDialog(final boolean show) {
        if (show) {
            final Bundle loadingDialogParams = new Bundle();
            loadingDialogParams.putString("message", getString(R.string.preparing_for_streaming));
            loadingDialogParams.putBoolean("cancelable", true);

            // Uses dialog id 1, the same id the dismiss branch below removes.
            showDialog(1, loadingDialogParams);
        } else {
            try {
                // Android throws IllegalArgumentException when no dialog with this id was ever
                // shown, so dismissing is harmless when nothing is open.
                dismissDialog(1);
            } catch (final IllegalArgumentException e) {
                // the dialog is not shown, nothing to dismiss
            }
        }
    }

    @Override
    protected void performNavigation(final Event event) {
        // The payload is cast to Bundle for both handled types. Other event types are ignored.
        final Bundle payload = (Bundle) event.getData();

        switch (event.getType()) {
            case AUTH_TOKEN_RECEIVED: {
                final String fileUrlWithToken = payload.getString("param.auth.token.url");
                // The URL is stored before init so that a later external-player fallback can reuse
                // it.
                this.fileUrlWithToken = fileUrlWithToken;
                init(fileUrlWithToken);
                break;
            }

            case AUTH_TOKEN_ERROR: {
                final String errorMessage = payload.getString("param.login.error.message");
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                finish();
                break;
            }

        }
    }

    protected abstract void init(String string);

    @Override
    protected Dialog onDialogCreate(final int id, final Bundle args) {
        final Dialog dialog;

        switch (id) {
            // Id 6 is the "play externally?" prompt that showErrorHandling opens. Yes starts the
            // external viewer and closes, and No or cancel just close.
            case 6: {
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.unable_to_play_this_file_internally)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                startExternalPlayer();
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
                break;
            }

            default:
                // Any other id, such as the preparing dialog (id 1), is built by the superclass.
                dialog = super.onDialogCreate(id, args);
        }
        return dialog;
    }

    /**
     * Opens the file in an external viewer, using the tokenized URL when available
     */
    protected void startExternalPlayer() {
        // A tokenized URL needs an explicit MIME type, which is taken from the extension of
        // mFilePath. Without a token only a local cached file can be opened, and in streaming mode
        // nothing is started.
        if (fileUrlWithToken != null) {
            UiUtil.startExternalViewer(this, fileUrlWithToken, MimeTypesUtil.getMimeType(Helper.getFileExtension(mFilePath)));
        } else if (!isStreamingMode) {
            UiUtil.startExternalViewer(this, mFilePath);
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        showErrorHandling();
        showPreparingDialog(false);
        // Returning true tells MediaPlayer the error has been handled, so its completion listener
        // is not called.
        return true;
    }

    protected void showErrorHandling() {
        // if no network and streaming mode, alert user and show error message
        if (!DTApplication.isNetworkReady() && isStreamingMode) {
            DTApplication.getInstance().showToast(R.string.network_not_available);
            return;
        }

        // otherwise offer to play via an external app
        showDialog(6);
    }

    @Override
    public void onLoadingDialogCanceled() {
        // The preparing dialog is created as cancelable, and cancelling it leaves the preview
        // entirely.
        finish();
    }

}
