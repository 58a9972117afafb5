/*
 * Callback invoked on the channel's handler thread with the channel id and payload.
 */
package com.rallerex.dumptruck.app.core.messaging;

public interface MessageReceiver<T> {
	public void onMessageReceived(Integer channel, T message);
}
