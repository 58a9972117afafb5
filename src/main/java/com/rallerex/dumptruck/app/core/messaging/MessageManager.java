/*
 * Routes published messages to per-channel receiver lists, delivering them on the Looper thread of
 * the Handler registered for that channel: the main thread, a private control thread or a supplied
 * looper. The manager must be built on the main thread, and a channel must be registered before
 * receivers are added or messages are published on it. publishMessage wraps the payload with its
 * channel id, and the shared callback calls that channel's receivers in turn on the handler's
 * thread. Receiver lists are only changed on the main thread; calls from other threads are
 * reposted there.
 */
package com.rallerex.dumptruck.app.core.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rallerex.dumptruck.app.util.DTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageManager {

	private static final String TAG = "MessageManager";
	private Handler uiHandler;
	private Handler controlHandler;
	/**
	 * Written by the control thread and polled by the constructor; volatile makes that write
	 * visible across threads.
	 */
	private volatile boolean isControlHandlerInitialized = false;
	private Map<Integer, Handler> handlers;
	private Map<Integer, List<MessageReceiver>> messageReceivers;
	private Handler.Callback messageReceivedCallback;

	public MessageManager() {
		checkUIThread();
		messageReceivedCallback = new MessageReceivedCallback();
		uiHandler = new Handler(messageReceivedCallback);
		handlers = new HashMap<Integer, Handler>();
		messageReceivers = new HashMap<Integer, List<MessageReceiver>>();

		// The constructor blocks, polling every 10 ms, until the control thread has created
		// controlHandler, so control-thread registration and posting never see it null afterwards;
		// an interrupt is only logged and the wait continues.
		ControlLooper eventLooper = new ControlLooper();
		eventLooper.start();
		// Wait until the control thread has created its handler
		while (!isControlHandlerInitialized) {
			Thread.yield();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				DTLog.e("", "", e);
			}
		}
	}

	private void checkUIThread() {
		if (! Looper.getMainLooper().equals(Looper.myLooper())) {
			throw new RuntimeException("MessageHandler should be created and configured from the UI thread");
		}
	}

	public void postOnControlThread(Runnable runnable) {
		controlHandler.post(runnable);
	}

	public void registerChannelOnUIThread(Integer channelName) {
		associateHandlerWithChannelName(channelName, uiHandler);
	}

	public void registerChannelOnControlThread(Integer channelName) {
		associateHandlerWithChannelName(channelName, controlHandler);
	}

	public void registerChannelOnCustomLooperThread(Integer channelName, Looper looper){
		// Each call builds a new Handler on the given looper that shares the one callback, so
		// delivery logic is identical on every thread.
		associateHandlerWithChannelName(channelName, new Handler(looper, messageReceivedCallback));
	}

	private void associateHandlerWithChannelName(final Integer channel, Handler handler){
		checkUIThread();
		// Registering a channel again replaces its handler but keeps the existing receivers,
		// because a list is only created when none exists.
		handlers.put(channel, handler);
		List<MessageReceiver> receiverList = messageReceivers.get(channel);
		// Initialize the message receiver structure to avoid null pointers
		if (receiverList == null) {
			messageReceivers.put(channel, new CopyOnWriteArrayList<MessageReceiver>());
		}
	}

	@SuppressWarnings("unchecked")
	public void addMessageReceiver(final Integer channel, final MessageReceiver messageReceiver) {
		if (messageReceivers.get(channel) == null) {
			throw new RuntimeException("Attempted to register a receiver on non existing channel");
		}
		// Off the main thread the call is reposted and so takes effect later; a message published
		// right after may reach the channel before this receiver is added.
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			DTLog.d(TAG, "Registered receiver " + messageReceiver + " on channel " + channel);
			messageReceivers.get(channel).add(messageReceiver);
		} else {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					addMessageReceiver(channel, messageReceiver);
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public void removeMessageReceiver(final Integer channel, final MessageReceiver messageReceiver) {
		if (messageReceivers.get(channel) == null) {
			throw new RuntimeException("Attempted to unregister a receiver from non existing channel");
		}
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			messageReceivers.get(channel).remove(messageReceiver);
		} else {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeMessageReceiver(channel, messageReceiver);
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public void publishMessage(Integer channel, Object message) {
		Handler channelHandler = handlers.get(channel);
		// A channel with no registered handler yields null here, so publishing to it throws
		// NullPointerException.
		Message msg = channelHandler.obtainMessage();
		msg.obj = new ChannelMessage(channel, message);
		channelHandler.sendMessage(msg);
	}

	private class ChannelMessage {
		private ChannelMessage(Integer channel, Object message) {
			this.channel = channel;
			this.message = message;
		}

		private Integer channel;
		private Object message;

		@Override
		public String toString() {
			return "msg: " + message;
		}
	}

	@SuppressWarnings("unchecked")
	private class MessageReceivedCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message message) {
			DTLog.d(TAG, "Attempting to dispatch message " + message.obj);
			boolean handled = false;
			if (message.obj instanceof ChannelMessage) {
				ChannelMessage msg = (ChannelMessage) message.obj;
				List<MessageReceiver> receiverList = messageReceivers.get(msg.channel);
				// Iterates a snapshot, so receivers added or removed during delivery only count
				// from the next message.
				List<MessageReceiver> receiverListCopy = new ArrayList<>();
				receiverListCopy.addAll(receiverList);
				for (MessageReceiver receiver : receiverListCopy) {
					receiver.onMessageReceived(msg.channel, msg.message);
				}
				// Reports handled for any ChannelMessage, even with no receivers; other payloads
				// return false and fall through to the Handler's own handling.
				handled = true;
			}

			return handled;
		}
	}

	private class ControlLooper extends Thread {
		@Override
		public void run() {
			// prepare must precede creating the Handler on this thread; loop then blocks for the
			// thread's life, processing control-thread messages.
			Looper.prepare();
			controlHandler = new Handler(Looper.myLooper(), messageReceivedCallback);
			isControlHandlerInitialized = true;
			Looper.loop();
		}
	}
}
