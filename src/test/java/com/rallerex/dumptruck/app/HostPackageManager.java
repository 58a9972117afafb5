package com.rallerex.dumptruck.app;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part that Robolectric 4.18.1 leaves out: a phone takes the package-monitor callback
 * that the framework's ShareActionProvider registers (no package changes happen here).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
    }
}
