/*
 * Event with id new_user and a user_name parameter holding the given name.
 */
package com.rallerex.dumptruck.app.commons.analytics.events;

import com.rallerex.dumptruck.app.commons.analytics.Analytics;

public class NewUserEvent extends DefaultAnalyticsEvent {
    public NewUserEvent(String userName) {
        super(Analytics.NEW_USER_EVENT);
        setParam(Analytics.USER_NAME_PARAM, userName);
    }
}
