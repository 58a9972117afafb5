/*
 * Lists message channels, whose ordinal serves as the integer channel id; getMessageChannel
 * returns null for out-of-range ids.
 */
package com.rallerex.dumptruck.app.core.event;

public enum MessageChannel {
	UI_EVENT, DATA_EVENT, TEMPLATE_REQUEST, TEMPLATE_UPDATE, NAVIGATION_EVENT;

	public static MessageChannel getMessageChannel(int channelId) {
		if (channelId >= 0 && channelId < values().length) {
			return values()[channelId];
		}
		return null;
	}

}
