/*
 * Handles authentication-token events. A request becomes a RequestAuthTokenOperation that runs on
 * the fast network thread pool. The model layer's success or error result is repackaged and sent
 * as a filtered navigation event back to the caller named by param.call.initiator.id, so that id
 * has to travel with the request and come back in each result bundle.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.os.Bundle;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.MultiThreadPool;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.RequestAuthTokenOperation;

public class AuthController extends Controller {


	@Override
	public boolean onEvent(Event<?> event) {
		// Stays true for the three auth event types; any other type is reported as not handled.
		boolean handled = true;
		switch (event.getType()) {
			case REQUEST_AUTH_TOKEN:
				// Event data is cast to Bundle for each handled type.
				handleRequestAuthTokenOperation((Bundle)event.getData());
				break;
			case AUTH_TOKEN_RECEIVED:
				handleAuthTokenReceived((Bundle)event.getData());
				break;
			case AUTH_TOKEN_ERROR:
				handleRequestAuthTokenError((Bundle) event.getData());
				break;
			default:
				handled = false;
		}
		return handled;
	}

	private void handleRequestAuthTokenOperation(Bundle bundle) {
		String fileUrl = bundle.getString("param.auth.token.url");
		String operationInitiator = bundle.getString("param.call.initiator.id");


		RequestAuthTokenOperation requestAuthTokenOperation = new RequestAuthTokenOperation(fileUrl, operationInitiator);

		MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION)
				.execute(requestAuthTokenOperation);
	}

	private void handleAuthTokenReceived(Bundle data) {
		//bundle from model layer
		FilterValue operationInitiator = FilterValue.valueOf(data.getString("param.call.initiator.id"));

		String authTokenUrl = data.getString("param.auth.token.url");
		//send bundle to UI layer
		Bundle bundle = new Bundle();
		bundle.putString("param.auth.token.url", authTokenUrl);
		DTMessageManager.dispatchFilteredNavigationEvent(operationInitiator, EventType.AUTH_TOKEN_RECEIVED, bundle);
	}

	private void handleRequestAuthTokenError(Bundle bundle) {
		Bundle newBundle = new Bundle();
		String errorType = bundle.getString("param.error.type");
		// A missing error type becomes empty so the equals checks below cannot fail on null, and
		// it falls through to unknown_error.
		if (errorType == null) {
			errorType = "";
		}
		FilterValue operationInitiator = FilterValue.valueOf(bundle.getString("param.call.initiator.id"));
		String toastMsg;
		// Each error type picks a string from the inherited mAppContext, e.g. server.connectivity
		// gives server_overloaded; the text goes out under param.login.error.message.
		if (errorType.equals("network")) {
			toastMsg = mAppContext.getString(R.string.network_not_available);
		}
		else if (errorType.equals("server.connectivity")) {
			toastMsg = mAppContext.getString(R.string.server_overloaded);
		}
		else if (errorType.equals("server")) {
			toastMsg = mAppContext.getString(R.string.problem_in_streaming_the_file);
		}
		else {
			toastMsg = mAppContext.getString(R.string.unknown_error);
		}
		newBundle.putString("param.login.error.message", toastMsg);
		DTMessageManager.dispatchFilteredNavigationEvent(operationInitiator, EventType.AUTH_TOKEN_ERROR, newBundle);
	}
}
