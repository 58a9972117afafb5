/*
 * Process-wide application object that builds the shared services in onCreate and hands them out
 * through a static instance. onCreate sets the instance first, then creates the preferences, a
 * main-thread Handler, the config store and MainController. It registers message channels on the
 * control or UI thread and subscribes itself to three of them, then sets up the database, cache
 * folder paths, analytics and fonts. Events on the subscribed channels are logged and passed to
 * MainController, whose cleanup runs in onTerminate. It also offers helpers for posting work to
 * the main or control thread and for showing toasts.
 */
package com.rallerex.dumptruck.app.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.Toast;

import com.rallerex.dumptruck.app.commons.analytics.Analytics;
import com.rallerex.dumptruck.app.commons.analytics.impl.MockAnalytics;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.core.messaging.MessageReceiver;
import com.rallerex.dumptruck.app.core.network.ConnectivityChangeReceiver;
import com.rallerex.dumptruck.app.mediator.controllers.MainController;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.model.cache.DtDb;
import com.rallerex.dumptruck.app.ui.activity.DtActivity;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class is accessible from anywhere in the code.
 *  Can be used as a storage for any global data.
 *
 *  It also keeps a reference to MessageManager and all threading logic
 */
public class DTApplication extends Application implements MessageReceiver<Event<?>> {

    /**
     * Assigned in onCreate and null before then, so every static accessor that goes through
     * getInstance() depends on onCreate having run.
     */
    private static DTApplication instance;
    private DTMessageManager messageManager;
    private Handler handler;
    private MainController mainController;

    //Preferences
    private ApplicationSharedPreferences applicationConfigData;
    private SharedPreferences userPrefs;

    /**
     * Starts as an empty list, so getImageRecords returns null only if setImageRecords was given
     * null.
     */
    private List<CacheRecord> imageRecords = new ArrayList<CacheRecord>();

    @Override
    public void onCreate() {
        super.onCreate();

        DTLog.d(DTApplication.class.getName(), "onCreate()");

        // Must come before ApplicationSharedPreferences and initCacheFolder are used below,
        // because both reach the application through getInstance().
        instance = this;

        DTLog.d("", "maxProcessMemory: "+ Runtime.getRuntime().maxMemory());

        //load user preferences
        userPrefs = getSharedPreferences("userCredentials", MODE_PRIVATE);
        // Handler() binds to the looper of the thread running onCreate, which is the main thread,
        // so postOnMain and postOnMainDelayed run their actions there.
        handler = new Handler();
        applicationConfigData = new ApplicationSharedPreferences();

        mainController = new MainController();

        //configure messaging
        messageManager = new DTMessageManager();

        //configure app messaging
        // general
        messageManager.registerChannelOnControlThread(MessageChannel.UI_EVENT.ordinal());
        // data
        messageManager.registerChannelOnControlThread(MessageChannel.DATA_EVENT.ordinal());

        // On control
        messageManager.registerChannelOnControlThread(MessageChannel.TEMPLATE_REQUEST.ordinal());

        //on UI
        messageManager.registerChannelOnUIThread(MessageChannel.TEMPLATE_UPDATE.ordinal());
        messageManager.registerChannelOnUIThread(MessageChannel.NAVIGATION_EVENT.ordinal());

        // register this as a receiver to perform any global operations
        messageManager.addMessageReceiver(MessageChannel.DATA_EVENT.ordinal(), this);
        // Only DATA_EVENT, UI_EVENT and TEMPLATE_REQUEST reach onMessageReceived here; this object
        // forwards nothing from TEMPLATE_UPDATE or NAVIGATION_EVENT to MainController.
        messageManager.addMessageReceiver(MessageChannel.UI_EVENT.ordinal(), this);
        messageManager.addMessageReceiver(MessageChannel.TEMPLATE_REQUEST.ordinal(), this);

        //initialize database
        DtDb.init();

        //set up the cache folder paths
        GlobalVariables.initCacheFolder();

        // Analytics is set up with a MockAnalytics instance and a null second argument.
        Analytics.initAnalytics(new MockAnalytics(), null);

        loadFontResources();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //detect orientation change
        DtActivity.orientationChangeActivated = true;
        // The static flag on DtActivity is set on every configuration change, not only on
        // rotation, and this method never clears it.
        super.onConfigurationChanged(newConfig);
    }

    public static DTApplication getInstance(){
        return instance;
    }

    public SharedPreferences getUserPreferences() {
        return userPrefs;
    }

    public static DTMessageManager getMessageManager() {
        // Throws NullPointerException if called before onCreate has set the instance.
        return getInstance().messageManager;
    }

    public void postOnMain(Runnable action) {
        handler.post(action);
    }

    public void postOnMainDelayed(Runnable action, long delayMillis) {
        handler.postDelayed(action, delayMillis);
    }

    public void postOnControlThread(Runnable action) {
        messageManager.postOnControlThread(action);
    }

    public MainController getMainController() {
        return mainController;
    }

    public ApplicationSharedPreferences getApplicationConfigData() {
        return applicationConfigData;
    }

    public void setImageRecords(List<CacheRecord> imageRecords) {
        this.imageRecords = imageRecords;
    }

    public List<CacheRecord> getImageRecords() {
        return imageRecords;
    }

    public static boolean isNetworkReady() {
        // Uses the cached network state by passing forceUpdate as false to
        // ConnectivityChangeReceiver.
        return isNetworkReady(false);
    }

    public static boolean isNetworkReady(boolean forceUpdate) {
        return ConnectivityChangeReceiver.isNetworkReady(forceUpdate);
    }

    @Override
    public void onMessageReceived(Integer channelId, Event<?> event) {
        // Each event on the three subscribed channels is logged with its channel id and then
        // handed to MainController.
        Helper.logEventInfo(channelId, event);
        mainController.onEvent(event);
    }

    public void showToast (String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showToast (int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    /*
     * load external resources
     */
    private void loadFontResources() {
        // Both typefaces are stored in static GlobalVariables fields, so every screen can read
        // them once onCreate has finished.
        GlobalVariables.typeFace_robotoRegular = Typeface.createFromAsset(getAssets(), "font/Roboto-Regular.ttf");
        GlobalVariables.typeFace_robotoBold = Typeface.createFromAsset(getAssets(), "font/Roboto-Bold.ttf");
    }

    private static int nextCallerId = 0;
    /**
     * Synchronized on the class, so concurrent callers each get a distinct id: the first three
     * calls return 0, 1 and 2.
     */
    public synchronized static int getNextCallerId() {
        return nextCallerId++;
    }

    @Override
    public void onTerminate() {
        // MainController releases its resources before the superclass ends the application.
        mainController.cleanup();
        super.onTerminate();
    }
}
