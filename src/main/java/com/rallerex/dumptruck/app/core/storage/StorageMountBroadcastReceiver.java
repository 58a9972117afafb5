/*
 * Reacts to storage media broadcasts by logging the external storage state and, only when external
 * storage is available, reinitializing the cache folder through GlobalVariables.
 */
package com.rallerex.dumptruck.app.core.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

public class StorageMountBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = StorageMountBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent)
    {

        DTLog.w(TAG, "storage media: " + Environment.getExternalStorageState());

        // When storage is unavailable, the cache folder setting is left as it was.
        if (Helper.isExternalStorageAvailable())
            GlobalVariables.initCacheFolder();      //reset cache folder
    }
}
