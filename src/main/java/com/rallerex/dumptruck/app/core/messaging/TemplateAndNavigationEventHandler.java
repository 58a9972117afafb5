/*
 * Implemented by UI controllers; handleTemplateAndNavigationEvents calls one method per channel
 * after filter matching.
 */
package com.rallerex.dumptruck.app.core.messaging;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.event.Event;

public interface TemplateAndNavigationEventHandler {
	public void receiveTemplateData(Bundle templateData);
	public void onNavigationDataReceived(Event<?> event);
}
