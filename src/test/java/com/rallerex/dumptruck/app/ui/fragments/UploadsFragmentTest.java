/*
 * Checks the uploads list through one upload's cancel, another's failure, retry and success, and
 * then clearing the history. Two files are picked in the file picker while no network is active,
 * so both wait. network sets the active network and broadcasts the change as Android would. It
 * returns the previous network so the test can restore it.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.FilesPickerActivity;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.activity.PickerSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadsFragmentTest {

    /**
     * Two uploads wait while the network is off; one is cancelled, the other fails (its file
     * is gone when the network is back); the failed one is retried from the history and uploaded;
     * then the history is cleared (nothing is left to show).
     */
    @Test
    public void cancelRetryAndClearHistory() throws Exception {
        String user = AppHost.signUp("secret1");
        MainActivity main = AppHost.logIn(user, "secret1");
        // Two 3000-byte files are placed in external storage, where the picker lists them.
        File a = new File(Environment.getExternalStorageDirectory(), "a.txt");
        File b = new File(Environment.getExternalStorageDirectory(), "b.txt");
        Files.write(a.toPath(), new byte[3000]);
        Files.write(b.toPath(), new byte[3000]);

        FilesPickerActivity picker = PickerSteps.openPicker(main, R.id.other_files_option);
        ListView files = picker.findViewById(android.R.id.list);
        PickerSteps.tick(files, "a.txt");
        PickerSteps.tick(files, "b.txt");
        // The network goes off before Select is clicked, so both uploads are queued as waiting;
        // the old network is kept for 740.
        NetworkInfo network = network(null);
        picker.findViewById(R.id.selectBtn).performClick();
        PickerSteps.back(main);

        ListView uploads = main.findViewById(R.id.uploads_list_view);
        String waiting = main.getString(R.string.waiting_to_upload);
        AppHost.idleUntil(() -> PickerSteps.row(uploads, "b.txt") != null && AppHost.screen(main).contains(waiting));
        // Tapping the row's action area cancels a.txt, whose row then says cancelled and tap to
        // retry.
        PickerSteps.row(uploads, "a.txt").findViewById(R.id.action_area).performClick();
        String cancelled = main.getString(R.string.cancelled) + ", " + main.getString(R.string.tap_to_retry);
        AppHost.idleUntil(() -> AppHost.screen(main).contains(cancelled));

        // b.txt is deleted before the network returns, so its upload fails with the invalid path
        // message.
        Files.delete(b.toPath());
        network(network);
        String invalid = main.getString(R.string.invalid_file_path) + ", " + main.getString(R.string.tap_to_retry);
        AppHost.idleUntil(() -> AppHost.screen(main).contains(invalid));
        // The file is written back before the retry so the retried upload finds it.
        Files.write(b.toPath(), new byte[3000]);
        View failed = PickerSteps.row(uploads, "b.txt");
        failed.performClick();
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve("b.txt")));
        AppHost.idleUntil(() -> AppHost.screen(main).contains(main.getString(R.string.uploaded)));
        // The cancelled a.txt never reached the server.
        assertFalse(Files.exists(AppHost.folder(user).resolve("a.txt")));

        shadowOf(main).clickMenuItem(R.id.menu_clear_list);
        // Clearing removes every row, so the empty view shows and b.txt is no longer on screen.
        AppHost.idleUntil(() -> main.findViewById(R.id.uploads_empty).isShown());
        assertFalse(AppHost.screen(main), AppHost.screen(main).contains("b.txt"));
    }

    /** Sets the phone's network (null: none) and tells the app, as Android does; returns the old one. */
    private static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        // The broadcast is what lets the app's receivers notice the new network; the shadow call
        // only changes what the manager reports.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idleUntil(() -> true);
        return old;
    }
}
