package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamActivitiesTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * StreamAudioActivity plays a song from the cache; StreamVideoActivity streams a video
     * from the URL with the token that the server gives, which plays without the password; the
     * preview menu's share goes to the download screen.
     */
    @Test
    public void playCachedAudioAndStreamVideo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The phone's player: it plays any source, and the test keeps the players made
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String user = AppHost.userWith("song.mp3", "audio bytes", "clip.mp4", "video bytes");
        Activity main = AppHost.logIn(user, "secret1");
        ListView list = OpenFilesHost.browseList(main, 2);

        // Opened once (downloaded and handed on), the song is in the cache; opened again it plays
        Activity progress = AppHost.start(new Intent(app, DtDownloadProgressActivity.class)
                .putExtra("extra_record", OpenFilesHost.record(list, "song.mp3")).putExtra("extra_is_external_open", true));
        AppHost.nextIntent(progress);
        progress = AppHost.start(new Intent(app, DtDownloadProgressActivity.class)
                .putExtra("extra_record", OpenFilesHost.record(list, "song.mp3")));
        Intent play = AppHost.nextIntent(progress);
        assertFalse(play.getBooleanExtra("isStreamingMode", true));
        Activity audio = AppHost.start(play);
        String cached = ((CacheRecord) play.getSerializableExtra("extra_record")).getFileInfo().getCacheFilePath();
        assertEquals("audio bytes", new String(Files.readAllBytes(Paths.get(cached)), "UTF-8"));
        AppHost.idleUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(cached), players.get(0).getDataSource());
        assertEquals("song.mp3", ((TextView) audio.findViewById(R.id.now_playing_text)).getText().toString());
        audio.finish();

        Activity video = AppHost.start(new Intent(app, StreamVideoActivity.class)
                .putExtra("extra_record", OpenFilesHost.record(list, "clip.mp4")).putExtra("isStreamingMode", true));
        ShadowVideoView screen = shadowOf((VideoView) video.findViewById(R.id.myvideoview));
        AppHost.idleUntil(() -> screen.getVideoURIString() != null && screen.getCurrentVideoState() == ShadowVideoView.START);
        HttpURLConnection stream = (HttpURLConnection) new URL(screen.getVideoURIString()).openConnection();
        try (InputStream in = stream.getInputStream()) {
            assertEquals("video bytes", new String(in.readAllBytes(), "UTF-8"));
        }

        // The preview menu's share hands the file to the download screen in share mode
        OpenFilesHost.barMenu(video, 12).performIdentifierAction(12, 0);
        Intent share = AppHost.nextIntent(video);
        assertEquals(DtDownloadProgressActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("clip.mp4", ((CacheRecord) share.getSerializableExtra("extra_record")).getDtFile().getName());
        assertTrue(share.getBooleanExtra("extra_is_share_via", false));
    }

    /**
     * Streamed audio that the user leaves while it is being prepared plays on return, with
     * no error shown.
     */
    @Test
    public void streamedAudioLeftWhilePreparedPlaysOnReturn() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 5000));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As on the phone, a call that the player's state does not allow puts it in error
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        Activity main = AppHost.logIn(AppHost.userWith("song.mp3", "audio bytes"), "secret1");
        CacheRecord song = OpenFilesHost.record(OpenFilesHost.browseList(main, 1), "song.mp3");
        ActivityController<StreamAudioActivity> audio = Robolectric.buildActivity(StreamAudioActivity.class,
                new Intent(main, StreamAudioActivity.class).putExtra("extra_record", song).putExtra("isStreamingMode", true)).setup();
        AppHost.idleUntil(() -> players.get(0).getState() == ShadowMediaPlayer.State.PREPARING);
        audio.pause().stop().restart().start().resume();
        AppHost.idleUntil(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The last dialog is the closed "preparing" one, not the offer of an outside player
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
