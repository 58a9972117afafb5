/*
 * Implements the analytics interface without sending anything: track and flush only write a
 * verbose log line under the mixpanel tag.
 */
package library;

import android.util.Log;

import org.json.JSONObject;

public class MixPanelNoImplementation implements MixPanelInterface {
    @Override
    public void track(String event, JSONObject props) {
        Log.v("mixpanel", "fake track");
    }

    @Override
    public void flush() {
        Log.v("mixpanel", "fake flush");
    }
}
