/*
 * Gets a Google OAuth token for an account and scope on a background task and sends each failure
 * to a different handler. A Play services availability error shows the Play services error dialog,
 * and a user-recoverable auth error launches its recovery intent for a result. Both use the task's
 * request code. Everything else, and either kind of error when the activity is gone, goes to the
 * base task's exception handling.
 */
package com.mivatro.mobile.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mivatro.mobile.background.ActivityTask;

public class AuthUtils {
    public static final String emailScope = "https://www.googleapis.com/auth/userinfo.email";
    /**
     * Two scopes are passed in one space-separated string.
     */
    public static final String profileScope = "https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";
    public static final String accountType = "com.google";
    public static final String authTokenType = "ah";

    public static class AuthTask extends ActivityTask<Void, Void, String> {
        private String account;
        private String scope;
        /**
         * Both the error dialog and the recovery activity use this code, so the activity's result
         * handler can tell the returns of this task apart.
         */
        private int requestCode;
        public AuthTask(Activity activity,String account,String scope,int requestCode) {
            super(activity);
            this.account = account;
            this.scope = scope;
            this.requestCode = requestCode;
        }

        @Override
        protected String run(Void... params) throws Exception {
            // GoogleAuthUtil.getToken blocks on network I/O, so it must run inside the task's
            // background step and not on the main thread.
            return GoogleAuthUtil.getToken(getContext(), account, scope);
        }

        protected Dialog getGooglePlayErrorDialog(GooglePlayServicesAvailabilityException e) {
            return GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), getActivity(), requestCode);
        }

        protected void recover(UserRecoverableAuthException e, Intent i) {
            getActivity().startActivityForResult(i, requestCode);
        }

        protected void onUnrecoverableException(Exception e) {
            super.onException(e);
        }

        protected void onGooglePlayError(GooglePlayServicesAvailabilityException e) {
            getGooglePlayErrorDialog(e).show();
        }

        @Override
        protected void onException(Exception e) {
            final Activity activity = getActivity();
            // GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, so it
            // has to be tested first; both branches need a live activity, and without one they
            // fall to the unrecoverable path.
            if (activity != null && e instanceof GooglePlayServicesAvailabilityException) {
                onGooglePlayError((GooglePlayServicesAvailabilityException)e);
            } else if (activity != null && e instanceof UserRecoverableAuthException) {
                final UserRecoverableAuthException ua = (UserRecoverableAuthException)e;
                recover(ua, ua.getIntent());
            } else {
                onUnrecoverableException(e);
            }
        }
    }
}
