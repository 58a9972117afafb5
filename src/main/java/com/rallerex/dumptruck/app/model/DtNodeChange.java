/*
 * Resource change typed on DtNodeProperty; each constructor hands the event type, the path and, if
 * given, an event value straight to the superclass.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.DtResourceChange;

public class DtNodeChange extends DtResourceChange<DtNodeProperty> {
    public DtNodeChange(Type eventType, String path) {
        super(eventType, path);
    }

    public DtNodeChange(Type eventType, String path, Object eventValue) {
        super(eventType, path, eventValue);
    }
}
