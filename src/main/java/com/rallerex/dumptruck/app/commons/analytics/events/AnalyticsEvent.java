/*
 * What a connector reads: event id, string parameters, timed flag.
 */
package com.rallerex.dumptruck.app.commons.analytics.events;

import java.util.Map;

public interface AnalyticsEvent {
    String getEventId();
    Map<String,String> getParams();

    boolean isTimed();
}
