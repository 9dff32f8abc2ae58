package com.mivatro.mobile;

import android.content.ContentProviderResult;

/** Debugging switches and checkpoints.  */
public class Sanity {

    /** When true only free scans will be allowed (i.e. no WifiConfiguration or Socket access) [default: false] */
    public static final boolean disableWifiScan = false;

    /** When true will always do a wifi scan [default: false] */
    public static final boolean alwaysScanWifi = false;

    /** When true there will be a force account switch on startup [default: false] */
    public static final boolean forceAccountSelect = false;

    /** When true there will be a full sync on startup [default: false] */
    public static final boolean forceStartupSync = false;

    /** When true the system will wait for a debugger to be attached [default: false] */
    public static final boolean waitForDebugger = false;

    /** When true debug log messages will be written to the console [default: false] */
    public static final boolean debugLog = false;

    /** When true verbose log messages will be written to the console [default: false] */
    public static final boolean verboseLog = false;

    /** When true granular debugging logs will be shown for the content provider [default: false] */
    public static final boolean debugContentProvider = false;

    /** When true will perform assertions for checked points in the app [default: false] */
    public static final boolean checked = false;

    /** When true the local database will be written to the sdcard [default: false] */
    public static final boolean writeDbToSd = false;

    /** When true debugging actions will be shown [default: false] */
    public static final boolean showDebugActions = false;

    /**
     * Checkpoint for ContentProviderResult arrays; performs no checks.
     * @param results
     * @return the input parameter
     */
    public static ContentProviderResult[] checkedResultCount(ContentProviderResult[] results) {
        // Returns the argument unchanged so a call can wrap an expression without altering its
        // value.
        return results;
    }

    /**
     * Checkpoint for a condition; performs no checks.
     * @param test
     */
    public static void checkedAssert(boolean test) {
    }

    /**
     * Checkpoint for a condition with a message; performs no checks.
     * @param test
     * @param message
     */
    public static void checkedAssert(boolean test, String message) {
    }

    /**
     * Checkpoint for object equality; performs no checks.
     * @param expected
     * @param actual
     */
    public static void checkedEquals(Object expected, Object actual) {
    }

    /**
     * Checkpoint for integer equality; performs no checks and returns the result.
     * @param expected
     * @param result
     * @return the result parameter
     */
    public static int checkedEquals(int expected, int result) {
        // Passes the result through, so wrapping a call keeps its value; expected is ignored.
        return result;
    }

    /**
     * Compares two values where both being null counts as equal.
     * @param first
     * @param second
     * @return whether or not both parameters were null or both were non-null and {@link Object#equals(Object)} true
     */
    public static <A, B> boolean nullEquals(A first, B second) {
        // Both null gives true and one null gives false; otherwise first.equals(second) decides,
        // so the first argument's equals sets the rule. For example nullEquals(null, null) is true
        // and nullEquals("a", null) is false. Integer 1 against Long 1 is false because the types
        // differ.
        return (first == null)
                ? second == null
                : (second == null) ? false : first.equals(second);
    }

}
