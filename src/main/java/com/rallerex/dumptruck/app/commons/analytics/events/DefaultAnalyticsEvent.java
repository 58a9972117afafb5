/*
 * Mutable event whose parameter map is created lazily on the first setParam, so getParams returns
 * null until a parameter is set.
 */
package com.rallerex.dumptruck.app.commons.analytics.events;

import java.util.HashMap;
import java.util.Map;

/**
 * An un-timed event. Models an event in terms of what remote analytics systems sort of expect.
 */
public class DefaultAnalyticsEvent implements AnalyticsEvent {
    private String eventId;
    private Map<String,String> params = null;
    private boolean timed = false;

    public DefaultAnalyticsEvent(String eventId) {
        this.eventId = eventId;
    }

    public void setTimed(boolean timed) {
        this.timed = timed;
    }

    public void setParam(String key, String value) {
        if (params == null) {
            params = new HashMap<String, String>();
        }

        // HashMap put replaces an earlier value for the same key, so setting page twice keeps only
        // the second value.
        params.put(key, value);
    }

    public String getEventId() {
        return eventId;
    }

    public Map<String,String> getParams() {
        return params;
    }

    public boolean isTimed() {
        return timed;
    }
}
