/*
 * Keeps one process-wide connector and passes session and event calls on to it. initAnalytics must
 * be called before startSession, endSession or logEvent, because the connector field starts as
 * null and those methods call it directly.
 */
package com.rallerex.dumptruck.app.commons.analytics;

import android.content.Context;

import com.rallerex.dumptruck.app.commons.analytics.events.AnalyticsEvent;

/**
 * A singleton pass-through to the chosen remote analytics connector.
 */
public class Analytics {
    private static Analytics instance = new Analytics();
    private RemoteAnalyticsConnector analyticsConnector;

    public static Analytics getInstance() {
        return instance;
    }

    public final static String NEW_USER_EVENT = "new_user";

    public final static String PAGE_VIEW_EVENT = "page_view";
    public final static String PAGE_VIEW_PARAM = "page";

    public final static String USER_NAME_PARAM= "user_name";

    /**
     * Configures the connector before storing it, so the forwarding methods only reach a
     * configured connector; a later call replaces the stored one.
     */
    public static <ConfigObject> void initAnalytics(RemoteAnalyticsConnector<ConfigObject> connector, ConfigObject configObj) {
        connector.configure(configObj);
        getInstance().analyticsConnector = connector;
    }

    public static RemoteAnalyticsConnector getConnector() {
        return getInstance().analyticsConnector;
    }

    public static void startSession(Context context) {
        getConnector().startSession(context);
    }

    public static void endSession(Context context) {
        getConnector().endSession(context);
    }

    public static void logEvent(AnalyticsEvent event) {
        getConnector().logEvent(event);
    }
}
