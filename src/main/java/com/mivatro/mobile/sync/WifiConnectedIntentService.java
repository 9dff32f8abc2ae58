/*
 * Records a checkin when the device joins a wifi access point that matches a followed hotspot.
 * onHandleIntent runs handleWifiConnected and then completes the wakeful intent started by
 * WifiStateBroadcastReceiver. handleWifiConnected fingerprints the connected BSSID and looks up a
 * followed hotspot whose stored bssid contains it. It skips the insert when the newest checkin
 * already names the same hotspot. Otherwise it inserts a new checkin row in the create sync state.
 */
package com.mivatro.mobile.sync;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.model.Checkin;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.provider.CheckinUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;

/**
 * Checks connected network for new checkins.
 */
public class WifiConnectedIntentService extends IntentService {

    private static final String TAG = WifiConnectedIntentService.class.getName();

    public WifiConnectedIntentService() {
        super("WifiConnectedIntentService");
    }
    @Override
    public void onCreate() {
        MivaTroApplication.waitForDebugger();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Wake lock will be held until this method returns (at the end)
        this.handleWifiConnected(intent);
        WifiStateBroadcastReceiver.completeWakefulIntent(intent);
    }

    @SuppressLint("DefaultLocale")
    private static String formatIpAddress(int ipAddress) {
        return String.format(
                "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    private void handleWifiConnected(Intent intent) {

        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // With no BSSID there is no access point to match, so the method returns before acquiring
        // a provider client.
        if (null == connectionInfo.getBSSID()) {
            return;
        }
        ContentProviderClient client = getContentResolver().
                                       acquireContentProviderClient(Contract.authority);

        try {
            // The pattern is wrapped in % on both sides because a hotspot's bssid column can hold
            // several fingerprints merged together, as WifiScanProcessor.createResultsMap builds
            // them.
            String bssid = HotspotUtils.fingerprintMacAddress(connectionInfo.getBSSID());

            Cursor cursor = new QueryBuilder(Contract.Follow.contentUri,
                                             Contract.Hotspot.Column.hotspot_id)
                                .where(Contract.Hotspot.Column.bssid.name() + " LIKE ?",
                                       "%" + bssid + "%")
                                .and(Contract.Hotspot.Column.user_id.toWhereNotString(), "0")
                                .and(Contract.Share.Column.follow_state,
                                    Share.FollowState.followed.name())
                                .exec(client);

            try {
                if (!cursor.moveToFirst()) {
                    return;
                }
                // When several followed hotspots match, only the first row returned is used.
                long hotspotId = cursor.getLong(0);
                // The first cursor is closed here because the variable is reassigned, and the
                // finally block then closes only the second cursor.
                cursor.close();
                // LIMIT 1 is appended to the order clause, so only the newest checkin is read.
                cursor = new QueryBuilder(Contract.Checkin.contentUri,
                        Contract.Checkin.Column.hotspot_id)
                        .order(Contract.Checkin.Column.timestamp.name() + " DESC LIMIT 1")
                        .exec(client);

                if (cursor.moveToFirst()) {
                    long lastHotspotId = cursor.getLong(0);
                    // Reconnecting to the hotspot of the latest checkin adds nothing, so repeated
                    // connection events at one place give a single checkin.
                    if (hotspotId == lastHotspotId) {
                        return;
                    }
                }

                Checkin checkin = new Checkin();
                checkin.setTimestamp(System.currentTimeMillis());
                checkin.setHotspotId(hotspotId);
                // The data field holds the device MAC and dotted IP joined by a comma.
                checkin.setData(connectionInfo.getMacAddress() + ","
                        + formatIpAddress(connectionInfo.getIpAddress()));
                checkin.setSyncState(Contract.SyncState.create);
                checkin.setUserId(0L);
                client.insert(Contract.Checkin.contentUri, CheckinUtils.toContentValues(checkin));
            } finally {
                cursor.close();
            }

        } catch (Exception err) {
            // All errors are logged and swallowed, so onHandleIntent always goes on to complete
            // the wakeful intent.
            Log.e(TAG, "Hotspot checkin error", err);
        } finally {
            // The client is released in every case, including the early returns inside the try
            // block.
            client.release();
        }
    }
}
