/*
 * Submits a sign-up form to a fixed HTTPS endpoint and reports the outcome through events, not
 * through the result object. doWork fills a bundle with the user name, password and initiator id,
 * posts a URL-encoded form built from the four account fields, and dispatches SIGNUP_COMPLETE on
 * status 200. Otherwise it dispatches SIGNUP_ERROR with an error type of server,
 * server.connectivity or one chosen by Helper. The client comes from HttpClientFactory and is
 * recycled after the request, whether the request returned or threw an IOException.
 */
package com.rallerex.dumptruck.app.model;

import android.os.Bundle;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.network.HttpClientFactory;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountOperation extends ResultBasedOperation<Void> {

    /**
     * Form field names in the request body; the username, password, first name and last name keys
     * are also the ones the 400 error JSON is matched against for localized labels.
     */
    private static final String HEADER_FIRST_NAME = "firstName";
    private static final String HEADER_LAST_NAME = "lastName";
    private static final String HEADER_USERNAME = "username";
    private static final String HEADER_USERNAME_CONFIRM = "usernameConfirm";
    private static final String HEADER_PASSWORD = "password";
    private static final String HEADER_PASSWORD_CONFIRM = "passwordConfirm";

    private static final String HEADER_VALUE_APPLICATION_FORM = "application/x-www-form-urlencoded";

    private String userName;
    private String password;
    private String firstName;
    private String lastName;
    private String operationInitiator;

    /**
     * No listener is passed on; the initiator id is placed in every event bundle that doWork
     * dispatches, under param.call.initiator.id.
     */
    public CreateAccountOperation(String userName, String password, String firstName, String
            lastName, String operationInitiator) {
        this.userName = userName;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.operationInitiator = operationInitiator;
    }

    @Override
    public void doWork() {
        // Filled before the request so that success and error events alike carry the submitted
        // user name, password and initiator.
        Bundle dataBundle = new Bundle();
        dataBundle.putString("param.signup.user.name", userName);
        dataBundle.putString("param.signup.user.password", password);
        dataBundle.putString("param.call.initiator.id", operationInitiator);

        DefaultHttpClient client = HttpClientFactory.get4xClient();
        // Clearing the provider means no credentials stored on this client by an earlier use go
        // with the request; the account data travels only in the form body.
        client.getCredentialsProvider().clear();
        HttpPost postRequest = new HttpPost("https://www.vendor.example/api/public/dumptruck/freesignup");
        postRequest.addHeader("Content-Type", HEADER_VALUE_APPLICATION_FORM);
        postRequest.addHeader("locale", Helper.getLocaleHTTP());

        // Each value is form-encoded (a slash too), and username and password are each sent twice,
        // under their confirm names. For first name "Ann" and last name "Lee" the body starts
        // "firstName=Ann&lastName=Lee&username=...".
        String postBody = HEADER_FIRST_NAME + "=" + URLEncoder.encode(firstName)
                + "&" + HEADER_LAST_NAME + "=" + URLEncoder.encode(lastName)
                + "&" + HEADER_USERNAME + "=" + URLEncoder.encode(userName)
                + "&" + HEADER_USERNAME_CONFIRM + "=" + URLEncoder.encode(userName)
                + "&" + HEADER_PASSWORD + "=" + URLEncoder.encode(password)
                + "&" + HEADER_PASSWORD_CONFIRM + "=" + URLEncoder.encode(password);

        try {
            // If the entity cannot be built, the failure is only logged and the POST is still
            // sent, without a body.
            StringEntity reqEntity = new StringEntity(postBody);
            postRequest.setEntity(reqEntity);
        }
        catch (UnsupportedEncodingException ignore) {
            DTLog.e("", "", ignore);
        }

        try {
            HttpResponse response = client.execute(postRequest);
            int responseCode = response.getStatusLine().getStatusCode();
            // Only an exact 200 is success; other 2xx statuses end in the connectivity branch
            // below.
            if (responseCode == 200) {
                dispatchDataEvent(EventType.SIGNUP_COMPLETE, dataBundle);
            } else if (responseCode == 400) {
                // A 400 body is parsed as a JSON object mapping field name to message, with one
                // output line per key and the four known fields shown under localized labels. For
                // {"username":"taken"} the message is the localized username label followed by ":
                // taken".
                HttpEntity entity = response.getEntity();
                String errorString = EntityUtils.toString(entity);
                try {
                    JSONObject errors = new JSONObject(errorString);
                    Iterator<String> keyIterator = errors.keys();
                    StringBuilder errorBuilder = new StringBuilder();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        // Newlines go between entries only, never before the first.
                        if (errorBuilder.length() > 0) {
                            errorBuilder.append("\n");
                        }

                        if (key.equals(HEADER_USERNAME)) {
                            errorBuilder.append(DTApplication.getInstance().getString(R.string.username)).append(": ").append(errors.getString(key));
                        } else if (key.equals(HEADER_PASSWORD)) {
                            errorBuilder.append(DTApplication.getInstance().getString(R.string.password_txt)).append(": ").append(errors.getString(key));
                        } else if (key.equals(HEADER_FIRST_NAME)) {
                            errorBuilder.append(DTApplication.getInstance().getString(R.string.first_name)).append(": ").append(errors.getString(key));
                        } else if (key.equals(HEADER_LAST_NAME)) {
                            errorBuilder.append(DTApplication.getInstance().getString(R.string.last_name)).append(": ").append(errors.getString(key));
                        } else {
                            errorBuilder.append(key).append(": ").append(errors.getString(key));
                        }
                    }
                    dataBundle.putString("param.signup.error.message", errorBuilder.toString());
                } catch (JSONException e) {
                    // A body that is not a JSON object adds no message, but the SIGNUP_ERROR event
                    // with type server is still sent.
                    DTLog.w("", "", e);
                }
                dataBundle.putString("param.error.type",  "server");
                dispatchDataEvent(EventType.SIGNUP_ERROR, dataBundle);
            } else {
                // Any other status, including redirects and server errors, is reported as a
                // connectivity problem.
                dataBundle.putString("param.error.type",  "server.connectivity");
                dispatchDataEvent(EventType.SIGNUP_ERROR, dataBundle);
            }
            // A body not read above still holds the connection: abort releases it
            postRequest.abort();
        } catch (IOException ignore){
            // Reached when sending fails or the 400 body cannot be read; the error type comes from
            // Helper instead of a fixed string.
            DTLog.d("", "", ignore);
            dataBundle.putString("param.error.type", Helper.generateConnectivityErrorType());
            dispatchDataEvent(EventType.SIGNUP_ERROR, dataBundle);
        }

        // Release this client to its pool
        HttpClientFactory.recycle(client);
    }
}
