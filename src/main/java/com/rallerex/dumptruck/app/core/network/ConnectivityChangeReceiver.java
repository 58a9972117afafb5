/*
 * Tracks whether the device has a connected active network: each connectivity broadcast re-queries
 * the ConnectivityManager, caches the answer in a static flag and dispatches NETWORK_ON or
 * NETWORK_OFF, while other code reads the cached flag through isNetworkReady.
 */
package com.rallerex.dumptruck.app.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.util.DTLog;

/**
 * Receives connectivity status change broadcast messages
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    /**
     * Private class members
     */
    private static final String TAG = ConnectivityChangeReceiver.class.getName();
    /**
     * Null until the first broadcast or query, which lets isNetworkReady tell 'never checked'
     * apart from 'offline'.
     */
    private static Boolean networkReady;

    /**
     * Public override methods/ Listener
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        updateNetworkState();
    }

    /**
     * Private class methods
     */
    private static void updateNetworkState()
    {
        ConnectivityManager conMgr = (ConnectivityManager) DTApplication.getInstance().getSystemService(
            Context.CONNECTIVITY_SERVICE);

        // False both when there is no active network and when one exists but is not yet connected.
        networkReady = conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();
        DTLog.d(TAG, "network ready: " + networkReady);
        DTMessageManager.dispatchDataEvent(networkReady ? EventType.NETWORK_ON : EventType.NETWORK_OFF);
    }

    /**
     * Public/Global methods
     */
    public static boolean isNetworkReady(boolean forceUpdateState)
    {
        // Querying on the first call keeps the unboxing in the return from meeting a null; a
        // forced update also dispatches a network event.
        if (networkReady == null || forceUpdateState)
            updateNetworkState();
        return networkReady;
    }
}
