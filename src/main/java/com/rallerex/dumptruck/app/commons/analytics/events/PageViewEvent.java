/*
 * Event with id page_view and a page parameter holding the given page name.
 */
package com.rallerex.dumptruck.app.commons.analytics.events;

import com.rallerex.dumptruck.app.commons.analytics.Analytics;

public class PageViewEvent extends DefaultAnalyticsEvent {
    public PageViewEvent(String pageName) {
        super(Analytics.PAGE_VIEW_EVENT);
        this.setParam(Analytics.PAGE_VIEW_PARAM, pageName);
    }
}
