package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: Play services are always available
 * here, so no error ever needs resolving.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * There is nothing to install or enable in the stand-in, so no error is recoverable.
     */
    public static boolean isUserRecoverableError(int status) {
        return false;
    }

    /**
     * A plain dialog naming the status; the request code goes unused, as no resolution activity
     * exists.
     */
    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are unavailable (status " + status + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The stand-in ships no third-party software, so it has no license text to add.
     */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "";
    }
}
