/*
 * Binds the sync framework to a single adapter for the whole process, created once under a static
 * lock in onCreate, so its per-pass fields are shared across bindings. onBind hands out that
 * adapter's binder.
 */
package com.mivatro.mobile.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivatro.mobile.MivaTroApplication;

public class RemoteSyncService extends Service {

    private static final Object lock = new Object();
    private static RemoteSyncAdapter syncAdapter;

    public RemoteSyncService() {
    }

    @Override
    public void onCreate() {
        MivaTroApplication.waitForDebugger();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new RemoteSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

}
