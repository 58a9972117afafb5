/*
 * Runs the file download screen against the stub server. Each test lists the user's files on Main,
 * builds the screen's intent from a listed row's record with download, and watches what the screen
 * does when the transfer ends. The first test covers three endings, chosen by the intent and the
 * file: a share dialog, an ACTION_VIEW intent for an ordinary file, and the video player for an
 * mp4. The second truncates a file on the server during its transfer and checks which failure text
 * the status line shows.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class DtDownloadProgressActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Given a record, the download screen downloads the file with its progress and then
     * shares it (the app picked in the share dialog gets the cached file), opens it in the
     * external viewer, or plays it.
     */
    @Test
    public void downloadThenShareOpenOrPlay() throws Exception {
        // Two share targets give the dialog a real choice, so picking one by class name proves the
        // sent intent goes to the picked app and not merely to the only one.
        OpenFilesHost.installShareTarget("com.example.mail");
        ComponentName notes = OpenFilesHost.installShareTarget("com.example.notes");
        String user = AppHost.userWith("share.txt", "shared text", "open.txt", "opened text", "clip.mp4", "video");
        Activity main = AppHost.logIn(user, "secret1");
        // The count matches the three files put into the account.
        ListView list = OpenFilesHost.browseList(main, 3);

        // The share flag makes this download end in the share dialog instead of opening or playing
        // the file.
        Activity sharing = AppHost.start(download(list, "share.txt").putExtra("extra_is_share_via", true));
        // The share dialog: a list of the apps that take the file
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ListView);
        assertEquals(100, ((ProgressBar) sharing.findViewById(R.id.downloadProgressBar)).getProgress());
        OpenFilesHost.check(((TextView) sharing.findViewById(R.id.filestatus)).getText().toString().contains("100"), sharing);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView apps = (ListView) shadowOf(dialog).getView();
        shadowOf(apps).populateItems();
        // picked stays -1 if no row's label equals the notes target's class name, and the check
        // below then fails before row -1 could be clicked.
        int picked = -1;
        for (int i = 0; i < apps.getChildCount(); i++) {
            TextView label = apps.getChildAt(i).findViewById(R.id.sharelist_folder_name);
            if (label.getText().toString().equals(notes.getClassName())) {
                picked = i;
            }
        }
        // Exactly two rows means the dialog lists both installed targets and nothing else.
        OpenFilesHost.check(apps.getChildCount() == 2 && picked >= 0, sharing);
        shadowOf(apps).performItemClick(picked);
        Intent sent = AppHost.nextIntent(sharing);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(notes, sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the file behind EXTRA_STREAM shows that the shared URI points at a local copy
        // holding the server's bytes.
        assertEquals("shared text", new String(Files.readAllBytes(Paths.get(stream.getPath())), "UTF-8"));
        // The share screen closes itself after sending, and the test waits for that before it
        // starts the next download.
        AppHost.idleUntil(sharing::isFinishing);

        Activity opening = AppHost.start(download(list, "open.txt"));
        Intent view = AppHost.nextIntent(opening);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("opened text", new String(Files.readAllBytes(Paths.get(view.getData().getPath())), "UTF-8"));

        // The .mp4 name makes the screen start StreamVideoActivity with the record instead of
        // sending an ACTION_VIEW intent.
        Activity playing = AppHost.start(download(list, "clip.mp4"));
        Intent play = AppHost.nextIntent(playing);
        assertEquals(StreamVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("clip.mp4", ((CacheRecord) play.getSerializableExtra("extra_record")).getDtFile().getName());
    }

    /**
     * The server breaks a download off while the phone is online; the screen says that
     * the server failed, not that the network is missing.
     */
    @Test
    public void downloadBrokenOffByTheServerOnlineSaysServer() throws Exception {
        // 64 << 20 is 67,108,864 zero bytes (64 MiB), large enough that the download is still
        // running when the hook below cuts the file.
        String user = AppHost.userWith("big.bin", new byte[64 << 20]);
        Activity main = AppHost.logIn(user, "secret1");
        ListView list = OpenFilesHost.browseList(main, 1);
        // The server loses the end of the file while it sends it
        AppHost.onceDownloading("big.bin", () -> {
            try (FileChannel file = FileChannel.open(AppHost.folder(user).resolve("big.bin"), StandardOpenOption.WRITE)) {
                file.truncate(1000);
            }
        });

        Activity downloading = AppHost.start(download(list, "big.bin"));
        String serverFailed = downloading.getString(R.string.server_overloaded);
        String noNetwork = downloading.getString(R.string.network_not_available);
        TextView status = downloading.findViewById(R.id.filestatus);
        // Waiting for either text, not just the expected one, lets the assertion below report a
        // wrong message instead of timing out.
        AppHost.idleUntil(() -> status.getText().toString().equals(serverFailed) || status.getText().toString().equals(noNetwork));
        assertEquals(serverFailed, status.getText().toString());
    }

    /** The intent that opens the download screen for a listed file's record. */
    private static Intent download(ListView list, String name) {
        // The record goes under extra_record, the same key that the video intent above carries.
        return new Intent(RuntimeEnvironment.getApplication(), DtDownloadProgressActivity.class)
                .putExtra("extra_record", OpenFilesHost.record(list, name));
    }
}
