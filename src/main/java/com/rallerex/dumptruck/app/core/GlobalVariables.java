/*
 * Static holder for session credentials, a path taken from the user URL, shared typefaces and
 * cache folder paths. initUserData stores the credentials and derives USER_PATH. initCacheFolder
 * fills the three cache paths from the app's external cache directory while holding the
 * CacheManager lock, and the application fills the Roboto typeface fields at startup.
 */
package com.rallerex.dumptruck.app.core;

import android.graphics.Typeface;

import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.util.DTLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class used to centralize the control of all global variables <br/>
 * - User credentials path <br/>
 * - Application global constants <br/>
 */
public class GlobalVariables {

    public static String USERNAME = "";
    public static String PASSWORD = "";
    public static String USER_URL = "";
    public static String SUPPORT_MAIL = "";

    public static String USER_PATH;

    public static Typeface typeFace_robotoRegular, typeFace_robotoBold;
    public static Typeface typeFace_myriadPro;

    public static String CACHE_FOLDER;
    public static String CACHE_FOLDER_COMPLETE;
    public static String CACHE_FOLDER_INCOMPLETE;

    public static void initUserData(String username, String password, String url, String user_support_mail) {
        USERNAME = username;
        PASSWORD = password;
        USER_URL = url;
        SUPPORT_MAIL = user_support_mail;

        // url must be non-null, since equals is called on it; an empty string gives a null
        // USER_PATH.
        if (!USER_URL.equals("")) {
            try {
                URL myUrl = new URL(USER_URL);
                USER_PATH = myUrl.getPath();
            } catch (MalformedURLException e) {
                DTLog.e("", "", e);
                USER_PATH = null;
            }
        } else {
            USER_PATH = null;
        }
    }

    /**
     * Sets the cache folder paths from the external cache directory, if available.
     */
    public static void initCacheFolder() {
        // Rewriting the paths under the CacheManager lock means code that synchronizes on that
        // lock never sees them half-set.
        synchronized (CacheManager.getInstance().getLock()) {
            File cacheDir = DTApplication.getInstance().getExternalCacheDir();
            // With no external cache directory, the three fields keep their previous values, which
            // are null on the first call.
            if (cacheDir != null) {
                CACHE_FOLDER = cacheDir.getAbsolutePath();
                CACHE_FOLDER_COMPLETE = CACHE_FOLDER + "/" + "complete";
                CACHE_FOLDER_INCOMPLETE = CACHE_FOLDER + "/" + "incomplete";
            }
        }
    }

}
