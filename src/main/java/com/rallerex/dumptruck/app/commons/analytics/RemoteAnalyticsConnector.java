package com.rallerex.dumptruck.app.commons.analytics;

import com.rallerex.dumptruck.app.commons.analytics.events.AnalyticsEvent;

/**
 * An analytics pass-through interface.
 * @param <ConfigObj> a type definition for an container/token/etc to configure the library
 */
public interface RemoteAnalyticsConnector<ConfigObj> {
    void configure(ConfigObj cfg);
    /**
     * Context is typed Object so connectors need not depend on Android; Analytics passes an
     * Android Context.
     */
    void startSession(Object context);
    void endSession(Object context);
    void logEvent(AnalyticsEvent event);
}
