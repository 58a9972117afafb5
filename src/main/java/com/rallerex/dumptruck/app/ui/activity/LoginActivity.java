/*
 * Runs the login screen: a login button that is enabled only while the username and password
 * fields both hold non-blank text, stored credentials decrypted into those fields at start-up, and
 * a LOGIN event sent with the trimmed values when the user logs in. The outcome arrives later
 * through performNavigation as LOGIN_COMPLETE or LOGIN_ERROR. That method closes the progress
 * dialog, then either leaves this screen or shows a toast. The "fromShare" extra read in onCreate
 * decides where a successful login goes. A successful return from account creation also closes
 * this screen.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.dispatch.EncryptionUtils;
import com.rallerex.dumptruck.app.dispatch.LoginSignupUtils;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.login_layout.LoginLayout;
import com.rallerex.dumptruck.app.util.DTLog;

/**
 * The same FilterValue.LOGIN name is also put into every login payload as the call initiator id.
 */
@AnalyticsPage(R.string.analytics_page_name_login)
@MessageReceiverFilter(FilterValue.LOGIN)
public class LoginActivity extends DtActivity implements EventListener {
    /**
     * Compared exactly (case-sensitive) with the error message of a LOGIN_ERROR event; a match
     * shows the localized invalid-credentials text instead of the raw message.
     */
    private static final String ERROR_INVALID_USER_OR_PASS = "invalid username or password";

    /**
     * Request code passed when starting account creation and checked again in onActivityResult.
     */
    private static final int REQ_CODE_SIGNUP = 1;

    // UI elements
    private Button createAccountButton;
    private ScrollView scrollView;
    private Button loginButton;
    private EditText userName_view;
    private EditText password_view;

    // Class variables
    private boolean isLimitedScope;
    /**
     * Filled only by login() with the trimmed field contents of the most recent attempt.
     */
    private String userName;
    private String userPassword;
    private Intent intent;
    /**
     * Written only when a LOGIN_ERROR matches ERROR_INVALID_USER_OR_PASS; other errors leave the
     * previous value in place.
     */
    private String forgotPasswordUrl;

    @Override
    protected void initializeMixPanelVariables() {
        MixPanelStringIdentifier = "login";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_login);

        intent = getIntent();
        // Defaults to false. When true, a successful login only sets RESULT_OK and finishes,
        // returning to the caller instead of opening the passcode or main screen.
        isLimitedScope = intent.getBooleanExtra("fromShare", false);

        // Set up the buttons
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setBackgroundResource(R.drawable.dark_grey_btn_selector);
        // Starts disabled; the shared textWatcher turns it on once both fields have content.
        loginButton.setEnabled(false);
        createAccountButton = (Button) findViewById(R.id.get_an_account);

        // retrieve and prepare user details views
        userName_view = (EditText) findViewById(R.id.userName);
        scrollView = (ScrollView) findViewById(R.id.login_scrollview);
        // The watchers are attached before the stored values are filled in below, so setText
        // triggers afterTextChanged and the button is already enabled when both stored values
        // exist.
        userName_view.addTextChangedListener(textWatcher);
        password_view = (EditText) findViewById(R.id.password);
        password_view.setTypeface(Typeface.DEFAULT);
        password_view.addTextChangedListener(textWatcher);

        // read existing user details from preferences
        String storedUsername = userDetails.getString(
                "username", "");
        // The empty-string default means a missing preference skips decryption and leaves the
        // field blank.
        String storedPassword = userDetails.getString(
                "password", "");
        // fill in the user details if they're present in preferences
        if (!storedUsername.equals("")) {
            userName_view.setText(EncryptionUtils.decodeAndDecrypt(
                    LoginSignupUtils.CREDENTIALS_KEY, storedUsername));
        }
        if (!storedPassword.equals("")) {
            password_view.setText(EncryptionUtils.decodeAndDecrypt(
                    LoginSignupUtils.CREDENTIALS_KEY, storedPassword));
        }

        // Listener for the ENTER key on the password field
        password_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Only an Enter key-up is consumed. Key-down events and every other key return
                // false, so the EditText still handles normal typing.
                boolean handled = true; 
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter is swallowed even when the button is disabled, so pressing it
                            // with a blank field does nothing.
                            if (loginButton.isEnabled()) {
                                loginButton.performClick();
                            }
                        break;

