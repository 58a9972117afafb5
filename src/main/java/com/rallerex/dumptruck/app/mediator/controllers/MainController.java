package com.rallerex.dumptruck.app.mediator.controllers;

import android.os.Bundle;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.MultiThreadPool;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.core.network.HttpClientFactory;
import com.rallerex.dumptruck.app.dispatch.EncryptionUtils;
import com.rallerex.dumptruck.app.dispatch.LoginSignupUtils;
import com.rallerex.dumptruck.app.model.CreateAccountOperation;
import com.rallerex.dumptruck.app.model.LoginOperation;
import com.rallerex.dumptruck.app.util.DTLog;

/**
 * Root of the controller tree. DTApplication creates it before the message manager exists and
 * hands it every UI, data and template-request event. It answers the login and signup events
 * itself and passes every other event to its children, in the order they were added.
 */
public class MainController extends Controller {

    /**
     * Error message of a login without credentials. MainActivity answers it with the login screen.
     */
    private static final String ERROR_AUTHORIZATION_REQUIRED = "Authorization Required";

    /**
     * Children must not publish in their constructors: the message manager does not exist yet.
     */
    public MainController() {
        addChild(new AuthController());
        // CacheController comes before UploadsListController, which consumes NETWORK_ON
        addChild(new CacheController());
        addChild(new UploadsListController());
        addChild(new BrowseController());
        addChild(new FavoritesController());
        addChild(new ImageViewerController());
        addChild(new ThumbnailsController());
        addChild(new DownloadProgressController());
    }

    @Override
    public boolean onEvent(Event<?> event) {
        boolean handled = true;
        switch (event.getType()) {
            case LOGIN:
                handleLogin((Bundle) event.getData());
                break;
            case LOGIN_COMPLETE:
                handleLoginComplete((Bundle) event.getData());
                break;
            case LOGIN_ERROR:
                handleLoginError((Bundle) event.getData());
                break;
            case SIGNUP:
                handleSignup((Bundle) event.getData());
                break;
            case SIGNUP_COMPLETE:
                handleSignupComplete((Bundle) event.getData());
                break;
            case SIGNUP_ERROR:
                handleSignupError((Bundle) event.getData());
                break;
            default:
                handled = super.onEvent(event);
                break;
        }
        return handled;
    }

