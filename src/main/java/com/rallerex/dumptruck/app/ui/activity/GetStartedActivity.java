/*
 * Start screen before login: its button shows dialog 1 and dispatches a LOGIN event.
 * performNavigation reacts to the outcome by closing the dialog, opening the passcode screen or
 * the main screen on success, or the login screen on error, and then finishing itself.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.ui.BaseActivity;

/**
 * Initial activity to get the user started.
 */
@AnalyticsPage(R.string.analytics_page_name_get_started)
@MessageReceiverFilter(FilterValue.GETTING_STARTED)
public class GetStartedActivity extends DtActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initializeMixPanelVariables() {
        //Set up this page for mix panel here
        MixPanelStringIdentifier = "get started";
        RegisterViewsWithMixPanel = true;
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_started);

        Button getStartedBtn = (Button) findViewById(R.id.get_started);
        getStartedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show dialog and then send LOGIN event
                showDialog(1);
                // Sends the LOGIN event with no payload. The result comes back later through
                // performNavigation.
                dispatchUiEvent(EventType.LOGIN, null);
            }
        });

        ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
        homeIcon.setPadding(6, 0, 20, 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    @Override
    protected void performNavigation(Event event) {

        //If finishing don't launch any new activities
        if (isFinishing())
            return;

        //Dismiss dialog; it may not be showing
        try {
            // dismissDialog throws IllegalArgumentException when dialog 1 was never shown, so that
            // case is ignored.
            dismissDialog(1);
        } catch (IllegalArgumentException iae) {
        }

        Intent intent = null;
        switch (event.getType()) {
            case LOGIN_COMPLETE:
                //If passcode is enabled, then show the passcode activity before launching the main activity.
                //Otherwise, go straight to the main activity
                if (isPasscodeEnabled()) {
                    // The passcode screen receives the main-screen intent under "extraIntent", and
                    // its static active flag is set before it starts.
                    intent = new Intent(GetStartedActivity.this, PasscodeActivity.class);
                    Intent launchableIntent = new Intent(this, MainActivity.class);
                    intent.putExtra("extraIntent", launchableIntent);
                    PasscodeActivity.isPasscodeActivityActive = true;
                } else {
                    intent = new Intent(GetStartedActivity.this, MainActivity.class);
                }
                break;
            case LOGIN_ERROR:
                intent = new Intent(this, LoginActivity.class);
                break;
            default:
                break;
        }
        // Other event types leave intent null, so this screen stays open.
        if (intent != null) {
            startActivity(intent);
            finish();
        }

    }
}
