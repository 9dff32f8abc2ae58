package com.google.analytics.tracking.android;

import android.content.Context;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Stand-in for the old Google Analytics SDK's ExceptionReporter: an uncaught exception handler
 * that tracks the exception as fatal and then hands it to the handler it wraps.
 */
public class ExceptionReporter implements UncaughtExceptionHandler {

    private final EasyTracker tracker;
    private final UncaughtExceptionHandler originalHandler;
    private final StandardExceptionParser parser;

    public ExceptionReporter(EasyTracker tracker, GAServiceManager serviceManager,
            UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
        this.parser = new StandardExceptionParser(context, null);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        tracker.send(MapBuilder.createException(parser.getDescription(thread.getName(), e), true).build());
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, e);
        }
    }
}
