/*
 * Checks that after external storage is unmounted and a different directory is mounted in its
 * place, files the app then caches land under the new mount. Broadcasts go through broadcast(),
 * which resolves manifest receivers through the package manager so that the file data scheme in
 * the intent counts in the match.
 */
package com.rallerex.dumptruck.app.core.storage;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.activity.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class StorageMountBroadcastReceiverTest {

    /**
     * Android hands a broadcast to a new instance of each manifest receiver whose filter matches
     * it, data scheme included (Robolectric's own delivery matches the actions only).
     */
    private static void broadcast(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each match names a receiver class. A new instance is built with its public no-argument
        // constructor and handed the intent directly, on this thread.
        for (ResolveInfo match : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(match.activityInfo.name).getConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    /** Once another storage is mounted, the app keeps its cache there. */
    @Test
    public void storageMountedSetsTheCacheFoldersAgain() throws Exception {
        String user = AppHost.userWith("notes.txt", new byte[3000]);
        MainActivity main = AppHost.logIn(user, "secret1");

        Path card = Files.createTempDirectory("card");
        // The state is set before each broadcast, so receivers that check Environment see the
        // state the broadcast announces.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // A temporary directory becomes the new storage root, set before the mounted broadcast is
        // sent.
        ShadowEnvironment.setExternalStorageDirectory(card);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card.toFile())));

        Intent viewer = SettingsSteps.openFile(main, 1, "notes.txt");
        // The viewer's file path must start with the card directory, and the path itself is the
        // failure message.
        assertTrue(viewer.getData().getPath(), viewer.getData().getPath().startsWith(card.toString()));
    }
}
