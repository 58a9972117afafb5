/*
 * Shows the settings screen for a signed-in user: account name, app cache usage and limit,
 * passcode lock, usage-data opt-out, support links and app version. onCreate wires each row to a
 * listener, and actions that need confirmation go through numbered managed dialogs built in
 * onDialogCreate. Cache and logout work is handed to the Controller singleton with this activity's
 * callerId, and results come back through onEventReceived: cache events refresh the usage label
 * and store cacheUsedBytes, which the cache-limit dialog later compares against, and the logout
 * event opens the login screen. Passcode changes go through PasscodeActivity and are applied only
 * in onActivityResult. CacheSizes maps the fixed list of limit choices to bytes, labels and list
 * positions.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.control.Controller;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.model.cache.CacheInfoData;
import com.rallerex.dumptruck.app.root.async.SpaceUsedAsyncTask;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.UiUtil;
import com.rallerex.dumptruck.app.util.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setting page settings option
 */
@AnalyticsPage(R.string.analytics_page_name_settings)
public class SettingsActivity extends DtActivity implements EventListener {
    /**
     * Milliseconds, compared against System.currentTimeMillis() differences: the logout progress
     * dialog is kept on screen for at least this long so it does not just flash.
     */
    private static final long MIN_PROGRESS_DIALOG_SHOW_TIME = 500;
    private CheckBox mixpanelon_off;
    /**
     * Last cache usage reported through a TYPE_CACHE_CHANGED event; it stays 0 until the first one
     * arrives, so before that no limit choice triggers the shrink confirmation.
     */
    private long cacheUsedBytes;
    private CompoundButton passcode;
    private TableRow changePasscodeRow;
    private View changePasscodeSeparator;
    private TextView usedCacheTV, spaceUsed;
    /**
     * Set just before Controller.logout is called, and read when TYPE_LOGOUT arrives to work out
     * how much of the minimum dialog time is left.
     */
    private long logoutStartTime;

