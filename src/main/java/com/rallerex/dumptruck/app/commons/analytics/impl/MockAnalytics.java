/*
 * Connector that makes no remote calls and only writes each call it receives to DTLog, so it can
 * stand in for a real analytics library.
 */
package com.rallerex.dumptruck.app.commons.analytics.impl;

import com.rallerex.dumptruck.app.commons.analytics.RemoteAnalyticsConnector;
import com.rallerex.dumptruck.app.commons.analytics.events.AnalyticsEvent;
import com.rallerex.dumptruck.app.util.DTLog;

public class MockAnalytics implements RemoteAnalyticsConnector<MockAnalytics.MockConfig> {

    @Override
    public void configure(MockConfig cfg) {
        // MockConfig does not override toString, so this logs the class name and hash code, not
        // the key.
        DTLog.log("configuring mock analytics with key: "+cfg);
    }

    @Override
    public void startSession(Object context) {
        DTLog.log("starting analytics session");
    }

    @Override
    public void endSession(Object context) {
        DTLog.log("ending analytics session");
    }

    @Override
    public void logEvent(AnalyticsEvent event) {
        // Events with no parameters set print their params as null.
        DTLog.log("logging analytics event: "+event.getEventId() +" | "+event.getParams() +" | "+event.isTimed());
    }

    public static class MockConfig {
        String apiKey;

        public MockConfig(String apiKey) {
            this.apiKey = apiKey;
        }
    }
}
