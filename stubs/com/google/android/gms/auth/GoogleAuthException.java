package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' GoogleAuthException: the failure of a token request.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
