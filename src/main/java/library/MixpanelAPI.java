/*
 * A plain stand-in for the analytics service: no analytics library is bundled and nothing is ever
 * sent off the device. getInstance never returns null, so callers may use the result at once.
 */
package library;

import android.content.Context;

public class MixpanelAPI {

    private static final MixPanelInterface INSTANCE = new MixPanelNoImplementation();

    private MixpanelAPI() {
    }

    /**
     * Returns the shared tracker. The token, app type, app version and the user's tracking choice
     * are accepted for the callers' sake but change nothing, since no event leaves the device
     * either way: each track or flush only writes a verbose log line.
     */
    public static MixPanelInterface getInstance(Context context, String token, String appType,
            String appVersion, boolean trackingEnabled) {
        return INSTANCE;
    }
}
