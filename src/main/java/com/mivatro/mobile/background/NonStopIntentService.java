package com.mivatro.mobile.background;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, each started intent is handed to onHandleIntent on one worker thread, one
 * at a time, in the order they arrive. Unlike IntentService, the service does not stop itself
 * when the queue is empty: it keeps its state for bound clients until stopService. Subclasses
 * provide onBind and must call super.onDestroy, which ends the worker thread.
 */
public abstract class NonStopIntentService extends Service {

    private final String name;
    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    /**
     * The name is used for the worker thread.
     */
    public NonStopIntentService(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("NonStopIntentService[" + name + "]");
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    /**
     * Sticky: a restarted service gets a null intent, which onHandleIntent must accept.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
    }

    /**
     * Runs on the worker thread.
     */
    protected abstract void onHandleIntent(Intent intent);
}