                        default:
                            handled = false;
                            break;
                    }
                } else {
                    handled = false; 
                }

                return handled;
            }
        });

        // OnClickListener for Login button
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hiding the keyboard first keeps it from staying over the progress dialog and
                // toasts that follow.
                dismissKeyBoard(password_view);
                login();
            }
        });

        // Go to account creation
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismissKeyBoard(password_view);
                // This local intent shadows the field holding the launch intent.
                Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
                startActivityForResult(intent, REQ_CODE_SIGNUP);
            }
        });

        // Scroll the login button into view while the soft keyboard is shown
        final LoginLayout layout = (LoginLayout) findViewById(R.id.login_layout);
        layout.setSoftKeyboardShowListner(new LoginLayout.SoftKeyboardShowListner() {
            @Override
            public void onShowSoftKeyboard() {
                // Keeps the current horizontal scroll and takes the button's top edge within its
                // parent as the vertical target.
                final int sViewX = scrollView.getScrollX();
                final int sViewY = findViewById(R.id.login_btn).getTop();
                // Posting defers the scroll until queued layout work from the keyboard resize has
                // run.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(sViewX, sViewY);
                    }
                });
            }

            @Override
            public void onHideSoftKeyboard() {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }
                });
            }
        });

        // Add padding to the logo
        ImageView view = (ImageView) findViewById(android.R.id.home);
        // setPadding takes pixels: 6 on the left and 20 on the right of the action bar home icon.
        view.setPadding(6, 0, 20, 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    // TextWatcher enabling the login button only when both fields are filled
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(
                final CharSequence s, final int start, final int before, final int count) {
            // not interested in this
        }
        @Override
        public void beforeTextChanged(
                final CharSequence s, final int start, final int count, final int after) {
            // not interested in this
        }
        @Override
        public void afterTextChanged(final Editable s) {
            // Because of trim(), whitespace-only input counts as empty. For example, "  " has
            // length 0, so the button stays disabled and grey.
            if (userName_view.getText().toString().trim().length() > 0
                    && password_view.getText().toString().trim().length() > 0) {
                loginButton.setEnabled(true);
                loginButton.setTextColor(getResources().getColor(R.color.color_white));
            } else {
                loginButton.setEnabled(false);
                loginButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    };

    private void dismissKeyBoard(final EditText editText) {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flags value 0 hides the keyboard with no special conditions.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void login() {
        DTLog.d("DEBUG", "Processing login()...");

        // Get strings from Views
        userName = userName_view.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are never sent.
        userPassword = password_view.getText().toString().trim();
        
        // Show a progress dialog while the request is being serviced
        if (DTApplication.isNetworkReady()) {
            showDialog(1);
        }
        
        // The payload keys used here are the ones the login handler reads. The initiator id ties
        // the reply to this screen's receiver filter.
        final Bundle eventPayload = new Bundle();
        eventPayload.putString("param.login.user.name", userName);
        eventPayload.putString("param.login.user.password", userPassword);
        eventPayload.putString("param.call.initiator.id", FilterValue.LOGIN.name());
        dispatchUiEvent(EventType.LOGIN, eventPayload);
    }

    public void displayToast(final String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void performNavigation(final Event event) {
        // We have received a response that login is complete. Remove the progress
        // dialog
        try {
            // dismissDialog throws IllegalArgumentException when dialog 1 was never shown, for
            // example when the network was not ready in login().
            dismissDialog(1);
        } catch (IllegalArgumentException e) {
            // The dialog is not showing; ignore
        }

        // Read only in the LOGIN_ERROR case, which expects the error message and, for invalid
        // credentials, the forgot-password URL.
        Bundle eventData = (Bundle) event.getData();
        switch (event.getType()) {
            case LOGIN_COMPLETE:
                mMixPanel.track("Link", null);
                // Both branches reach finish() below, so this screen never stays on the back stack
                // after a successful login.
                if (isLimitedScope) {
                    // Returning to the caller
                    setResult(RESULT_OK);
                } else {
                    // Going to the passcode or main screen
                    Intent myIntent = new Intent();
                    // Chooses the first screen after login: PasscodeActivity when a passcode is
                    // enabled, otherwise MainActivity directly.
                    if (isPasscodeEnabled()) {
                        myIntent.setClass(LoginActivity.this, PasscodeActivity.class);
                        // Main opens after the passcode, as from Splash
                        myIntent.putExtra("extraIntent", new Intent(LoginActivity.this, MainActivity.class));
                    } else {
                        myIntent.setClass(LoginActivity.this, MainActivity.class);
                    }
                    startActivity(myIntent);
                }
                finish();
                break;
            case LOGIN_ERROR:
                String loginError = eventData.getString("param.login.error.message");
                // Only this exact message is replaced with the localized text; any other error
                // string is shown as received.
                if (loginError.equals(ERROR_INVALID_USER_OR_PASS)) {
                    // Toast for invalid email and password
                    displayToast(getString(R.string.invalid_credentials));
                    forgotPasswordUrl = eventData.getString("param.forgot.password.url");
                } else {
                    displayToast(loginError);
                }
                break;
            // Any other event type is ignored beyond closing the dialog above.
            default:
                break;
        } 
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result, including a cancelled signup, leaves this screen open
        // so the user can still log in.
        if (requestCode == REQ_CODE_SIGNUP && resultCode == RESULT_OK) {
            // we've got our result code for registration, so just exit here
            finish();
        }
    }
}