    /**
     * Reports a "Page View" analytics event tagged with the given view name and the current
     * orientation; most row handlers call it first, so the tap is recorded even when the action
     * that follows is skipped.
     */
    private void MixPanelTrackOperation(String Action) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("view", Action);
            // Every value other than landscape is reported as portrait.
            properties.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanel.track("Page View", properties);
    }

    /**
     * Fills in inherited analytics settings: the identifier kept in lower case, view registration
     * turned on, and the page marked as showing neither list nor thumbnail layout.
     */
    @Override
    protected void initializeMixPanelVariables() {
        // Should be lower case
        MixPanelStringIdentifier = "settings";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored user url the page cannot be shown
        if (GlobalVariables.USER_URL.equals("")) {
            // After finish() nothing else in onCreate runs, because all the setup below sits in
            // the else branch, so every view field of this class stays null.
            finish();
        } else {
            setContentView(R.layout.d_settings);

            // Access the mixpanel on/off view
            mixpanelon_off = (CheckBox) findViewById(R.id.sendUsageData_switch);
            // Check the checkbox setting based on a shared pref
            SharedPreferences pref = getSharedPreferences("MIXPANEL", MODE_PRIVATE);
            // The opt-out defaults to on: with no "tracking" key stored, the box shows checked.
            mixpanelon_off.setChecked(pref.getBoolean("tracking", true));
            // Each toggle writes the new value back under the same key with commit(), which writes
            // synchronously, so the choice is stored before the handler returns.
            mixpanelon_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences trackingPref = getSharedPreferences("MIXPANEL", MODE_PRIVATE);
                    SharedPreferences.Editor editor = trackingPref.edit();
                    editor.putBoolean("tracking", isChecked);
                    editor.commit();
                }
            });

            // The four section headings get the same bold typeface and all-caps styling.
            TextView tv = (TextView) findViewById(R.id.account_heading);
            tv.setTypeface(GlobalVariables.typeFace_robotoBold);
            tv.setAllCaps(true);

            tv = (TextView) findViewById(R.id.cache_heading);
            tv.setTypeface(GlobalVariables.typeFace_robotoBold);
            tv.setAllCaps(true);

            tv = (TextView) findViewById(R.id.support_heading);
            tv.setTypeface(GlobalVariables.typeFace_robotoBold);
            tv.setAllCaps(true);

            tv = (TextView) findViewById(R.id.about_heading);
            tv.setTypeface(GlobalVariables.typeFace_robotoBold);
            tv.setAllCaps(true);

            tv = (TextView) findViewById(R.id.settings_username_val);
            // Remove all whitespace from the user name
            tv.setText(GlobalVariables.USERNAME.replaceAll("\\s+", ""));
            tv.setTypeface(GlobalVariables.typeFace_robotoRegular);

            // Shows the checking text first; the label itself is then passed to
            // SpaceUsedAsyncTask, which runs in the background.
            spaceUsed = (TextView) findViewById(R.id.space_usage_val);
            spaceUsed.setText(getString(R.string.checking));
            new SpaceUsedAsyncTask(this, spaceUsed).execute();

            tv = (TextView) findViewById(R.id.contact_support_lbl);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MixPanelTrackOperation("contact support");
                    // An empty configured support address falls back to the built-in default
                    // recipient.
                    String s = (GlobalVariables.SUPPORT_MAIL.equals("")) ? "support@vendor.example"
                            : GlobalVariables.SUPPORT_MAIL;
                    sendEmail(s, getString(R.string.contact_support_subject_mail),
                            getString(R.string.description));
                }
            });

            TableRow row = (TableRow) findViewById(R.id.helpRow);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MixPanelTrackOperation("help");
                    Intent objIntent = new Intent(SettingsActivity.this, WebViewActivity.class);
                    String link = "http://www.vendor.example/app/android/faq";


                    // Picks a localized FAQ page from the three-letter ISO 639-2 code of the
                    // default locale, e.g. a German device yields "deu" and gets the DE page;
                    // languages not listed keep the default link.
                    String locale = Locale.getDefault().getISO3Language().toLowerCase();
                    if (locale.equals("fra")) {
                        link = "http://www.vendor.example/FR/app/android/faq";
                    } else if (locale.equals("por")) {
                        link = "http://www.vendor.example/BR/app/android/faq";
                    } else if (locale.equals("zho")) {
                        link = "http://www.vendor.example/CN/app/android/faq";
                    } else if (locale.equals("nld")) {
                        link = "http://www.vendor.example/NL/app/android/faq";
                    } else if (locale.equals("spa")) {
                        link = "http://www.vendor.example/ES/app/android/faq";
                    } else if (locale.equals("deu")) {
                        link = "http://www.vendor.example/DE/app/android/faq";
                    }

                    // WebViewActivity receives the page to load under the "url" extra.
                    objIntent.putExtra("url", link);
                    startActivity(objIntent);
                }
            });

            row = (TableRow) findViewById(R.id.feedbackRow);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MixPanelTrackOperation("feedback");
                    // The feedback label plus a colon and a newline is appended after the device
                    // details, so the user starts typing below it.
                    sendEmail("productfeedback@vendor.example", getString(R.string.feedback_subject_mail),
                            getString(R.string.settings_feedback) + ":\n");
                }
            });

            row = (TableRow) findViewById(R.id.haveAnIdeaRow);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MixPanelTrackOperation("have an idea?");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://ideas.vendor.example/forums/ideas/category/android"));
                    // Opens the ideas forum in a browser, in its own task.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }
            });

            // Wires the change-passcode row, which the block below shows only while the passcode
            // is on.
            row = (TableRow) findViewById(R.id.changePasscodeRow);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent objIntent = new Intent(SettingsActivity.this, PasscodeActivity.class);
                    objIntent.putExtra("changePasscode", true);
                    startActivity(objIntent);
                }
            });

            changePasscodeRow = (TableRow) findViewById(R.id.changePasscodeRow);
            changePasscodeSeparator = findViewById(R.id.changePasscodeSaperator);
            passcode = (CheckBox) findViewById(R.id.passcode_checkBox);
            // The initial state mirrors the stored flag: the change row and its separator are
            // shown only when the passcode is enabled.
            if (isPasscodeEnabled()) {
                passcode.setChecked(true);
                changePasscodeRow.setVisibility(View.VISIBLE);
                changePasscodeSeparator.setVisibility(View.VISIBLE);
            } else {
                passcode.setChecked(false);
                changePasscodeRow.setVisibility(View.GONE);
                changePasscodeSeparator.setVisibility(View.GONE);
            }

            // The checkbox is driven by touch rather than a checked-change listener; returning
            // true consumes the event, so a tap never flips the box by itself and PasscodeActivity
            // must confirm first.
            passcode.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MixPanelTrackOperation("passcode");
                        // The current state decides the request: a checked box asks
                        // PasscodeActivity to verify before disabling (request 21), an unchecked
                        // one asks for a new passcode (request 20); onActivityResult applies the
                        // change only on RESULT_OK.
                        if (passcode.isChecked()) {
                            Intent objIntent = new Intent(SettingsActivity.this, PasscodeActivity.class);
                            objIntent.putExtra("passcodeDisableCheck", true);
                            startActivityForResult(objIntent, 21);
                        } else {
                            Intent objIntent = new Intent(SettingsActivity.this, PasscodeActivity.class);
                            objIntent.putExtra("passcodeEnabledEmpty", true);
                            startActivityForResult(objIntent, 20);
                        }
                    }

                    return true;
                }
            });
            // Warns on entry when external storage is unavailable; the cache-clear and logout
            // actions check the same condition again when used.
            if (!Helper.isExternalStorageAvailable()) {
                Toast.makeText(this, getString(R.string.usb_mass_storage_on), Toast.LENGTH_LONG).show();
            }
            initCacheSection();
            initAboutSection();
            // Adjust the padding of the home icon
            ImageView im = (ImageView) findViewById(android.R.id.home);
            im.setPadding(6, 0, 20, 0);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the version as versionName, a dot, then versionCode, e.g. name "2.1" and code 45 give
     * "2.1.45"; if the package lookup fails, the label keeps its layout text.
     */
    private void initAboutSection() {
        TextView versionNoTextView = (TextView) findViewById(R.id.app_version_val);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version += "." + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionNoTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            DTLog.e("", "", e);
        }
    }

    /**
     * Asks the Controller for cache info under this activity's callerId; the usage label is filled
     * in only when a TYPE_CACHE_CHANGED event reaches onEventReceived.
     */
    private void initCacheSection() {
        usedCacheTV = (TextView) findViewById(R.id.tv_cache_usage);
        Controller.getInstance().cacheRequestInfo(callerId);
        TableRow cacheLimitTR = (TableRow) findViewById(R.id.tr_cache_limit);
        cacheLimitTR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the event by hand instead of through MixPanelTrackOperation because it
                // adds the "view layout" property.
                JSONObject prop = new JSONObject();
                try {
                    prop.put("view", "set cache");
                    prop.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
                    prop.put("view layout", BaseActivity.ShowListVSThumb.Neither.getLabel());
                } catch (JSONException e) {
                }
                mMixPanel.track("Page View", prop);

                // Dialog 10 is the single-choice list of cache limits; onPrepareDialog re-selects
                // the current limit each time it is shown.
                showDialog(10);
            }
        });

        TableRow clearCacheTR = (TableRow) findViewById(R.id.tr_clear_cache);
        clearCacheTR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MixPanelTrackOperation("clear cache");
                // Without external storage the tap is tracked but nothing else happens.
                if (Helper.isExternalStorageAvailable()) {
                    showDialog(11);
                }
            }
        });
    }

    /**
     * Updates displayed values for cache settings
     *
     * @param cacheInfoData
     */
    private void updateCacheUi(CacheInfoData cacheInfoData) {
        // Reads the configured limit and the reported usage; the usage is also kept in
        // cacheUsedBytes for the limit dialog's shrink check.
        long cacheLimit = DTApplication.getInstance().getApplicationConfigData().getMaxCacheSize();
        cacheUsedBytes = cacheInfoData.getCacheUsedBytes();
        String spaceUtilized = Util.formatSize(cacheUsedBytes, true);
        // The label reads usage, the "of" string, then the limit's label; a limit that matches no
        // CacheSizes entry is shown as the first choice, because getIndexBySize falls back to
        // index 0.
        usedCacheTV.setText(spaceUtilized + " " + getString(R.string.of) + " " + CacheSizes.getCacheSizeBySize(cacheLimit).getRepresentationString(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 comes from enabling (a new passcode set), 21 from disabling (the existing
        // passcode confirmed); any other result leaves the UI and stored flags untouched.
        switch (requestCode) {
            case 20:
                if (resultCode == RESULT_OK) {
                    passcode.setChecked(true);
                    passcode.clearFocus();
                    changePasscodeRow.setVisibility(View.VISIBLE);
                    changePasscodeSeparator.setVisibility(View.VISIBLE);
                    // Stores only the enabled flag; the passcode value itself is not touched here.
                    setPasscode(true);
                }
                break;
            case 21:
                if (resultCode == RESULT_OK) {
                    passcode.setChecked(false);
                    passcode.clearFocus();
                    changePasscodeRow.setVisibility(View.GONE);
                    changePasscodeSeparator.setVisibility(View.GONE);
                    setPasscode(false);
                    // Disabling clears the flag and also removes the stored passcode key.
                    clearPasscode();
                }
            default:
                break;
        }
    }

    /**
     * Removes the stored passcode from the inherited userDetails preferences; failures are logged
     * and swallowed.
     */
    public void clearPasscode() {
        try {
            SharedPreferences.Editor edit = userDetails.edit();
            edit.remove("passcode");
            edit.commit();
        } catch (Exception e) {
            DTLog.w("", "", e);
        }
    }

    /**
     * Writes the "passcodeEnabled" flag synchronously with commit(); failures are only logged.
     */
    public void setPasscode(boolean status) {
        try {
            SharedPreferences.Editor edit = userDetails.edit();
            edit.putBoolean("passcodeEnabled", status);
            edit.commit();
        } catch (Exception e) {
            DTLog.e("", "", e);
        }
    }

    /**
     * True only when a non-empty "passcode" string is stored; a missing key reads as empty and so
     * counts as not saved.
     */
    public boolean isPasscodeSaved() {
        if (userDetails.getString("passcode", "").equals(""))
            return false;

        return true;

    }

    /**
     * Takes a View so it can serve as a click handler; it only opens the logout confirmation,
     * dialog 9.
     */
    public void logout(View view) {
        showDialog(9);
    }

    /**
     * Android calls onPrepareDialog before every showing of a managed dialog, while creation
     * happens once, so without this the cached dialog 10 would keep the selection from its first
     * display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 10: // Cache limit Dialog
                int currentCacheIndex = CacheSizes.getIndexBySize(DTApplication.getInstance().getApplicationConfigData().getMaxCacheSize());
                AlertDialog listDialog = (AlertDialog) dialog;
                ListView dropdown = listDialog.getListView();
                dropdown.setItemChecked(currentCacheIndex, true);
                // Redraws the list so the newly checked item shows.
                dropdown.invalidateViews();
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Dialog 1 is built by the inherited handler; the text it shows travels under the "message"
     * bundle key.
     */
    private void showLogoutProgressDialog() {
        Bundle loadingDialogParams = new Bundle();
        loadingDialogParams.putString("message", getString(R.string.logging_out));
        showDialog(1, loadingDialogParams);
    }

    /**
     * Builds managed dialogs by id: 9 confirms logout, 10 lists cache limits, 11 confirms clearing
     * the cache, 13 confirms a limit below current usage; any other id goes to the inherited
     * handler.
     */
    @Override
    protected Dialog onDialogCreate(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            // logout confirmation dialog
            case 9:
                AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(this);
                logoutDialogBuilder.setMessage(getString(R.string.alert_logout))
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Logout needs external storage; without it only a toast
                                        // is shown and logout is not started.
                                        if (!Helper.isExternalStorageAvailable()) {
                                            Toast.makeText(SettingsActivity.this, getString(R.string.usb_mass_storage_on),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            dismissDialog(9);
                                            showLogoutProgressDialog();
                                            // The start time is taken before the Controller call,
                                            // so even a quick TYPE_LOGOUT reply waits out the
                                            // minimum dialog time.
                                            logoutStartTime = System.currentTimeMillis();
                                            Controller.getInstance().logout(callerId);
                                        }
                                    }
                                });
                dialog = logoutDialogBuilder.create();
                break;
            case 10: // Cache limit Dialog
                AlertDialog.Builder cacheLimitAB = new AlertDialog.Builder(this);
                cacheLimitAB.setTitle(getString(R.string.cache_limit));

                int currentCacheIndex = CacheSizes.getIndexBySize(DTApplication.getInstance().getApplicationConfigData().getMaxCacheSize());
                LayoutInflater inflater = getLayoutInflater();
                View dialoglayout = inflater.inflate(R.layout.set_cache_limit_dialog, null);
                cacheLimitAB.setCustomTitle(dialoglayout);
                // The list items come from getValueRepresentationStrings, whose positions equal
                // the enum ordinals, so the clicked position "which" indexes CacheSizes.values()
                // directly.
                cacheLimitAB.setSingleChoiceItems(CacheSizes.getValueRepresentationStrings(this), currentCacheIndex, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long selectedSize = CacheSizes.values()[which].getSizeInBytes();
                        // Shrinking below what the cache already uses needs a second confirmation
                        // (dialog 13). The chosen ordinal is passed in the bundle rather than the
                        // byte size. The dialog is made anew, since its buttons keep the bundle it
                        // was made with.
                        if (cacheUsedBytes > selectedSize) {
                            // E.g. with 350 MB in use (367001600 bytes), picking MB_300 (314572800
                            // bytes) goes to dialog 13, while MB_400 is applied at once.
                            Bundle bundle = new Bundle();
                            bundle.putInt("Selected", which);
                            removeDialog(13);
                            showDialog(13, bundle);
                        } else {
                            Controller.getInstance().cacheSetLimit(selectedSize, callerId);
                        }
                        // The list closes either way; on the dialog 13 path the limit is set only
                        // if the user confirms there.
                        dialog.dismiss();
                    }
                });
                dialog = cacheLimitAB.create();
                break;
            case 11: // confirm cache clear alert
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.cache_clear_confirmation))
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The clearing itself is left to the Controller; this
                                        // dialog only confirms and closes.
                                        Controller.getInstance().cacheClear(callerId);
                                        dismissDialog(11);
                                    }
                                });
                dialog = builder.create();
                break;
            case 13: // confirm set new cache size if used space is bigger
                AlertDialog.Builder cacheLimitChangeAB = new AlertDialog.Builder(this);
                TextView output = new TextView(this);
                output.setText(getString(R.string.cache_restrict_message));
                cacheLimitChangeAB.setTitle(getString(R.string.cache_restrict_title)).setView(output).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // args is the bundle passed to showDialog(13, ...), holding the enum
                        // ordinal picked in dialog 10.
                        int selectedOption = args.getInt("Selected");
                        long selectedSize = CacheSizes.values()[selectedOption].getSizeInBytes();
                        Controller.getInstance().cacheSetLimit(selectedSize, callerId);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = cacheLimitChangeAB.create();
                break;
            default:
                dialog = super.onDialogCreate(id, args);
                break;
        }
        return dialog;
    }

    /**
     * Handles the event types this screen cares about, cache changes and logout; any other type
     * goes to the inherited handler.
     */
    @Override
    public void onEventReceived(Event event) {
        switch (event.getType()) {
            case TYPE_CACHE_CHANGED:
                // Cache events carry a CacheInfoData payload.
                updateCacheUi((CacheInfoData) event.getData());
                break;
            case TYPE_LOGOUT:
                // Don't dismiss the progress dialog immediately if it won't be on screen
                // long enough
                DTApplication.getInstance().postOnMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the delay has passed, the logout broadcast is sent, an "Unlink"
                        // event is tracked and the login screen is started.
                        UiUtil.sendLogoutBroadcast();
                        mMixPanel.track("Unlink", null);
                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }, (logoutStartTime + MIN_PROGRESS_DIALOG_SHOW_TIME) - System.currentTimeMillis());
                break;
            default:
                super.onEventReceived(event);
                break;
        }
    }

    /**
     * @param sendTo       : recipient address
     * @param emailSubject : Subject line
     * @param bodyType     : text appended to the device info in the body
     */
    private void sendEmail(String sendTo, String emailSubject, String bodyType) {
        // SENDTO with a mailto URI addresses the message to sendTo; the body is the formatted
        // account and device details followed by bodyType.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sendTo));

        String emailInfo = getString(R.string.dtm_email_info, GlobalVariables.USERNAME, Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.RELEASE, getString(R.string.app_name),
                Util.getAppVersion(getApplicationContext()));

        String emailBody = emailInfo + bodyType;
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        i.putExtra(Intent.EXTRA_TEXT, emailBody);
        // The chooser lets the user pick the sending app each time.
        startActivity(Intent.createChooser(i, getString(R.string.send_via)));
    }

    /**
     * Fixed list of cache limit choices; declaration order sets both the ordinal and the position
     * in the dialog list, so reordering changes which position each stored size maps to.
     */
    private enum CacheSizes {
        /**
         * Each entry is a base count and the bytes per unit, 1048576 bytes per MB and 1073741824
         * per GB; MB_100 is 104857600 bytes.
         */
        MB_100(100, 1048576L),
        MB_200(200, 1048576L),
        MB_300(300, 1048576L),
        MB_400(400, 1048576L),
        MB_500(500, 1048576L),
        MB_600(600, 1048576L),
        MB_700(700, 1048576L),
        MB_800(800, 1048576L),
        MB_900(900, 1048576L),
        GB_1(1, 1073741824L, R.string.size_gb);
        private long sizeInBytes;
        private int sizeBase;
        /**
         * Unit label resource: MB unless the three-argument constructor replaces it, which only
         * GB_1 does.
         */
        private int resource = R.string.size_mb;

        CacheSizes(int sizeBase, long sizeMultiplier) {
            // int times long is computed as long, so 900 * 1048576 = 943718400 is computed without
            // int overflow.
            this.sizeInBytes = sizeBase * sizeMultiplier;
            this.sizeBase = sizeBase;
        }

        CacheSizes(int sizeBase, long sizeMultiplier, int resource) {
            this(sizeBase, sizeMultiplier);
            this.resource = resource;
        }

        public long getSizeInBytes() {
            return sizeInBytes;
        }

        public String getRepresentationString(Context context) {
            // Formats sizeBase into the unit string, e.g. 300 with the MB resource, or 1 with the
            // GB resource.
            return String.format(context.getString(this.resource), sizeBase);
        }

        /**
         * Looks for an exact byte match against each entry; any size not in the list, including 0,
         * returns 0, the MB_100 position.
         */
        public static int getIndexBySize(long sizeInBytes) {
            for (CacheSizes cacheSize : CacheSizes.values()) {
                if (cacheSize.getSizeInBytes() == sizeInBytes) {
                    return cacheSize.ordinal();
                }
            }
            return 0;
        }

        public static CacheSizes getCacheSizeBySize(long sizeInBytes) {
            // Cannot go out of range, since getIndexBySize falls back to index 0 for unknown
            // sizes.
            return CacheSizes.values()[getIndexBySize(sizeInBytes)];
        }

        public static CharSequence[] getValueRepresentationStrings(Context context) {
            CharSequence[] strRepresentations = new CharSequence[CacheSizes.values().length];
            for (CacheSizes cacheSize : CacheSizes.values()) {
                // Array index equals ordinal, keeping list positions aligned with values() for the
                // click handlers.
                strRepresentations[cacheSize.ordinal()] = cacheSize.getRepresentationString(context);
            }
            return strRepresentations;
        }
    }
}
