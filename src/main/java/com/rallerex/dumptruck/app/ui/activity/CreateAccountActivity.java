/*
 * Collects an email, first and last name, password and password confirmation for a new account,
 * and keeps the submit button disabled until all five fields hold non-blank text. On submit,
 * signup checks in turn the terms checkbox, that the passwords match and that the network is
 * ready, then shows loading dialog 1 and hands the values to the rest of the app as a SIGNUP event
 * in a Bundle. The result comes back later through performNavigation, which closes that dialog and
 * either opens the get-started screen or toasts the error message. The Enter key on the
 * confirmation field and a localized terms-of-service link complete the form.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.Analytics;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.commons.analytics.events.NewUserEvent;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.util.DTLog;

import java.util.Locale;

@AnalyticsPage(R.string.analytics_page_name_create_account)
@MessageReceiverFilter(FilterValue.CREATE_ACCOUNT)
public class CreateAccountActivity extends DtActivity {
	/**
	 * The five input fields share one TextWatcher that reads every one of them, so all five are
	 * assigned in onCreate before any typing can fire it.
	 */
	private EditText emailTV;
	private EditText firstNameTV;
	private EditText lastNameTV;
	private EditText passwordTV;
	private EditText confirmPasswordTV;
	private TextView termsOfServiceTV;
	private Button submitButton;
	private Button cancelButton;
	private CheckBox checkBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
		emailTV = (EditText) findViewById(R.id.email);
		emailTV.addTextChangedListener(textWatcher);
		firstNameTV = (EditText) findViewById(R.id.first_name);
		firstNameTV.addTextChangedListener(textWatcher);
		lastNameTV = (EditText) findViewById(R.id.last_name);
		lastNameTV.addTextChangedListener(textWatcher);
		passwordTV = (EditText) findViewById(R.id.password);
		passwordTV.setTypeface(Typeface.DEFAULT);// replace the password field's default typeface
		passwordTV.addTextChangedListener(textWatcher);
		confirmPasswordTV = (EditText) findViewById(R.id.confirm_password);
		confirmPasswordTV.setTypeface(Typeface.DEFAULT);
		confirmPasswordTV.addTextChangedListener(textWatcher);
		// Enter on the confirmation field acts like tapping submit, but only while submit is
		// enabled.
		confirmPasswordTV.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				// Only the key-up action is handled, so one press clicks at most once; key-down
				// and other keys return false and pass through.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						if (submitButton.isEnabled()) {
							submitButton.performClick();
						}
						// Enter is consumed even when submit is disabled, so it does nothing else
						// on this field.
						handled = true;
						break;
					}
				}
				return handled;
			}
		});

		checkBox = (CheckBox) findViewById(R.id.checkbox);
		termsOfServiceTV = (TextView) findViewById(R.id.terms_link);
		// make "terms_link" have an underline and different color
		String agree = getString(R.string.i_agree_to_the);
		// The label is the agreement prompt followed by the terms title. If the prompt has 10
		// characters and the title 16, ss has length 26: the underline covers 10 to 26 and the
		// colour covers 9 to 26.
		SpannableString ss = new SpannableString(agree + getString(R.string.terms_of_service));
		ForegroundColorSpan fgs = new ForegroundColorSpan(getResources().getColor(R.color.forgot_text));
		ss.setSpan(fgs, agree.length() - 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new UnderlineSpan(), agree.length(), ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		termsOfServiceTV.setText(ss);

		termsOfServiceTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CreateAccountActivity.this, WebViewActivity.class);
				String url = "http://www.vendor.example/app/android/terms-of-service";

				// pick the localized terms page from the device language
				String language = Locale.getDefault().getISO3Language().toLowerCase();
				if (language.equals("fra"))
					url = "http://www.vendor.example/FR/app/android/terms-of-service";
				else if (language.equals("por"))
					url = "http://www.vendor.example/BR/app/android/terms-of-service";
				else if (language.equals("zho"))
					url = "http://www.vendor.example/CN/app/android/terms-of-service";
				else if (language.equals("nld"))
					url = "http://www.vendor.example/NL/app/android/terms-of-service";
				else if (language.equals("spa"))
					url = "http://www.vendor.example/ES/app/android/terms-of-service";
				else if (language.equals("deu"))
					url = "http://www.vendor.example/DE/app/android/terms-of-service";

				// The chosen page is passed to WebViewActivity under the "url" extra.
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});

		// clicks on the label are consumed without any action
		findViewById(R.id.i_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setBackgroundResource(R.drawable.dark_grey_btn_selector);
		// Submit starts disabled; only the TextWatcher enables it.
		submitButton.setEnabled(false);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signup();
				// The keyboard is hidden after signup even when signup only showed an error toast.
				dismissKeyBoard(confirmPasswordTV);
			}
		});

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CreateAccountActivity.this.finish();
			}
		});
	    ImageView imageView = (ImageView) findViewById(android.R.id.home);
        imageView.setPadding(6, 0, 20, 0);
	}

	/**
	 * listener on every edittext
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Text is trimmed, so a field holding only spaces counts as empty. The text colour is
			// switched together with the enabled state.
			if (emailTV.getText().toString().trim().length() <= 0 ||
                    firstNameTV.getText().toString().trim().length() <= 0 ||
                    lastNameTV.getText().toString().trim().length() <= 0 ||
					passwordTV.getText().toString().trim().length() <= 0 ||
                    confirmPasswordTV.getText().toString().trim().length() <= 0) {
				submitButton.setEnabled(false);
				submitButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
			} else {
				submitButton.setEnabled(true);
				submitButton.setTextColor(getResources().getColor(R.color.color_white));
			}
		}
	};

	/* remove menu's on this page */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown here, unlike DtActivity, which
        // defers to its parent.
        return false;
    }

	private void signup() {
		// The checks run in order: terms, then matching passwords, then network. The first failure
		// shows its toast and nothing is sent. Both passwords are trimmed, so "abc " matches
		// "abc".
		if (checkBox.isChecked()) {
			DTLog.d("DEBUG", "Processing signup()...");
			final String password = passwordTV.getText().toString().trim();
			final String confirmPassword = confirmPasswordTV.getText().toString().trim();
			if (password.equals(confirmPassword)) {
				if (DTApplication.isNetworkReady()) {
					final String username = emailTV.getText().toString().trim();
					final String first_name = firstNameTV.getText().toString().trim();
					final String last_name = lastNameTV.getText().toString().trim();
					Bundle bundle = new Bundle();
					bundle.putString("param.signup.user.name", username);
					bundle.putString("param.signup.user.password", password);
					bundle.putString("param.signup.first.name", first_name);
					bundle.putString("param.signup.last.name", last_name);
					// Dialog 1 is DtActivity's loading dialog. With no args it shows the default
					// message and cannot be cancelled, so only performNavigation closes it.
					showDialog(1);
					dispatchUiEvent(EventType.SIGNUP, bundle);
					// The new-user analytics event is logged when the request is sent, before its
					// outcome is known.
					Analytics.logEvent(new NewUserEvent(username));
				} else {
					displayToast(getString(R.string.network_not_available));
				}
			} else {
				displayToast(getString(R.string.confirm_password_does_not_match_password));
			}
		} else {
			displayToast(getString(R.string.you_must_agree_to_terms));
		}
	}

	/**
	 * Handles the result of an event dispatched from this Activity: dismisses the
	 * loading dialog and navigates on success or shows the error message.
	 * @param event The event
	 */
	@Override
	protected void performNavigation(Event event) {
		try {
			// dismissDialog throws IllegalArgumentException when dialog 1 was never shown. It is
			// swallowed so the result is still handled.
			dismissDialog(1);
		} catch (IllegalArgumentException e) {
		}
		// The data is cast for every event but only read in the error case.
		Bundle eventData = (Bundle) event.getData();
		switch (event.getType()) {
		case SIGNUP_COMPLETE:
	    	// RESULT_OK is set before finish so the activity that started this one sees success.
	    	setResult(RESULT_OK);
	    	Intent intent = new Intent(this, GetStartedActivity.class);
	    	startActivity(intent);
	    	finish();
	    	break;

		case SIGNUP_ERROR:
			// Event types other than these two are ignored.
			displayToast(eventData.getString("param.signup.error.message"));
		}
	}

	public void displayToast(String arg) {
		Toast.makeText(this, arg, Toast.LENGTH_LONG).show();
	}

	/**
	 * hide the keyboard in user case
	 */
	private void dismissKeyBoard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the field's window token with no flags.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
