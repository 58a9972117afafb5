/*
 * Contract for recording named analytics events with JSON properties and for flushing them.
 */
package library;

import org.json.JSONObject;

public interface MixPanelInterface {
    public void track(String event, JSONObject props);
    public void flush();
}
