/*
 * Plays a local or streamed audio file with a MediaPlayer and an on-screen MediaController.
 * onCreate shows a preparing dialog. It either passes the local path straight to init or, in
 * streaming mode, dispatches a REQUEST_AUTH_TOKEN event carrying the encoded URL, so that init is
 * later called with the tokenized URL. init sets the data source and prepares asynchronously;
 * onPrepared hides the dialog, starts playback and attaches the controller through a wrapper that
 * turns player exceptions into logged defaults. onStop pauses and records whether the player was
 * playing so onStart can resume it, and onDestroy stops and releases the player.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.BaseMediaActivity;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;
import java.util.List;

@AnalyticsPage(R.string.analytics_page_name_stream_audio)
@MessageReceiverFilter(FilterValue.STREAM)
public class StreamAudioActivity extends BaseMediaActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener {

    private static final String TAG = StreamAudioActivity.class.getName();

    private String mFileName;
    /**
     * True only while playback is paused by onStop; onStart reads it and clears it.
     */
    private boolean isStopped;

    // Objects
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;

    @Override
    protected void initializeMixPanelVariables() {
        MixPanelStringIdentifier = "stream audio";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no user URL the activity closes before any player or controller exists, which is
        // why onDestroy repeats this check.
        if (GlobalVariables.USER_URL.equals("")) {
            finish();
        } else {
            setContentView(R.layout.audio);

            // Shows the last path segment of the file as the now-playing title.
            updateUi(currentRecords);

            mediaPlayer = new MediaPlayer();
            // The anchor view is set once playback has been prepared
            mediaController = new MediaController(this);

            // The dialog stays up until onPrepared runs, or until init fails to set the data
            // source.
            showPreparingDialog(true);
            if (isStreamingMode) {
                // Get token if we are in streaming mode and use it as the data source when
                // it arrives
                Bundle params = new Bundle();
                params.putString("param.auth.token.url", Helper.getCompleteEncodedUrl(mFilePath));
                dispatchUiEvent(EventType.REQUEST_AUTH_TOKEN, params);
            } else {
                init(mFilePath);
            }
        }
    }

    @Override
    protected void updateUi(List<CacheRecord> records) {
        super.updateUi(records);

        if (records.size() >= 0) {
            mFileName = Helper.getLastPathSegment(mFilePath);
            ((TextView) findViewById(R.id.now_playing_text)).setText(mFileName);
        }
    }

    @Override
    public void init(String urlWithTokenOrLocalPath) {
        // Skips setup when the token or path arrives after the activity has begun finishing.
        if (!isFinishing()) {
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            // The listeners are set before prepareAsync so its prepared or error callback reaches
            // this activity.
            mediaPlayer.setOnPreparedListener(this);

            try {
                mediaPlayer.setDataSource(urlWithTokenOrLocalPath);
                // prepareAsync returns at once; playback starts later, in onPrepared.
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                // All four failure types are handled the same way: log with the path, show the
                // error UI and hide the preparing dialog, so the user is not left waiting on a
                // player that will not prepare.
                DTLog.d(TAG, "Could not open file " + mFilePath + " for playback.", e);
                showErrorHandling();
                showPreparingDialog(false);
            } catch (SecurityException e) {
                DTLog.d(TAG, "Could not open file " + mFilePath + " for playback.", e);
                showErrorHandling();
                showPreparingDialog(false);
            } catch (IllegalStateException e) {
                DTLog.d(TAG, "Could not open file " + mFilePath + " for playback.", e);
                showErrorHandling();
                showPreparingDialog(false);
            } catch (IOException e) {
                DTLog.d(TAG, "Could not open file " + mFilePath + " for playback.", e);
                showErrorHandling();
                showPreparingDialog(false);
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Warn when the network is lost while streaming
        if (!DTApplication.isNetworkReady() && isStreamingMode) {
            DTApplication.getInstance().showToast(R.string.network_not_available);
        }

        // Returning false reports the info as not handled
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (!isFinishing()) {
            showPreparingDialog(false);
            mediaPlayer.start();
            // The controller is attached only after preparation, when the player can report its
            // duration and position, and it is anchored to the main audio view.
            mediaController.setMediaPlayer(control);
            mediaController.setAnchorView(findViewById(R.id.main_audio_view));
            mediaController.setEnabled(true);
            // A timeout of 0 keeps the controls visible until hide is called.
            mediaController.show(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any touch brings back the controls; returning false leaves the event unconsumed.
        mediaController.show(0);
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resume playback only if it was paused in onStop
        if (mediaPlayer != null && isStopped) {
            // isStopped is true only when the player was playing at onStop, so this start resumes
            // a prepared player that onStop paused.
            mediaPlayer.start();
            if (mediaController != null) {
                mediaController.show(0);
            }

            // Cleared so that a later onStart with no pause in between does not call start again.
            isStopped = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStart resumes playback only when this flag is set, so neither the first onStart nor one
        // after a stop before playback began starts an unprepared player.
        isStopped = mediaPlayer != null && mediaPlayer.isPlaying();

        if (mediaController != null) {
            mediaController.hide();
        }

        if (isStopped) {
            // Pauses only a player that was playing, so a player that was never started is left
            // alone.
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same condition as in onCreate, where passing it is the only way a player gets created.
        if (!GlobalVariables.USER_URL.equals("")) {
            if (mediaController != null) {
                mediaController.hide();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                // release frees the player's native resources, and the player must not be used
                // afterwards.
                mediaPlayer.release();
            }
        }
    }

    /**
     * Adapter the MediaController uses to drive the player. Each player call is wrapped in
     * try/catch, so a player in the wrong state logs the exception and yields 0 or false instead
     * of throwing into the controller.
     */
    private MediaController.MediaPlayerControl control = new MediaController.MediaPlayerControl() {

        @Override
        public void start() {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                DTLog.e("", "", e);
            }
        }

        @Override
        public void pause() {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                DTLog.e("", "", e);
            }
        }

        @Override
        public int getDuration() {
            int result = 0;
            try {
                result = mediaPlayer.getDuration();
            } catch (Exception e) {
                DTLog.e("", "", e);
            }
            return result;
        }

        @Override
        public int getCurrentPosition() {
            int result = 0;
            try {
                result = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                DTLog.e("", "", e);
            }
            return result;
        }

        @Override
        public void seekTo(int i) {
            try {
                mediaPlayer.seekTo(i);
            } catch (Exception e) {
                DTLog.e("", "", e);
            }
        }

        @Override
        public boolean isPlaying() {
            boolean result = false;
            try {
                result = mediaPlayer.isPlaying();
            } catch (Exception e) {
                DTLog.e("", "", e);
            }
            return result;
        }

        @Override
        public int getBufferPercentage() {
            // Buffer progress is not reported, so the controller always sees 0%.
            return 0;
        }

        @Override
        public boolean canPause() {
            // Pause and seeking in both directions are always offered to the controller.
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            int result = 0;
            try {
                result = mediaPlayer.getAudioSessionId();
            } catch (Exception e) {
                DTLog.e("", "", e);
            }
            return result;
        }
    };
}
