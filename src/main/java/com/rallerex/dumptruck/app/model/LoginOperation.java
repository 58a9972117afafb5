/*
 * Logs a user in by sending the user name and password as request headers to a fixed settings
 * endpoint, and reports the outcome through LOGIN_COMPLETE or LOGIN_ERROR events that share one
 * bundle. doWork checks connectivity first, then branches on status. A 403 keeps the error body
 * and fetches a registry document for a forgot-password link, a 200 parses a JSON body whose
 * errorCode picks success or a server error, and any other status is a connectivity error. I/O
 * failures become error events typed by Helper and JSON failures become events typed parse. The
 * pooled client is recycled afterwards unless the network check returned early.
 */
package com.rallerex.dumptruck.app.model;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.network.HttpClientFactory;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link Operation} that performs a login.
 */
public class LoginOperation extends ResultBasedOperation<Void> {

    /**
     * Keys read from the settings and registry JSON; the two HEADER_ names are request headers
     * that carry the credentials.
     */
    private static final String NAME_ERROR_CODE = "errorCode";
    private static final String NAME_ERROR_MESSAGE = "errorMsg";
    private static final String NAME_URL = "url";
    private static final String NAME_REGISTRY = "registry";
    private static final String NAME_SUPPORT_EMAIL = "support_email";
    private static final String HEADER_USERNAME = "username";
    private static final String HEADER_PASSWORD = "password";
    private static final String FORGOT_PASSOWRD_URL = "control_panel_forgot_password";
    private String mOperationInitiator;
    private String mUserName;
    private String mUserPassword;

    public LoginOperation(String name, String password, String operationInitiator) {
        this.mUserName = name;
        this.mUserPassword = password;
        this.mOperationInitiator = operationInitiator;
    }

    /**
     * Both getters return the constructor's values unchanged.
     */
    public String getmUserName() {
        return mUserName;
    }

