/*
 * Keeps a scan-results broadcast receiver registered while wifi is disconnected, and forces a
 * "wifi" sync on each scan result. onStartCommand and the receiver both read the wifi NetworkInfo
 * afresh. Once either sees a connection, the service unregisters the receiver and stops itself.
 * The receiver field doubles as the registration flag: it is non-null only while registered, and
 * onDestroy unregisters it if still set.
 */
package com.mivatro.mobile.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.mivatro.mobile.MivaTroApplication;

/**
 * Listens for network scan results using android.net.wifi.SCAN_RESULTS and,
 * on result, if not connected requests sync.
 *
 * Terminates after connected to a network.
 */
public class WifiScanService extends Service {

    private BroadcastReceiver scanResultsReceiver;
    private ConnectivityManager connectivityManager;
    private NetworkInfo wifi;

    @Override
    public void onCreate() {
        MivaTroApplication.waitForDebugger();
        super.onCreate();

        this.connectivityManager =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // This first read is replaced in onStartCommand before it is ever checked.
        wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    public void onDestroy() {
        if (scanResultsReceiver != null) {
            this.unregister();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Once connected, the service unregisters and stops, and it is not restarted. The state is
        // read afresh, since a NetworkInfo does not change after it is read.
        wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            if (scanResultsReceiver != null) {
                unregister();
            }
            stopSelf();
            // Once connected, the service stops and returns START_NOT_STICKY. While disconnected
            // it returns START_STICKY so the system restarts it and the listening resumes.
            return START_NOT_STICKY;
        } else {
            // The null check keeps repeated start commands from registering a second receiver.
            if (scanResultsReceiver == null) {
                register();
            }
            return START_STICKY;
        }
    }

    private void register() {

        scanResultsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Each broadcast re-reads the wifi state, so a connection made after the service
                // started also stops it.
                wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi.isConnected()) {
                    unregister();
                    stopSelf();
                } else {
                    ((MivaTroApplication)getApplication()).forceSync(
                            "wifi",
                            true,
                            WifiScanService.class);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanResultsReceiver, intentFilter);
    }

    /**
     * Guarded by the field, and the IllegalArgumentException that unregisterReceiver throws for an
     * unknown receiver is ignored. Setting the field to null makes later calls from the receiver
     * or onDestroy do nothing.
     */
    private void unregister() {
        if (scanResultsReceiver != null) {
            try {
                unregisterReceiver(scanResultsReceiver);
            } catch (IllegalArgumentException err) {
                // ignored
            }
            scanResultsReceiver = null;
        }
    }
}
