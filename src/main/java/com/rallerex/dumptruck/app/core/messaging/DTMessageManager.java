package com.rallerex.dumptruck.app.core.messaging;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;

/**
 * Static helpers that wrap a type and bundle in an Event and publish it on a channel keyed by
 * ordinal.
 */
public class DTMessageManager extends MessageManager {

	public static void dispatchTemplateRequest(Object triggerEvent, int callerId) {
		// Null data becomes an empty bundle downstream; callerId travels on the event, not in the
		// bundle.
		dispatchEvent(MessageChannel.TEMPLATE_REQUEST, EventType.TEMPLATE_REQUEST, null, triggerEvent, callerId, false);
	}

	public static void dispatchUiEvent(EventType event, Bundle data, Object initiator) {
		dispatchEvent(MessageChannel.UI_EVENT, event, data, initiator, true);
	}

	public static void dispatchNavigationEvent(EventType event, Bundle data, Object initiator) {
		dispatchEvent(MessageChannel.NAVIGATION_EVENT, event, data, initiator, true);
	}

	public static void dispatchDataEvent(EventType event, Bundle data) {
		dispatchDataEvent(event, data, null);
	}

	public static void dispatchDataEvent(EventType event, Bundle data, Object initiator) {
		dispatchEvent(MessageChannel.DATA_EVENT, event, data, initiator, true);
	}

	/**
	 * A null filter leaves the event untagged, so only handlers without a filter annotation act on
	 * it.
	 */
	public static void dispatchFilteredNavigationEvent(FilterValue filter, EventType event, Bundle data) {
		if (data == null) {
			data = new Bundle();
		}
		if (filter != null) {
			data.putString("param.event.tag.filter", filter.name());
		}
		dispatchNavigationEvent(event, data, null);
	}

	public static void dispatchDataEvent(EventType event, Object... params) {
		dispatchDataEvent(event, Util.createBundle(params));
	}

	public static void dispatchTemplateUpdate(FilterValue filter, Bundle data) {
		// -1 means no caller; the receiving side then skips copying it into the bundle.
		dispatchTemplateUpdate(filter, Event.CALLER_ID_UNSPECIFIED, data);
	}

	public static void dispatchTemplateUpdate(FilterValue filter, int callerId, Bundle data) {
		if (data == null) {
			data = new Bundle();
		}
		// filter is required here because name() is called on it directly.
		data.putString("param.event.tag.filter", filter.name());
		dispatchEvent(MessageChannel.TEMPLATE_UPDATE, EventType.TEMPLATE_UPDATE, data, null, callerId, false);
	}

	/**
	 * Convenience method to dispatch an event.
	 *
	 * @param channel Where to dispatch the message
	 * @param eventType What kind of event it is
	 * @param data Associated data
	 * @param initiator Object sending the event; its filter annotation, if any, is added to the data
	 */
	public static void dispatchEvent(MessageChannel channel, EventType eventType, Bundle data, Object initiator,
			boolean mandatory) {
		dispatchEvent(channel, eventType, data, initiator, Event.CALLER_ID_UNSPECIFIED, mandatory);
	}

	public static void dispatchEvent(MessageChannel channel, EventType eventType, Bundle data, Object initiator, int callerId,
			boolean mandatory) {
		// A bundle is always present so the initiator tag can be added.
		if (data == null) {
			data = new Bundle();
		}
		// If we have an annotation saying what the sender is, create the bundle with that name
		if (initiator != null) {
			MessageReceiverFilter initiatorFilter = initiator.getClass().getAnnotation(MessageReceiverFilter.class);
			if (initiatorFilter != null) {
				// The tag comes from the initiator's class annotation; unannotated senders add
				// nothing.
				data.putString("param.call.initiator.id", initiatorFilter.value().name());
			}
		}
		Event<Bundle> event = new Event<Bundle>(eventType, data, mandatory);
		event.setCallerId(callerId);
		// Channels must be registered under this same ordinal for the manager to find a handler.
		DTApplication.getMessageManager().publishMessage(channel.ordinal(), event);
	}

	/**
	 * TemplateAndNavigationEventHandler is just a common interface for UI controllers
	 * that are interested in receiving template updates and Navigation events. This is
	 * here just to provide a custom way to handle those events.
	 */
	public static void handleTemplateAndNavigationEvents(TemplateAndNavigationEventHandler handler, Integer channelId,
			Event<?> event) {
		if (event.getData() instanceof Bundle) {
			@SuppressWarnings("unchecked")
			Event<Bundle> dataEvent = (Event<Bundle>) event;
			MessageChannel channel = MessageChannel.getMessageChannel(channelId);
			FilterValue filterValue = null;
			String filterName;
			if (dataEvent.getData() != null) {
				// Copied into the bundle so handlers that only read the bundle still see the
				// caller id.
				if (dataEvent.getCallerId() != Event.CALLER_ID_UNSPECIFIED) {
					dataEvent.getData().putInt("param.caller.id", dataEvent.getCallerId());
				}
				filterName = dataEvent.getData().getString("param.event.tag.filter");
				if (filterName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a FilterValue
					// constant.
					filterValue = FilterValue.valueOf(filterName);
				}
			}
			// Handle unfiltered events only in unfiltered handlers, and filtered events only in handlers with the same filter
			MessageReceiverFilter handlerFilter = handler.getClass().getAnnotation(MessageReceiverFilter.class);
			// A handler annotated BROWSE gets only events tagged BROWSE; an unannotated handler
			// gets only untagged events.
			if (!(filterValue == null && handlerFilter == null
					|| handlerFilter != null && filterValue == handlerFilter.value())) {
				return;
			}
			Helper.logEventInfo(channelId, dataEvent);
			switch (channel) {
				case TEMPLATE_UPDATE:
					handler.receiveTemplateData(dataEvent.getData());
					break;
				case NAVIGATION_EVENT:
					handler.onNavigationDataReceived(dataEvent);
					break;
				// Other channels pass the filter but are ignored here.
				default:
					break;
			}
		}
	}
}
