/*
 * Base activity whose instances share static state to decide when to show a passcode screen: a
 * count of started activities, a flag meaning the user left or the screen went off, and the id of
 * the last resumed activity. Each instance registers three broadcast receivers and a Controller
 * event listener in onCreate and removes them in onDestroy. The passcode screen is requested from
 * onResume and from the home and screen-off receivers, and only the top activity may start it. The
 * class also supplies the shared loading dialog (id 1), a settings menu item, upload pickers and
 * redirection to login on a bad-password event.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.Analytics;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.commons.analytics.events.PageViewEvent;
import com.rallerex.dumptruck.app.control.Controller;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.util.DTLog;

public class DtActivity extends BaseActivity implements EventListener {

    /**
     * Set in onResume from the inherited callerId. Only the activity whose callerId matches starts
     * the passcode or login screen.
     */
    public static int topCallerId; // Id of the activity on top
    /**
     * When true, the next checkPasscodeActivation with no started activity does not set the leave
     * flag. Each check resets it to false.
     */
    public static boolean orientationChangeActivated;
    /**
     * Incremented in onCreate and onRestart, decremented in onStop. Zero means no instance is
     * between those calls.
     */
    private static int noActiveActivities;
    /**
     * Makes only one login launch happen for a bad-password event. It is reset by every onCreate.
     */
    private static boolean isBadPasswordHandled;
    /**
     * True means a passcode is due. It is set on first launch, return from background, screen off
     * and home broadcasts, and cleared by any user interaction.
     */
    private static boolean onUserLeaveHint;
    /**
     * Static, so it is loaded once from the application's preferences and shared by every
     * instance.
     */
    protected static SharedPreferences userDetails;
    private String tag = getClass().getName();
    protected String currentPath;
    protected boolean isPaused = false;

    /**
     * Every live instance receives the home broadcast: each sets the flag and tries the passcode
     * screen, which only the top one can start, and then finishes.
     */
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onUserLeaveHint = true;
            startPasscodeActivity();
            finish();
        }
    };

    /**
     * On the logout broadcast every live instance finishes.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DTLog.d("DEBUG: ", "Closing all activities and Logging Out");
            onUserLeaveHint = true;
            finish();
        }
    };

    BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DTLog.d("DEBUG: ", "Screen is locked...checking if passcode is enabled");
            onUserLeaveHint = true;
            startPasscodeActivity();
        }
    };

    @Override
    public void onUserInteraction() {
        // Any touch or key press drops a pending passcode request.
        onUserLeaveHint = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // The flag is set only when the started-activity count is already zero.
        if (noActiveActivities == 0)
            onUserLeaveHint = true;
    }

    private void startPasscodeActivity() {
        // All conditions must hold: a pending request, this activity not finishing and on top,
        // passcode enabled in preferences, and neither the passcode nor the splash screen active.
        // The static flag is set before startActivity so a second caller at the same moment does
        // not launch another.
        if (onUserLeaveHint && !isFinishing() && callerId == topCallerId && isPasscodeEnabled()
                && !PasscodeActivity.isPasscodeActivityActive && !SplashActivity.isSplashActivityActive) {
            PasscodeActivity.isPasscodeActivityActive = true;
            Intent intent = new Intent(DtActivity.this, PasscodeActivity.class);
            intent.putExtra("UNLOCK_PASSCODE_ENABLED", true);
            startActivity(intent);
        }
    }

    public boolean isPasscodeEnabled() {
        // If the preference is absent, the passcode is treated as disabled.
        return userDetails.getBoolean("passcodeEnabled", false);
    }

    public int getCallerId() {
        return callerId;
    }

    protected boolean isPaused() {
        return isPaused;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBadPasswordHandled = false;

        // Request the passcode when the first activity of the app is created
        checkPasscodeActivation();

        // The preferences must be loaded before onResume calls startPasscodeActivity, since
        // isPasscodeEnabled reads them.
        if (userDetails == null) {
            userDetails = DTApplication.getInstance().getUserPreferences();
        }
        IntentFilter homefilter = new IntentFilter();
        homefilter.addAction("home_menu");
        registerReceiver(homeReceiver, homefilter);
        IntentFilter logoutIntentFilter = new IntentFilter();
        logoutIntentFilter.addAction("com.rallerex.dumptruck.ACTION_LOGOUT");
        registerReceiver(logoutReceiver, logoutIntentFilter);
        IntentFilter screenUnlockfilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenLockReceiver, screenUnlockfilter);

        // adding analytics
        Analytics.startSession(this);
        // Subclasses annotated with AnalyticsPage, such as CreateAccountActivity, log a page view
        // named by the annotation's string resource.
        if (getClass().isAnnotationPresent(AnalyticsPage.class)) {
            Integer pageNameResource = getClass().getAnnotation(AnalyticsPage.class).value();
            Analytics.logEvent(new PageViewEvent(getString(pageNameResource)));
        }

        Controller.getInstance().addEventListener(this);
    }

    private void checkPasscodeActivation() {
        // Example: on a fresh launch the count is 0, so the flag is set and the count becomes 1. A
        // second activity created while the first is started only raises the count to 2.
        if (noActiveActivities == 0 && !orientationChangeActivated) {
            onUserLeaveHint = true;
        }
        noActiveActivities++;
        orientationChangeActivated = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state counts the activity as started again. If no other
        // activity was started, the flag is set, so the next onResume may show the passcode.
        checkPasscodeActivation();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Assigned before startPasscodeActivity so the resuming activity passes the top-activity
        // check.
        topCallerId = callerId;
        isPaused = false;
        startPasscodeActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onStop() {
        noActiveActivities--;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.endSession(this);

        // Each instance registered these three receivers in its own onCreate, so each unregisters
        // them here.
        unregisterReceiver(homeReceiver);

        unregisterReceiver(logoutReceiver);

        unregisterReceiver(screenLockReceiver);

        Controller.getInstance().removeEventListener(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            // Created dialogs are reused, so the loading dialog's message and cancelability are
            // applied again from args each time it is shown.
            case 1:
                prepareLoadingDialog((ProgressDialog) dialog, args);
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The one-argument form passes null args, which gives the default message and a dialog
        // that cannot be cancelled.
        return onDialogCreate(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return onDialogCreate(id, args);
    }

    protected Dialog onDialogCreate(int id, Bundle args) {
        ProgressDialog progressDialog = null;
        switch (id) {
            case 1:
                // Cancelling calls the onLoadingDialogCanceled hook. Ids other than 1 return null.
                progressDialog = new ProgressDialog(this);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onLoadingDialogCanceled();
                    }
                });
                prepareLoadingDialog(progressDialog, args);
                break;
        }
        return progressDialog;
    }

    private ProgressDialog prepareLoadingDialog(ProgressDialog progressDialog, Bundle args) {
        // With args, the message comes from "message" and cancelability from "cancelable", which
        // is false when absent.
        String message = args == null ? getString(R.string.loading_please_wait) : args
                .getString("message");
        progressDialog.setMessage(message);
        progressDialog.setCancelable(args != null && args.getBoolean("cancelable"));
        return progressDialog;
    }

    /**
     * Empty by default; subclasses override it to react to a cancelled loading dialog.
     */
    public void onLoadingDialogCanceled() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Item id 3 opens settings; any other id goes to the parent.
            case 3:
                Intent settingsIntent = new Intent(DtActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public void toggleVirtualKB(View view, boolean toShow) {
        InputMethodManager inputManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // Showing targets the given view. Hiding toggles the keyboard, so it flips the current
        // state and does not use view.
        if (toShow) {
            inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            inputManager.toggleSoftInput(0, 0);
        }
    }

    protected Dialog setupUploadDialog(AlertDialog.Builder alertDialog) {
        final CharSequence[] uploadFileOptions = {
			getResources().getString(R.string.picture),
			getResources().getString(R.string.video),
			getResources().getString(R.string.audio),
			getResources().getString(R.string.other_files)
		};
        alertDialog.setTitle(getString(R.string.upload_new)).
                setItems(uploadFileOptions,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // which indexes uploadFileOptions, and openUploadGallery matches
                                // on the label text, so the label order and strings must stay in
                                // step.
                                openUploadGallery(uploadFileOptions[which].toString());
                            }
                        }).create();
        return alertDialog.create();
    }

    protected void openUploadGallery(String fileType) {


        Intent uploadGalleryIntent = new Intent();

        // Labels are compared ignoring case. Picture and video share one picker, and any other
        // label opens the files picker. currentPath is passed as set by the subclass.
        if (fileType.equalsIgnoreCase(getString(R.string.picture))) {
            uploadGalleryIntent.setClass(DtActivity.this, PicturesVideosPickerActivity.class);
        } else if (fileType.equalsIgnoreCase(getString(R.string.video))) {
            uploadGalleryIntent.setClass(DtActivity.this, PicturesVideosPickerActivity.class);
        } else if (fileType.equalsIgnoreCase(getString(R.string.audio))) {
            uploadGalleryIntent.setClass(DtActivity.this, AudioPickerActivity.class);
        } else {
            uploadGalleryIntent.setClass(DtActivity.this, FilesPickerActivity.class);
        }
        uploadGalleryIntent.putExtra("uploadFolderPath", currentPath);

        startActivity(uploadGalleryIntent);
    }

    @Override
    public void onEventReceived(final Event event) {
        switch (event.getType()) {
            case TYPE_BAD_PASSWORD:
                // LoginActivity ignores the event. Every other live instance finishes, and only
                // the top one starts login, once until the next onCreate.
                if (!(this.getClass().getName().equals(LoginActivity.class.getName()))) {
                    // Only the top activity starts the Login activity, once
                    if (callerId == topCallerId && !isBadPasswordHandled) {
                        isBadPasswordHandled = true;
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }

}
