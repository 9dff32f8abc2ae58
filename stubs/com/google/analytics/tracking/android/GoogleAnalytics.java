package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the old Google Analytics SDK's GoogleAnalytics: holds the app-wide opt-out, kept in
 * a preferences file of its own so it outlasts the process. EasyTracker logs nothing while it is
 * set.
 */
public class GoogleAnalytics {

    private static final String PREFS_NAME = "google_analytics_stand_in";
    private static final String KEY_OPT_OUT = "app_opt_out";

    private final SharedPreferences prefs;

    private GoogleAnalytics(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    public void setAppOptOut(boolean optOut) {
        prefs.edit().putBoolean(KEY_OPT_OUT, optOut).commit();
    }

    boolean getAppOptOut() {
        return prefs.getBoolean(KEY_OPT_OUT, false);
    }
}