    /**
     * LoginActivity sends the typed credentials. The other screens send none: then the ones of
     * this session are used, or else the stored ones.
     */
    private void handleLogin(Bundle bundle) {
        String operationInitiator = bundle.getString("param.call.initiator.id");
        String userName = bundle.getString("param.login.user.name");
        String userPassword = bundle.getString("param.login.user.password");

        if (userName == null || userPassword == null) {
            if (!GlobalVariables.USERNAME.equals("") && !GlobalVariables.PASSWORD.equals("")) {
                userName = GlobalVariables.USERNAME;
                userPassword = GlobalVariables.PASSWORD;
            } else {
                userName = readStoredCredential("username");
                userPassword = readStoredCredential("password");
            }
        }

        if (userName == null || userPassword == null) {
            Bundle newBundle = new Bundle();
            newBundle.putString("param.login.error.message", ERROR_AUTHORIZATION_REQUIRED);
            dispatchToInitiator(operationInitiator, EventType.LOGIN_ERROR, newBundle);
            return;
        }

        LoginOperation loginOperation = new LoginOperation(userName, userPassword, operationInitiator);
        MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION)
                .execute(loginOperation);
    }

    /**
     * Returns the stored value decrypted, or null when there is none or it cannot be read.
     */
    private String readStoredCredential(String key) {
        String storedValue = mAppContext.getUserPreferences().getString(key, "");
        if (storedValue.equals("")) {
            return null;
        }
        try {
            return EncryptionUtils.decodeAndDecrypt(LoginSignupUtils.CREDENTIALS_KEY, storedValue);
        } catch (IllegalArgumentException e) {
            // not Base64: the value cannot be read back
            DTLog.e("", "", e);
            return null;
        }
    }

    private void handleLoginComplete(Bundle bundle) {
        String userName = bundle.getString("param.login.user.name");
        String userPassword = bundle.getString("param.login.user.password");
        String userUrl = bundle.getString("param.login.user.url");
        String supportEmail = bundle.getString("param.login.user.support.email");

        GlobalVariables.initUserData(userName, userPassword, userUrl, supportEmail);
        LoginSignupUtils.saveCredentials(userName, userPassword, userUrl, supportEmail);
        HttpClientFactory.init();

        dispatchToInitiator(bundle.getString("param.call.initiator.id"), EventType.LOGIN_COMPLETE, new Bundle());
    }

    /**
     * The answer always carries a message: LoginActivity shows it, and MainActivity compares it.
     */
    private void handleLoginError(Bundle bundle) {
        Bundle newBundle = new Bundle();
        newBundle.putString("param.login.error.message", getErrorMessage(bundle.getString("param.error.type"),
                bundle.getString("param.login.error.message")));
        newBundle.putString("param.error.type", bundle.getString("param.error.type"));
        newBundle.putString("param.forgot.password.url", bundle.getString("param.forgot.password.url"));
        if (bundle.containsKey("param.login.error.code")) {
            newBundle.putInt("param.login.error.code", bundle.getInt("param.login.error.code"));
        }
        dispatchToInitiator(bundle.getString("param.call.initiator.id"), EventType.LOGIN_ERROR, newBundle);
    }

    private void handleSignup(Bundle bundle) {
        CreateAccountOperation createAccountOperation = new CreateAccountOperation(
                bundle.getString("param.signup.user.name"),
                bundle.getString("param.signup.user.password"),
                bundle.getString("param.signup.first.name"),
                bundle.getString("param.signup.last.name"),
                bundle.getString("param.call.initiator.id"));
        MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION)
                .execute(createAccountOperation);
    }

    /**
     * The new account's credentials are kept, so the login that follows (GetStartedActivity sends
     * none) uses them. Its URL comes with that login.
     */
    private void handleSignupComplete(Bundle bundle) {
        String userName = bundle.getString("param.signup.user.name");
        String userPassword = bundle.getString("param.signup.user.password");

        GlobalVariables.initUserData(userName, userPassword, "", "");
        LoginSignupUtils.saveCredentials(userName, userPassword, "", "");

        dispatchToInitiator(bundle.getString("param.call.initiator.id"), EventType.SIGNUP_COMPLETE, new Bundle());
    }

    private void handleSignupError(Bundle bundle) {
        Bundle newBundle = new Bundle();
        newBundle.putString("param.signup.error.message", getErrorMessage(bundle.getString("param.error.type"),
                bundle.getString("param.signup.error.message")));
        dispatchToInitiator(bundle.getString("param.call.initiator.id"), EventType.SIGNUP_ERROR, newBundle);
    }

    /**
     * The server's own message is kept for server errors; the other error types get a text of
     * their own.
     */
    private String getErrorMessage(String errorType, String serverMessage) {
        if (errorType == null) {
            errorType = "";
        }
        String message;
        if (errorType.equals("network")) {
            message = mAppContext.getString(R.string.network_not_available);
        } else if (errorType.equals("server.connectivity")) {
            message = mAppContext.getString(R.string.server_overloaded);
        } else if (errorType.equals("server") && serverMessage != null) {
            message = serverMessage;
        } else {
            message = mAppContext.getString(R.string.unknown_error);
        }
        return message;
    }

    /**
     * An event without an initiator goes to the unfiltered receivers.
     */
    private void dispatchToInitiator(String operationInitiator, EventType eventType, Bundle bundle) {
        FilterValue initiator = operationInitiator != null ? FilterValue.valueOf(operationInitiator) : null;
        DTMessageManager.dispatchFilteredNavigationEvent(initiator, eventType, bundle);
    }
}
