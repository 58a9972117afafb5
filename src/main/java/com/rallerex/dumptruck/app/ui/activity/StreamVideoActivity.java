/*
 * Plays a local or streamed video in a VideoView with a standard MediaController. onCreate shows a
 * preparing dialog. It either passes the local path straight to init or, in streaming mode,
 * requests an auth token with the encoded URL so that init later receives the tokenized URL. init
 * turns the path into a URI and starts playback, and onPrepared hides the dialog. onStop pauses
 * and saves the position, and onStart seeks back to it and resumes.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.BaseMediaActivity;
import com.rallerex.dumptruck.app.util.Helper;

@AnalyticsPage(R.string.analytics_page_name_stream_video)
@MessageReceiverFilter(FilterValue.STREAM)
public class StreamVideoActivity extends BaseMediaActivity implements MediaPlayer.OnPreparedListener {

    // Objects
    private VideoView mVideoView;

    // Variables
    private int mVideoPosition;

    @Override
    protected void initializeMixPanelVariables() {
        MixPanelStringIdentifier = "stream video";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (GlobalVariables.USER_URL.equals("")) {
            finish();
        } else {
            setContentView(R.layout.video);
            mVideoView = (VideoView) findViewById(R.id.myvideoview);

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
    public void init(String urlWithTokenOrLocalPath) {
        if (!isFinishing()) {
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnPreparedListener(this);

            // A streamed URL is parsed as it is, while a local path is first converted to an
            // encoded file URI.
            if (isStreamingMode) {
                mVideoView.setVideoURI(Uri.parse(urlWithTokenOrLocalPath));
            } else {
                mVideoView.setVideoURI(Uri.parse(Helper.getEncodedFileUriForViewIntent(urlWithTokenOrLocalPath)));
            }
            mVideoView.setMediaController(new MediaController(this));
            mVideoView.requestFocus();
            // VideoView keeps this start request and begins playing once the media is prepared.
            mVideoView.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer arg0) {
        if (!isFinishing()) {
            showPreparingDialog(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // mVideoView is null when onCreate finished early for a missing user URL, so nothing is
        // resumed in that case.
        if (mVideoView != null) {
            showPreparingDialog(true);

            if (!mVideoView.isPlaying()) {
                // Seeks before starting so playback resumes where onStop left it; for example, a
                // stop at 42000 ms resumes at 42 s.
                mVideoView.seekTo(mVideoPosition);
                mVideoView.start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mVideoView != null) {
            mVideoView.pause();
            // Read after pausing, so the saved position matches the frame left on screen.
            mVideoPosition = mVideoView.getCurrentPosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stopPlayback runs only when onCreate actually set up the view.
        if (!GlobalVariables.USER_URL.equals("") && mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }
}
