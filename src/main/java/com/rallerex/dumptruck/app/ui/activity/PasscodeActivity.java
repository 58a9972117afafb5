package com.rallerex.dumptruck.app.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.dispatch.EncryptionUtils;
import com.rallerex.dumptruck.app.util.DTLog;

/**
 * A passcode validation activity Requires the use of a PIN (Personal Identification Number) approval prior to getting
 * into the application (DUMP TRUCK )
 *
 */

@AnalyticsPage(R.string.analytics_page_name_passcode)
public class PasscodeActivity extends DtActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Static, so it is shared by every instance; set true in onCreate and false in onDestroy.
     */
    public static boolean isPasscodeActivityActive = false;

    private EditText passcode1_view, passcode2_view, passcode3_view, passcode4_view;
    private String passcode1_val, passcode2_val, passcode3_val, passcode4_val, previousPasscode, passcode_pref;
    private ProgressDialog dialog;
    private ImageButton mNum0, mNum1, mNum2, mNum3, mNum4, mNum5, mNum6, mNum7, mNum8, mNum9, mDel;
    private boolean changePasscode, enableNewPasscode, disablePasscode, confirmPasscode, newPasscode, isInUnlockMode;
    private Intent intent, launchableIntent;

    /**
     * Constant passed to EncryptionUtils both when storing and when reading the passcode; a value
     * stored under one key is read back under the same key, so both calls must keep using it.
     */
    private static final String key = "nbmlPRZhczvT6aZRxid2xlUHMmhanLzZR1+zq5WLUIQ=";

    /**
     * Called when the activity is first created
     *
     * @param savedInstanceState
     *            Param for when the application is re-launched from re-start
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DTLog.d("DEBUG", "Processing onCreate() of PasscodeActivity...");
        super.onCreate(savedInstanceState);

        isPasscodeActivityActive = true;

        setContentView(R.layout.passcode);
        confirmPasscode = false;
        newPasscode = false;
        previousPasscode = "";
        passcode_pref = "";

        intent = getIntent();

        // A restored state wins over the launch extras. Only the saved bundle carries
        // confirmPasscode, newPasscode and previousPasscode, so a fresh launch starts them as
        // false and "". Bundle keys must match onSaveInstanceState.
        if (savedInstanceState != null) {
            changePasscode = savedInstanceState.getBoolean("changePasscode", false);
            enableNewPasscode = savedInstanceState.getBoolean("passcodeEnabledEmpty", false);
            disablePasscode = savedInstanceState.getBoolean("passcodeDisableCheck", false);
            confirmPasscode = savedInstanceState.getBoolean("passcodeConfirmed", false);
            newPasscode = savedInstanceState.getBoolean("newPasscode", false);
            previousPasscode = savedInstanceState.getString("previousPasscode", "");
            isInUnlockMode = savedInstanceState.getBoolean("UNLOCK_PASSCODE_ENABLED", false);
        } else {
            changePasscode = intent.getBooleanExtra("changePasscode", false);
            enableNewPasscode = intent.getBooleanExtra("passcodeEnabledEmpty", false);
            disablePasscode = intent.getBooleanExtra("passcodeDisableCheck", false);
            isInUnlockMode = intent.getBooleanExtra("UNLOCK_PASSCODE_ENABLED", false);
        }

        // Always read from the launch intent, even after a restore, because it is not put in the
        // saved bundle; null when no "extraIntent" extra was passed.
        launchableIntent = intent.getParcelableExtra("extraIntent");

        setTitle(getString(R.string.passcode_txt));

        passcode1_view = (EditText) findViewById(R.id.passcode1);
        passcode2_view = (EditText) findViewById(R.id.passcode2);
        passcode3_view = (EditText) findViewById(R.id.passcode3);
        passcode4_view = (EditText) findViewById(R.id.passcode4);

        // Defining click actions for all EditText fields
        passcode1_view.setOnTouchListener(this);
        passcode2_view.setOnTouchListener(this);
        passcode3_view.setOnTouchListener(this);
        passcode4_view.setOnTouchListener(this);

        mNum0 = (ImageButton) findViewById(R.id.pin0);
        mNum1 = (ImageButton) findViewById(R.id.pin1);
        mNum2 = (ImageButton) findViewById(R.id.pin2);
        mNum3 = (ImageButton) findViewById(R.id.pin3);
        mNum4 = (ImageButton) findViewById(R.id.pin4);
        mNum5 = (ImageButton) findViewById(R.id.pin5);
        mNum6 = (ImageButton) findViewById(R.id.pin6);
        mNum7 = (ImageButton) findViewById(R.id.pin7);
        mNum8 = (ImageButton) findViewById(R.id.pin8);
        mNum9 = (ImageButton) findViewById(R.id.pin9);
        mDel = (ImageButton) findViewById(R.id.pin_del);

        mNum0.setOnClickListener(this);
        mNum1.setOnClickListener(this);
        mNum2.setOnClickListener(this);
        mNum3.setOnClickListener(this);
        mNum4.setOnClickListener(this);
        mNum5.setOnClickListener(this);
        mNum6.setOnClickListener(this);
        mNum7.setOnClickListener(this);
        mNum8.setOnClickListener(this);
        mNum9.setOnClickListener(this);
        mDel.setOnClickListener(this);

        // Starts every entry with four empty fields and focus on the first; onResume clears them
        // again, so typed digits do not survive a pause.
        clearPasscodes();

        /* Based on app state, user is prompted to different ScreenView */
        if (changePasscode) { // User came from Change Passcode option
            if (newPasscode) { // User already provided correct code in the 1st run
                if (confirmPasscode) { // User already entered the new passcode once
                    showReEnterPasscode();
                } else {
                    showNewEnterPasscode(); // Accepts the new passcode
                }
            } else {
                showOldEnterPasscode(); // Accepts the old passcode
            }
        } else if (enableNewPasscode) {
            if (!confirmPasscode) {
                showNewEnterPasscode(); // User enters the new passcode
            } else {
                showReEnterPasscode(); // User re-enters same new passcode
            }
        } else if (disablePasscode) {
            showPleaseEnterPasscode(); // User needs to re-enter the current passcode prior to disable passcode
        } else if (isInUnlockMode) { // App is locked and needs the passcode
            showEnterPasscode();
        }

        passcode1_view.requestFocus();
        // Modify the Action bar home icon
        ImageView icon = (ImageView) findViewById(android.R.id.home);
        icon.setPadding(6, 0, 20, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must stay identical to the ones read back in onCreate, or the multi-step flow
        // restarts at its first step after a restore.
        outState.putBoolean("changePasscode", changePasscode);
        outState.putBoolean("passcodeEnabledEmpty", enableNewPasscode);
        outState.putBoolean("passcodeDisableCheck", disablePasscode);
        outState.putBoolean("passcodeConfirmed", confirmPasscode);
        outState.putBoolean("newPasscode", newPasscode);
        outState.putString("previousPasscode", previousPasscode);
        outState.putBoolean("UNLOCK_PASSCODE_ENABLED", isInUnlockMode);
    }

    @Override
    public void onClick(View v) {
        // Handle Keypad touch events
        switch (v.getId()) {
            case R.id.pin0:
                placePasscodeValue(0);
                break;
            case R.id.pin1:
                placePasscodeValue(1);
                break;
            case R.id.pin2:
                placePasscodeValue(2);
                break;
            case R.id.pin3:
                placePasscodeValue(3);
                break;
            case R.id.pin4:
                placePasscodeValue(4);
                break;
            case R.id.pin5:
                placePasscodeValue(5);
                break;
            case R.id.pin6:
                placePasscodeValue(6);
                break;
            case R.id.pin7:
                placePasscodeValue(7);
                break;
            case R.id.pin8:
                placePasscodeValue(8);
                break;
            case R.id.pin9:
                placePasscodeValue(9);
                break;
            case R.id.pin_del:
                // -1 is the delete signal understood by placePasscodeValue.
                placePasscodeValue(-1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Clearing before super.onResume means the screen is empty whenever it comes back to the
        // foreground.
        clearPasscodes();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of finishing, so this screen cannot be dismissed with
        // Back and stays in the task.
        Intent homeIntent = new Intent();
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No need to add options menu
        return false;
    }

    /**
     * Handles actual placing of data into Passcode text fields
     *
     * @param data
     *            The digit to place, or -1 to delete
     */
    private void placePasscodeValue(int data) {
        // Handle event for number buttons
        if (data >= 0 && data <= 9) {
            // Digits go into whichever field has focus, and focus then moves one field on. Only
            // field 4 keeps focus and triggers validation.
            if (passcode1_view.hasFocus()) { // Handle focus within Passcode 1 digit
                setText(passcode1_view, passcode2_view, data);
            } else if (passcode2_view.hasFocus()) { // // Handle focus within Passcode 2 digit
                setText(passcode2_view, passcode3_view, data);
            } else if (passcode3_view.hasFocus()) { // // Handle focus within Passcode 3 digit
                setText(passcode3_view, passcode4_view, data);
            } else if (passcode4_view.hasFocus()) { // // Handle focus within Passcode 4 digit -- Validate passcode
                // Keeps the cursor after the single digit.
                passcode4_view.setText("" + data);
                passcode4_view.setSelection(passcode4_view.getText().length());

                // Runs on every digit typed into field 4, including a retyped fourth digit.
                performPasscodeValidation(); // Validate collected pins within this Activity
            }
        } else if (data == -1) { // Handle event for delete button
            // Field 1 has no previous field, so delete only empties it.
            if (passcode1_view.hasFocus()) {
                passcode1_view.setText("");
                passcode1_view.requestFocus();
            } else if (passcode2_view.hasFocus()) {
                clearText(passcode2_view, passcode1_view);
            } else if (passcode3_view.hasFocus()) {
                clearText(passcode3_view, passcode2_view);
            } else if (passcode4_view.hasFocus()) {
                clearText(passcode4_view, passcode3_view);
            }
        }
    }

    /**
     * Reusable function for setting values to the respective Passcode fields
     *
     * @param currentFocusView
     *            The current View that has the focus (within Passcode field)
     * @param futureFocusView
     *            The next View that has to get the focus persuant to the current View prior to pin input
     * @param data
     *            The digit to set
     */
    private void setText(EditText currentFocusView, EditText futureFocusView, int data) {
        currentFocusView.setText("" + data);
        futureFocusView.requestFocus();
    }

    /**
     * Reusable function for clearing values of the respective Passcode fields
     *
     * @param currentPasscodeView
     *            The current View that has the focus (within Passcode field)
     * @param previousPasscodeView
     *            The previous View that is cleared and gets the focus if the current View is empty
     */
    private void clearText(EditText currentPasscodeView, EditText previousPasscodeView) {
        // Delete empties the current field if it holds a digit. Otherwise it empties the previous
        // one and moves back. For example, with "1","2","" and focus on field 3, delete clears "2"
        // and focus goes to field 2.
        if (currentPasscodeView.getText().length() > 0) {
            currentPasscodeView.setText("");
            currentPasscodeView.requestFocus();
        } else {
            previousPasscodeView.setText("");
            previousPasscodeView.requestFocus();
        }
    }

    /** On touch of each digit of the Passcode, erase data and change the focus to the respective digit */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ((EditText) view).requestFocus();
        ((EditText) view).setText("");
        // Returning true consumes the touch, so the EditText's own touch handling does not run.
        // Only the touched field is cleared, not the ones after it.
        return true;
    }

    /** Set the passcode screen view title for passcode Entry */
    public void showEnterPasscode() {
        setTitle(getString(R.string.passcode_txt));
    }

    /** Set the passcode screen view title for turning off the Passcode */
    public void showPleaseEnterPasscode() {
        setTitle(getString(R.string.passcode_turn_off));
    }

    /** Set the passcode screen view title for re-entry of Passcode */
    public void showReEnterPasscode() {
        setTitle(getString(R.string.passcode_retxt));
    }

    /** Set the passcode screen view title for entry of Old Passcode */
    public void showOldEnterPasscode() {
        setTitle(getString(R.string.passcode_oldtxt));
    }

    /** Set the passcode screen view title for entry of New Passcode */
    public void showNewEnterPasscode() {
        setTitle(getString(R.string.passcode_newtxt));
    }

    /** Clears the 4 digit passcode and sets the cursor focus on field 1 */
    public void clearPasscodes() {
        passcode1_view.setText("");
        passcode2_view.setText("");
        passcode3_view.setText("");
        passcode4_view.setText("");
        passcode1_view.requestFocus();
    }

    /**
     * During the validation of passcode, the process must take place as follows: 1. Ensure that all 4 EditText fields
     * hold data, 2. Validate Passcode against the SharedPreferences in the phone 3. Provide respective failure messages
     * 4. Provide success actions (finish batch for new passcode entry & re-direct for all other actions).
     */
    public void performPasscodeValidation() {
        DTLog.d("DEBUG", "Processing performPasscodeValidation()...");

        passcode1_val = passcode1_view.getText().toString().trim();
        passcode2_val = passcode2_view.getText().toString().trim();
        passcode3_val = passcode3_view.getText().toString().trim();
        passcode4_val = passcode4_view.getText().toString().trim();

        // Each field holds one digit, so a complete entry joins to four characters, e.g.
        // "1","2","3","4" gives "1234". Any empty field clears all four and shows an error.
        if (!passcode1_val.equals("") && !passcode2_val.equals("") && !passcode3_val.equals("")
                && !passcode4_val.equals("")) {
            if (isInUnlockMode) {
                new CheckPasscodeTask().execute("fromUnlock");
            } else if (enableNewPasscode) { // Set Passcode
                if (confirmPasscode) { // Validate the confirm Passcode passcode
                    // Reset before comparing. On a match it stays false; on a mismatch it is set
                    // back to true, so the user retries only the confirmation, not the first
                    // entry.
                    confirmPasscode = false;

                    /* If codes don't match, ask for the confirmation again */
                    if (previousPasscode.equals((passcode1_val + passcode2_val + passcode3_val + passcode4_val))) {
                        // Runs on the UI thread here; its "saved"/"false" result is not checked,
                        // so the screen finishes even if storing failed.
                        savePasscode(); // Save the new passcode in SharedPref

                        // Hands the original launch intent back to the caller with RESULT_OK.
                        setResult(Activity.RESULT_OK, intent); // Intent for setting passcode pref to true
                        finish(); // Finish activity stack
                    } else {
                        confirmPasscode = true;

                        clearPasscodes();
                        showReEnterPasscode();
                        passcode1_view.requestFocus();
                        Toast.makeText(this, getString(R.string.passcode_not_matched), Toast.LENGTH_LONG).show();
                    }
                } else { // User just completed the 1st pin entry
                    // The first entry is kept only in memory and in the saved bundle until the
                    // second entry matches it.
                    previousPasscode = passcode1_val + passcode2_val + passcode3_val + passcode4_val;
                    confirmPasscode = true;
                    clearPasscodes();
                    showReEnterPasscode();
                    passcode1_view.requestFocus();
                }
            } else if (disablePasscode) { // Disable Passcode
                new CheckPasscodeTask().execute("verifyPassword");
            } else if (changePasscode) { // Change Passcode
                if (newPasscode) { // Validate new Passcode
                    if (confirmPasscode) { // Re-enter new Passcode - Validate
                        confirmPasscode = false;

                        /* If codes don't match, ask for the confirmation again */
                        if (previousPasscode.equals((passcode1_val + passcode2_val + passcode3_val + passcode4_val))) {
                            savePasscode(); // Save the new passcode in SharedPref

                            Toast.makeText(this, getString(R.string.passcode_changed), Toast.LENGTH_LONG).show();
                            finish(); // Finish activity stack
                        } else {
                            confirmPasscode = true;
                            clearPasscodes();
                            showReEnterPasscode();
                            passcode1_view.requestFocus();
                            Toast.makeText(this, getString(R.string.passcode_not_matched), Toast.LENGTH_LONG).show();
                        }
                    } else { // User just completed the 1st pin entry - Start verification process for 2nd pin
                        previousPasscode = passcode1_val + passcode2_val + passcode3_val + passcode4_val;
                        confirmPasscode = true;
                        clearPasscodes();
                        showReEnterPasscode();
                        passcode1_view.requestFocus();
                    }
                } else { // Verify the old Passcode first
                    // The new-passcode steps start only after CheckPasscodeTask sets newPasscode
                    // on a correct old passcode.
                    new CheckPasscodeTask().execute("verifyOldPassword");
                }
            } else { // Validate Passcode for all other actions
                new CheckPasscodeTask().execute("none");
            }
        } else {
            clearPasscodes();
            Toast.makeText(this, getString(R.string.invalid_passcode), Toast.LENGTH_SHORT).show();
        }
    }

    /** Always ensure that activity flag is set to false */
    @Override
    protected void onDestroy() {
        // Cleared here so the static flag reports no active instance once this one is destroyed.
        isPasscodeActivityActive = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Creates Passcode in the Shared Preference & generates a validation code
     *
     * @return String Validation code - 'saved' or 'false' if Passcode does not exist in Shared Preference / 'true' or
     *         'false' if Passcode exists in Shared Preference
     */
    public String validatePasscode() {
        /* Compare with the stored passcode, or store the new passcode in the shared preference */
        if (checkSavedPasscode()) { // Should always be false upon first run of passcode
            DTLog.d("DEBUG", "Passcode is saved in Shared Preferences. So, validate it....");

            // passcode_pref is filled as a side effect of checkSavedPasscode just above. If
            // decryption failed it is "", which no four-digit entry equals, so the result is
            // "false".
            if ((passcode1_val + passcode2_val + passcode3_val + passcode4_val).equals(passcode_pref)) {
                return "true";
            } else {
                return "false";
            }
        } else {
            DTLog.d("DEBUG", "Passcode is NOT saved in Shared Preferences. So, save it...");

            // With no stored passcode, the digits just entered become the stored passcode and
            // "saved" is returned, which onPostExecute treats as success.
            return savePasscode();
        }
    }

    /**
     * Access method for saving Passcode within the Shared Preference
     *
     * @return String Validation code
     */
    public String savePasscode() {
        try {
            // userDetails comes from DtActivity.
            final SharedPreferences.Editor editor = userDetails.edit(); // Get user details (reusable var)
            editor.putString("passcode",
                    EncryptionUtils.encryptAndEncode(key, passcode1_val + passcode2_val + passcode3_val
                            + passcode4_val)); // Encrypt and store the new passcode in the shared preference
            // commit writes synchronously, so the value is stored before "saved" is returned.
            editor.commit(); // Apply changes passcode to shared pref

            return "saved";
        } catch (Exception e) {
            // Any failure while encrypting or writing maps to "false", the same code used for a
            // wrong passcode.
            DTLog.w("", "", e);
            return "false";
        }
    }

    /**
     * Check if Passcode is saved in Shared Preference
     *
     * @return boolean 'True' if Passcode is saved in Shared Preference
     */
    public boolean checkSavedPasscode() {
        DTLog.d("DEBUG", "Processing checkSavedPasscode()...");

        try {
            // An empty default stands for "no passcode stored".
            String tmpPasscode = userDetails.getString("passcode", ""); // Get user details (reusable var)

            if (!tmpPasscode.equals("")) {
                /* Decrypt the stored passcode */
                try {
                    passcode_pref = EncryptionUtils.decodeAndDecrypt(key, tmpPasscode);
                } catch (Exception e) {
                    DTLog.w("", "", e);
                    passcode_pref = "";
                }
                // Returns true whenever something is stored, even when decryption failed and
                // passcode_pref was cleared.
                return true;
            }
        } catch (Exception e) {
            DTLog.w("", "", e);
        }

        return false;
    }

    /**
     * AsyncTask to handle validation of passcode and processing the actions accordingly depending on the Action ID
     */
    private class CheckPasscodeTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs afterwards; holds
         * "fromUnlock", "verifyPassword", "verifyOldPassword" or "none".
         */
        String passcodeAction;

        @Override
        protected void onPreExecute() {
            DTLog.d("DEBUG", "Processing onPreExecute() of CheckPasscodeTask class...");
        }

        @Override
        protected String doInBackground(String... args) {
            DTLog.d("DEBUG", "Processing doInBackground() of CheckPasscodeTask class...");

            passcodeAction = args[0];
            // Runs off the UI thread but reads the passcode*_val fields set on the UI thread just
            // before execute, and writes passcode_pref and possibly shared preferences.
            return validatePasscode();
        }

        @Override
        protected void onPostExecute(String result) {
            DTLog.d("DEBUG", "Processing onPostExecute() of CheckPasscodeTask class...");

            // "saved" counts as success because validatePasscode stores the entry when no passcode
            // exists yet.
            if (result.equalsIgnoreCase("true") || result.equalsIgnoreCase("saved")) { // Action Successful
                try {
                    if (passcodeAction.equals("verifyOldPassword")) { // Redirect to 'enter new passcode' screen
                        newPasscode = true;
                        clearPasscodes();
                        showNewEnterPasscode();
                        passcode1_view.requestFocus();
                    } else if (passcodeAction.equals("verifyPassword")) {
                        setResult(Activity.RESULT_OK, intent); // Intent for disabling passcode pref
                        finish();
                    } else {
                        /* Launch the intent passed as extra, if any */
                        if (launchableIntent != null) {
                            startActivity(launchableIntent);
                        }
                        finish();
                    }
                } catch (Exception e) {
                    DTLog.w("", "", e);
                }
            } else { // User did not enter the Passcode accurately -- Re-enter Passcode
                // A wrong passcode always drops any pending confirmation step.
                confirmPasscode = false; // Resets the confirm state

                Toast.makeText(PasscodeActivity.this, getString(R.string.invalid_passcode), Toast.LENGTH_LONG).show();
                clearPasscodes();
                // Set title based on user action
                if (this.passcodeAction.equals("verifyOldPassword")) {
                    showOldEnterPasscode();
                } else if (this.passcodeAction.equals("verifyPassword")) {
                    showPleaseEnterPasscode();
                } else {
                    showEnterPasscode();
                }
                passcode1_view.requestFocus();

            }

            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
