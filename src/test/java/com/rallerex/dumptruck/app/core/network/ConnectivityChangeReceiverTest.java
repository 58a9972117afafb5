/*
 * Drives the app through a network loss and return by faking Android's connectivity state and
 * broadcast. It then checks that a file download and a shared upload requested while offline stay
 * pending until the network is back. The helper network(boolean) sets the active NetworkInfo first
 * and broadcasts after, so code that asks ConnectivityManager on receipt sees the same state as
 * the intent's extras.
 */
package com.rallerex.dumptruck.app.core.network;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.activity.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    /** The phone's network goes down or up and Android sends its connectivity broadcast. */
    private static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The active network info is set before the broadcast, so a receiver that reads
        // ConnectivityManager agrees with EXTRA_NO_CONNECTIVITY.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // Gives the app one idle round to handle the broadcast before the caller goes on.
        AppHost.idleUntil(() -> true);
    }

    /**
     * With the network off the app says so, and a download and an upload asked for meanwhile
     * wait; once it is on again both go on.
     */
    @Test
    public void networkOffWaitsAndOnAgainGoesOn() throws Exception {
        String user = AppHost.userWith("notes.txt", new byte[3000]);
        MainActivity main = AppHost.logIn(user, "secret1");
        ListView list = OpenFilesHost.browseList(main, 1);

        network(false);
        // Waiting for the network-unavailable toast shows the loss has been taken in before any
        // request is made.
        AppHost.idleUntil(() -> main.getString(R.string.network_not_available).equals(ShadowToast.getTextOfLatestToast()));
        OpenFilesHost.tap(list, "notes.txt");
        SettingsSteps.shareIntoApp("photo.jpg");
        // The sleep gives background threads real time in which a request not held back would have
        // completed. The idle after it runs what they posted.
        Thread.sleep(2000);
        AppHost.idleUntil(() -> true);
        assertFalse(Files.exists(AppHost.folder(user).resolve("photo.jpg")));
        Intent viewer;
        // Every activity started so far is drained, and none may be a view intent, which would
        // mean the download finished offline.
        while ((viewer = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(viewer.getAction()));
        }

        network(true);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it pulled. Intents that are not
        // ACTION_VIEW are consumed, and the wait goes on.
        AppHost.idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve("photo.jpg")));
    }
}
