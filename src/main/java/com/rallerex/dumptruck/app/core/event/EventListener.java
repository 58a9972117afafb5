/*
 * Single-method callback that receives an Event carrying a payload of type T.
 */
package com.rallerex.dumptruck.app.core.event;

public interface EventListener<T> {

    public void onEventReceived(Event<T> event);
}
