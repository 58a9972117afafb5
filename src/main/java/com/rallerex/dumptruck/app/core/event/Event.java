/*
 * Event extends Result with an event type, a caller id and a sequence id. Each constructor takes
 * the next value of a static counter as the event id and sets the caller id to
 * CALLER_ID_UNSPECIFIED unless one is passed in. The constructors differ only in how status,
 * description and data are filled.
 */
package com.rallerex.dumptruck.app.core.event;

import com.rallerex.dumptruck.app.commons.Result;

public class Event<T> extends Result<T> {

    public static final int CALLER_ID_UNSPECIFIED = -1;

    /**
     * Shared by all Event instances whatever their T; ids start at 0 and rise by one for each
     * event constructed.
     */
    private static long lastEventId = 0;

    protected int callerId;
    private EventType eventType;
    private long eventId;

    public Event(EventType eventType) {
        this.callerId = CALLER_ID_UNSPECIFIED;
        this.eventId = lastEventId++;
        this.eventType = eventType;
    }

    public Event(EventType eventType, int callerId) {
        this.callerId = CALLER_ID_UNSPECIFIED;
        this.eventId = lastEventId++;
        // Replaces the unspecified default set two lines above with the caller's id.
        this.callerId = callerId;
        this.eventType = eventType;
    }

    public Event(EventType eventType, int status, int description, T data) {
        super(status, description, data);
        this.callerId = CALLER_ID_UNSPECIFIED;
        this.eventId = lastEventId++;
        this.eventType = eventType;
    }

    public Event(EventType eventType, Result<T> result) {
        // Takes status, description and data from the given Result through its getters.
        super(result.getStatus(), result.getDescription(), result.getData());
        this.callerId = CALLER_ID_UNSPECIFIED;
        this.eventId = lastEventId++;
        this.eventType = eventType;
    }

    public Event(EventType eventType, T data) {
        this.callerId = CALLER_ID_UNSPECIFIED;
        this.eventId = lastEventId++;
        this.eventType = eventType;
        this.data = data;
    }

    public Event(EventType eventType, T data, boolean deepClone) {
        this.callerId = CALLER_ID_UNSPECIFIED;
        this.eventId = lastEventId++;
        this.eventType = eventType;

        this.data = data;
    }

    public EventType getType() {
        return eventType;
    }

    public void setType(EventType eventType) {
        this.eventType = eventType;
    }

    public int getCallerId() {
        return callerId;
    }

    public void setCallerId(int callerId) {
        this.callerId = callerId;
    }

    @Override
    public String toString(){
        // For event 3 with null data this gives "Event(3, <type> | null)", where <type> is the
        // EventType's string form.
        return "Event("+eventId+", "+eventType+ " | "+data+")";
    }

    public long getEventId() {
        return eventId;
    }
}