    public String getmUserPassword() {
        return mUserPassword;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doWork() {
        // Check for network connectivity first
        Bundle dataBundle = new Bundle();
        // This early event carries only the error type and initiator id, not the credentials, and
        // no client is taken from the factory.
        if (!DTApplication.isNetworkReady()) {
            dataBundle.putString("param.error.type",  "network");
            dataBundle.putString("param.call.initiator.id", mOperationInitiator);
            dispatchDataEvent(EventType.LOGIN_ERROR, dataBundle);
            return;
        }

        // Pass relevant stuff into Bundle
        dataBundle.putString("param.login.user.name", mUserName);
        dataBundle.putString("param.login.user.password", mUserPassword);
        dataBundle.putString("param.call.initiator.id", mOperationInitiator);

        // First set up client for query
        DefaultHttpClient client = HttpClientFactory.get4xClient();
        // Drops credentials stored on the pooled client by an earlier use; the credentials for
        // this request travel in the two headers below.
        client.getCredentialsProvider().clear();
        HttpGet request = new HttpGet("https://api.vendor.example/dumptruck/settings");
        String localeString = Helper.getLocaleHTTP();
        request.addHeader("locale", localeString);
        request.addHeader(HEADER_USERNAME, mUserName);
        request.addHeader(HEADER_PASSWORD, mUserPassword);
        try {
            // Send query
            HttpResponse response = client.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();

            // 403 means authentication failed
            if (responseCode == HttpStatus.SC_FORBIDDEN) {
                HttpEntity entity = response.getEntity();
                // Read in full before the registry request reuses the client; it becomes the error
                // message only if that lookup succeeds.
                String errorString = EntityUtils.toString(entity);

                // Get the forgot-password URL from the registry
                request = new HttpGet("https://api.vendor.example/registry");
                response = client.execute(request);
                entity = response.getEntity();
                String resBody = EntityUtils.toString(entity);
                // A failure in the registry request or its parsing goes to the IOException or
                // JSONException handler, which dispatches its own type and message in place of the
                // 403 text.
                JSONObject regInfo = new JSONObject(resBody);
                dataBundle.putString("param.forgot.password.url", regInfo.getString(
                        FORGOT_PASSOWRD_URL));

                // Dispatch the error event
                dataBundle.putString("param.login.error.message", errorString);
                dataBundle.putString("param.error.type",  "server");
                dataBundle.putString("param.call.initiator.id", mOperationInitiator);
                dispatchDataEvent(EventType.LOGIN_ERROR, dataBundle);
            } else if (responseCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                String resBody = EntityUtils.toString(entity);
                // A body that is not a JSON object throws here and is reported with type parse.
                JSONObject registrationInfo = new JSONObject(resBody);

                // Parse for error code and other possible objects
                if (registrationInfo.length() > 0) {
                    // getInt throws when errorCode is missing, so such a body also becomes a parse
                    // error.
                    int errorCode = registrationInfo.getInt(NAME_ERROR_CODE);
                    // Error code 0 means everything is ok, otherwise some error occurred
                    if (errorCode == 0) {
                        // Get the DumpTruck URL on this server
                        String userUrl = registrationInfo.getString(NAME_URL);
                        dataBundle.putString("param.login.user.url", userUrl);

                        // Get any other relevant info
                        JSONObject registry = registrationInfo.getJSONObject(NAME_REGISTRY);
                        String supportEmail = registry.getString(NAME_SUPPORT_EMAIL);
                        dataBundle.putString("param.login.user.support.email", supportEmail);

                        // Dispatch the complete event
                        dispatchDataEvent(EventType.LOGIN_COMPLETE, dataBundle);
                    } else {
                        // Stays null when errorMsg is absent, and the code is sent either way. For
                        // {"errorCode":5} the event gets code 5, a null message and type server.
                        String errorMessage = null;
                        // Get the error message
                        if (registrationInfo.has(NAME_ERROR_MESSAGE)) {
                            errorMessage = registrationInfo.getString(NAME_ERROR_MESSAGE);
                        }

                        // Dispatch the error event
                        dataBundle.putInt("param.login.error.code", errorCode);
                        dataBundle.putString("param.login.error.message", errorMessage);
                        dataBundle.putString("param.error.type",  "server");
                        dataBundle.putString("param.call.initiator.id", mOperationInitiator);
                        dispatchDataEvent(EventType.LOGIN_ERROR, dataBundle);
                    }
                } else {
                    // An empty body lacks errorCode as well: the parse handler reports it.
                    throw new JSONException("No value for " + NAME_ERROR_CODE);
                }
            } else {
                // Any status other than 200 or 403 is treated as a connectivity error. Its body is
                // not read: abort releases the connection before the client goes back to the pool.
                request.abort();
                dataBundle.putString("param.error.type",  "server.connectivity");
                dataBundle.putString("param.call.initiator.id", mOperationInitiator);
                dispatchDataEvent(EventType.LOGIN_ERROR, dataBundle);
            }
        } catch (IOException ignore) {
            DTLog.d("", "", ignore);
            // The message is the exception text, and the type comes from Helper rather than a
            // fixed string.
            dataBundle.putString("param.login.error.message", ignore.getMessage());
            dataBundle.putString("param.error.type", Helper.generateConnectivityErrorType());
            dataBundle.putString("param.call.initiator.id", mOperationInitiator);
            dispatchDataEvent(EventType.LOGIN_ERROR, dataBundle);
        } catch (JSONException ignore) {
            DTLog.w("", "", ignore);
            // Covers every JSON step, including the registry lookup on 403; the message is the
            // parser's text, such as the "No value for errorCode" raised above for an empty body.
            dataBundle.putString("param.login.error.message", ignore.getMessage());
            dataBundle.putString("param.error.type",  "parse");
            dataBundle.putString("param.call.initiator.id", mOperationInitiator);
            dispatchDataEvent(EventType.LOGIN_ERROR, dataBundle);
        }

        // Release this client to its pool
        HttpClientFactory.recycle(client);
    }
}
