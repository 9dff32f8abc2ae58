package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for the old Google Analytics SDK's StandardExceptionParser: describes an exception by
 * its root cause's class, the place it was thrown and the thread, leaving out the message.
 */
public class StandardExceptionParser {

    /**
     * The context and the package list are not needed: the first stack frame of the root cause
     * is taken as the place.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace.length > 0) {
            description.append(" (@").append(trace[0].getClassName()).append(':')
                    .append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
        }
        return description.append(" {").append(threadName).append('}').toString();
    }
}
