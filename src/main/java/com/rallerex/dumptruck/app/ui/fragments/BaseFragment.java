package com.rallerex.dumptruck.app.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.core.messaging.MessageReceiver;
import com.rallerex.dumptruck.app.core.messaging.TemplateAndNavigationEventHandler;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.util.DTLog;

import library.MixPanelInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract Base class for all fragments that need to receive UI update information.
 */
public abstract class BaseFragment extends Fragment implements MessageReceiver<Event<?>>,
    TemplateAndNavigationEventHandler {

    private final String tag = getClass().getName();
    /**
     * Taken from the application-wide counter when the fragment is constructed, and sent with
     * every template request.
     */
    protected int callerId = DTApplication.getNextCallerId();
    /**
     * Subclasses turn this off to skip template requests. It must be cleared before onAttach to
     * stop the first request.
     */
    protected boolean isTemplateRequestAllowed = true;
    protected boolean fragmentVisible;
    protected BaseActivity parent;

    /**
     * Accumulates every template bundle received. Later keys overwrite earlier ones.
     */
    protected Bundle templateData = new Bundle();

    /*
    MixPanel related properties
     */
    protected String MixPanelStringIdentifier;
    protected boolean RegisterFragmentWithMixPanel;
    protected BaseActivity.ShowListVSThumb lvt;
    protected MixPanelInterface mMixPanel;

    /**
     * perform navigation based on type of event.
     *
     * @param e
     * type of navigation action to be performed
     */
    protected abstract void performNavigation(Event<?> e);

    /**
     * dispatch template request message.
     *
     * @param activity
     * activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseActivity) {
            // parent stays null for other activities, and MixPanel registration in onResume is
            // then skipped.
            parent = (BaseActivity) activity;
        }
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onAttach()");
        if (isTemplateRequestAllowed) {
            // A template is requested on attach, on resume, and on each configuration change.
            DTMessageManager.dispatchTemplateRequest(this, callerId);
        }
    }

    protected void initializeMixPanelVars(BaseActivity context) {
        mMixPanel = context.getMixPanelInstance();
        // Turns registration off on each call. A subclass must turn it back on after this, for
        // example by overriding this method, for onResume's tracking to send anything.
        RegisterFragmentWithMixPanel = false;
        MixPanelStringIdentifier = "";
        lvt = BaseActivity.ShowListVSThumb.Neither;
    }

    protected void MixPanelViewRegistration() {
        if (RegisterFragmentWithMixPanel) {
            JSONObject event = new JSONObject();
            try {
                event.put("view", MixPanelStringIdentifier);
                // Any orientation other than landscape is reported as portrait.
                event.put("orientation", (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait");
                if (lvt != BaseActivity.ShowListVSThumb.Neither) {
                    event.put("view layout", lvt.getLabel());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mMixPanel.track("Page View", event);
        }
    }

    /**
     * register to receive template and navigation data from broadcast messages.
     *
     * @param savedInstanceState
     *          If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onCreate()");
        // Registered from onCreate until onDestroy, so messages can arrive while the fragment is
        // paused or has no view. The handlers below check fragmentVisible.
        DTApplication.getMessageManager().addMessageReceiver(MessageChannel.TEMPLATE_UPDATE.ordinal(), this);
        DTApplication.getMessageManager().addMessageReceiver(MessageChannel.NAVIGATION_EVENT.ordinal(), this);
    }

    /**
     * create an instance of the layout.
     *
     * @param inflater
     *          The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container
     *          If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should
     *        not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState
     *          If non-null, this fragment is being re-constructed from a previous saved state as given here.
     *
     * @return return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * set values from templates, request template data and register the view with MixPanel.
     */
    @Override
    public void onResume() {
        super.onResume();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onResume()");
        fragmentVisible = true;

        // Applies the template data already collected before requesting fresh data.
        setUiTemplateValues();
        if (isTemplateRequestAllowed) {
            DTMessageManager.dispatchTemplateRequest(this, callerId);
        }
        if (parent != null) {
            initializeMixPanelVars(parent);
            MixPanelViewRegistration();
        }

    }

    /**
     * mark the fragment as not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onPause()");
        fragmentVisible = false;
    }

    /**
     * log onDestroyView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onDestroyView()");
    }

    /**
     * Deregister fragment from receiving broadcast events.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onDestroy()");
        DTApplication.getMessageManager().removeMessageReceiver(MessageChannel.TEMPLATE_UPDATE.ordinal(), this);
        DTApplication.getMessageManager().removeMessageReceiver(MessageChannel.NAVIGATION_EVENT.ordinal(), this);
    }

    /**
     * Just log onDetach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        DTLog.d("DEBUG: " + tag, "callerId=" + callerId + " onDetach()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isTemplateRequestAllowed) {
            DTMessageManager.dispatchTemplateRequest(this, callerId);
        }
    }

    @Override
    public void onMessageReceived(Integer channelId, Event<?> e) {
        DTMessageManager.handleTemplateAndNavigationEvents(this, channelId, e);
    }

    @Override
    public void receiveTemplateData(Bundle data) {
        // Data is merged even while not visible, so the next onResume applies it.
        templateData.putAll(data);
        if (fragmentVisible) {
            // The annotation is read only for the log line.
            MessageReceiverFilter templateReceiverAnnotation = this.getClass().getAnnotation(MessageReceiverFilter.class);
            DTLog.d("", "setUITemplateValues " + templateReceiverAnnotation + " data=" + data);
            setUiTemplateValues();
        }
    }

    @Override
    public void onNavigationDataReceived(Event<?> e) {
        // Navigation events that arrive while paused are dropped, not queued.
        if (fragmentVisible) {
            performNavigation(e);
        }
    }

    /**
     * set values from templates.
     */
    protected abstract void setUiTemplateValues();
}
