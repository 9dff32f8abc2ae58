package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the old Google Analytics SDK's EasyTracker: every hit is written to the log
 * (tag "EasyTracker") instead of being sent, and none is written while the app is opted out.
 */
public class EasyTracker {

    private static final String TAG = "EasyTracker";

    private final Context context;

    private EasyTracker(Context context) {
        this.context = context;
    }

    public static EasyTracker getInstance(Context context) {
        return new EasyTracker(context);
    }

    public void activityStart(Activity activity) {
        log("activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        log("activityStop " + activity.getClass().getName());
    }

    public void send(Map<String, String> hit) {
        log("send " + hit);
    }

    private void log(String message) {
        if (!GoogleAnalytics.getInstance(context).getAppOptOut()) {
            Log.i(TAG, message);
        }
    }
}
