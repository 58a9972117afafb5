/*
 * Holds two app settings, a cache size limit and a download thread count, and keeps them as one
 * JSON string under a single key in a private SharedPreferences file. The constructor reads any
 * stored JSON over the defaults. Each setter and resetDefaultValues then writes the whole JSON
 * back, so the fields and the stored text stay in step.
 */
package com.rallerex.dumptruck.app.core;

import android.content.SharedPreferences;

import com.rallerex.dumptruck.app.util.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSharedPreferences {

    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes, which is 100 MiB; the int product fits below 2^31, so
     * it widens to long without overflow.
     */
    private final static long DEFAULT_MAX_CACHE_SIZE = 1024 * 1024 * 100;
    private final static int DEFAULT_MAX_DOWNLOAD_THREADS = 2;

    private final static String PREFS_NAME = "applicationConfigData";
    private final static String PREFS_DATA = "serializedData";

    private long maxCacheSize = DEFAULT_MAX_CACHE_SIZE;
    private int maxDownloadThreads = DEFAULT_MAX_DOWNLOAD_THREADS;

    private SharedPreferences sharedPreferences = null;

    ApplicationSharedPreferences () {
        // Relies on DTApplication.getInstance() already being set, so this object can only be
        // built after the application's onCreate has assigned the instance.
        sharedPreferences = DTApplication.getInstance().getSharedPreferences(PREFS_NAME,
                DTApplication.MODE_PRIVATE);
        load();
    }

    public void resetDefaultValues() {
        maxCacheSize = DEFAULT_MAX_CACHE_SIZE;
        maxDownloadThreads = DEFAULT_MAX_DOWNLOAD_THREADS;
        save();
    }

    private void load () {
        String serializedData = sharedPreferences.getString(PREFS_DATA, null);
        fromJsonString(serializedData);
    }

    /**
     * When nothing is stored, the defaults are left as they are. When a key is absent from the
     * JSON, optLong and optInt fall back to the current field value, so a partial record changes
     * only the keys it holds.
     */
    private void fromJsonString(String serializedData) {
        if(serializedData == null){
            return;
        }

        try {
            JSONObject jsonData = new JSONObject(serializedData);

            maxCacheSize = jsonData.optLong("maxCacheSize", maxCacheSize);
            maxDownloadThreads = jsonData.optInt("maxDownloadThreads", maxDownloadThreads);

        } catch (JSONException e) {
            //error in case there is no valid value in SharedPreference
            DTLog.w("", "", e);
            // Text that can't be parsed is overwritten with the current values, so the next load
            // reads valid JSON.
            save();
        }
    }

    private void save () {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFS_DATA, toJsonString());
        // apply queues the disk write without blocking the caller; the fields were already updated
        // in memory before this call.
        editor.apply();
    }

    private String toJsonString() {
        JSONObject jsonData = new JSONObject();

        try {

            jsonData.put("maxCacheSize", maxCacheSize);
            jsonData.put("maxDownloadThreads", maxDownloadThreads);

        } catch (JSONException e) {
            DTLog.w("", "", e);
        }

        return jsonData.toString();
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    public int getMaxDownloadThreads() {
        return maxDownloadThreads;
    }

    public void setMaxCacheSize(long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
        save();
    }

    public void setMaxDownloadThreads(int maxDownloadThreads) {
        this.maxDownloadThreads = maxDownloadThreads;
        save();
    }
}
