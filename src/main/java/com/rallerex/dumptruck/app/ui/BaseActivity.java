/*
 * Base activity that joins the app's message bus and usage tracking. onCreate subscribes the
 * activity to the template-update and navigation channels, and onDestroy unsubscribes it.
 * activityVisible is true from onStart until onPause, and it gates whether incoming template data
 * is applied at once and whether navigation events run at all. Each onResume applies the stored
 * template values, asks for fresh ones, builds the Mixpanel client, lets the subclass set its
 * tracking fields and then records a page view.
 */
package com.rallerex.dumptruck.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.core.messaging.MessageReceiver;
import com.rallerex.dumptruck.app.core.messaging.TemplateAndNavigationEventHandler;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Util;

import library.MixPanelInterface;
import library.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements
        MessageReceiver<Event<?>>, TemplateAndNavigationEventHandler
{
    public MixPanelInterface getMixPanelInstance() {
        return mMixPanel;
    }



    /**
     * Layout choice reported with page views. Neither carries an empty label and is never sent.
     */
    public enum ShowListVSThumb {
        Neither(""),
        list("list"),
        thumbnail("thumbnail");

        private final String label;

        ShowListVSThumb(String x){
            label = x;
        }
        public String getLabel() { return label; }
    }

    protected MixPanelInterface mMixPanel;
    protected ShowListVSThumb lvt;
    /**
     * Uses the runtime class name, so log lines name the concrete subclass.
     */
    protected final String tag = getClass().getName();
    /**
     * Drawn once per instance when the activity is constructed, and sent with template requests
     * and printed in lifecycle logs.
     */
    protected int callerId = DTApplication.getNextCallerId();
    protected boolean activityVisible = false;
    /**
     * Accumulates template values across updates, so newer values replace same-named keys and
     * other keys are kept.
     */
    protected Bundle templateData = new Bundle();
    protected boolean RegisterViewsWithMixPanel;
    protected String MixPanelStringIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onCreate()");
        DTApplication.getMessageManager().addMessageReceiver(MessageChannel.TEMPLATE_UPDATE.ordinal(), this);
        DTApplication.getMessageManager().addMessageReceiver(MessageChannel.NAVIGATION_EVENT.ordinal(), this);
    }

    /**
     * onResume calls this just before sending the page view, so subclasses override it to set the
     * identifier, layout and registration flag. This base version turns tracking of the view off.
     */
    protected void initializeMixPanelVariables()
    {
        MixPanelStringIdentifier = "";
        RegisterViewsWithMixPanel = false;
        lvt = ShowListVSThumb.Neither;
    }

    /**
     * Runs only from onResume after mMixPanel has been created there, so the client is never null
     * here.
     */
    private void MixPanelViewRegistration(){
        if (RegisterViewsWithMixPanel) {
            JSONObject properties = new JSONObject();
            try {
                properties.put("view", MixPanelStringIdentifier);
                // Any value other than landscape, including undefined, is reported as portrait.
                properties.put("orientation", (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait");
                // The layout property is added only when a subclass picked list or thumbnail.
                if (lvt != ShowListVSThumb.Neither)
                    properties.put("view layout", lvt.getLabel());
            } catch (JSONException e) {
                // A failed put is only printed, and the event is still tracked with whatever
                // properties were set before it.
                e.printStackTrace();
            }
            mMixPanel.track("Page View", properties);
        }
    }

    protected void requestTemplateUpdate() {
        DTMessageManager.dispatchTemplateRequest(this, callerId);
    }

    protected void dispatchUiEvent(EventType event, Bundle payload) {
        DTMessageManager.dispatchUiEvent(event, payload, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onStart()");
        activityVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onResume()");
        activityVisible = true;
        // Applies the template data already stored before asking for an update, so the screen does
        // not wait for the reply.
        setUiTemplateValues();
        requestTemplateUpdate();
        // Tracking defaults to on when "tracking" was never stored.
        SharedPreferences pref =
                getSharedPreferences("MIXPANEL", MODE_PRIVATE);
        mMixPanel =
                MixpanelAPI.getInstance(this,
                        "YOUR_MIXPANEL_TOKEN",
                        "dt mobile", Util.getAppVersion(BaseActivity.this),
                        pref.getBoolean("tracking", true));
        // Resets the tracking fields on every resume before registration, so a subclass override
        // decides each time whether a view is recorded.
        initializeMixPanelVariables();
        MixPanelViewRegistration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onPause()");
        activityVisible = false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requests the template again, because a configuration change handled by the activity
        // itself need not pass through onResume.
        requestTemplateUpdate();
    }

    @Override
    public void receiveTemplateData(final Bundle newTemplateData) {
        // Data is stored even while hidden, and onResume applies it later through
        // setUiTemplateValues.
        templateData.putAll(newTemplateData);
        onTemplateDataReceived();
    }

    protected void onTemplateDataReceived() {
        if (activityVisible) {
            setUiTemplateValues();
        }
    }

    protected void setUiTemplateValues()
    {

    }

    @Override
    public void onNavigationDataReceived(Event<?> event) {
        // Navigation events that arrive while the activity is not visible are dropped, not queued.
        if (activityVisible) {
            performNavigation(event);
        }
    }

    protected void performNavigation(Event<?> event) {

    }

    @Override
    public void onMessageReceived(Integer channelId, Event<?> event) {
        // Routing by channel is left to DTMessageManager, which gets this activity as its handler.
        DTMessageManager.handleTemplateAndNavigationEvents(this, channelId, event);
    }

    @Override
    protected void onDestroy() {
        // mMixPanel is only set in onResume, which may never have run
        if (mMixPanel != null) {
            // Flushes queued tracking events before the activity is torn down.
            mMixPanel.flush();
        }
        super.onDestroy();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onDestroy()");
        // Undoes both registrations made in onCreate, so the message manager stops delivering to a
        // destroyed activity.
        DTApplication.getMessageManager().removeMessageReceiver(MessageChannel.TEMPLATE_UPDATE.ordinal(), this);
        DTApplication.getMessageManager().removeMessageReceiver(MessageChannel.NAVIGATION_EVENT.ordinal(), this);
    }

}
