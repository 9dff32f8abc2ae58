/*
 * Handles a wifi authentication failure reported through an intent carrying a network id, hotspot
 * name and BSSID. It picks the matching system WifiConfiguration, converts it to a Hotspot probe
 * and looks that probe up among the stored hotspots with NameBssidIndexStrategy. A hotspot with
 * user id 0 only raises a key-error notification. For other hotspots, one's own share has its key
 * overwritten with keyError and a share sync is forced. onHandleIntent completes the wakeful
 * intent in finally, so the wake lock is released even when handling throws.
 */
package com.mivatro.mobile.sync;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.util.Log;

import com.mivatro.mobile.EditHotspotActivity;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.ShareUtils;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * Resets credential stored by user when connection fails due to authentication error.
 */
public class WifiErrorIntentService extends IntentService {

    /**
     * This literal is written into the share's sharedKey as a marker in place of the stored
     * credential.
     */
    public static final String keyError = "key_error";
    private static final String TAG = WifiErrorIntentService.class.getName();

    public WifiErrorIntentService() {
        super("WifiErrorIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Wake lock will be held until this method returns (at the end), also when it throws
        try {
            this.onWifiError(intent);
        } finally {
            WifiStateBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * The notification opens EditHotspotActivity for the given hotspot, with the final
     * createIntent flag set to true.
     */
    public static void showNotification(Context context, int hotspotId, String hotspotName) {

        Intent intent = EditHotspotActivity.createIntent(context, hotspotId, hotspotName, true);

        ((MivaTroApplication)context.getApplicationContext()).showNotification(
                MivaTroApplication.NotificationType.key_error, intent);
    }

    /**
     * A hotspot with user id 0 only raises a notification that opens the edit screen. Other
     * hotspots that one follows get their share key replaced with keyError and the share table
     * synced.
     */
    private void onWifiError( ContentProviderClient client, Hotspot hotspot )
    throws RemoteException {

        if (0L == hotspot.getUserId()) {
            showNotification(this, hotspot.getId(), hotspot.getName());
            return;
        }

        Share record = ShareUtils.find(client, hotspot.getHotspotId(), 0L);
        // A hotspot one does not follow has no share of one's own to mark.
        if (null == record) {
            return;
        }
        record.setSharedKey(keyError);
        // The share is updated before forceSync, so the sync already sees the keyError value.
        ShareUtils.update(client, record);
        ((MivaTroApplication)getApplicationContext()).forceSync(Contract.Share.tableName, true,
                WifiErrorIntentService.class);
    }

    private void onWifiError(Intent intent) {

        // A default of -1 marks a missing network id, and find then skips matching by id.
        int network_id = intent.getIntExtra(MivaTroApplication.Extra.network_id.toString(), -1);
        String hotspot_name = intent.getStringExtra(MivaTroApplication.Extra.hotspot_name.toString());
        String bssid = intent.getStringExtra(MivaTroApplication.Extra.bssid.toString());

        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration credential = this.find(
                wifiManager.getConfiguredNetworks(), network_id, hotspot_name, bssid);

        if (null == credential) {
            return;
        }

        // The configured network is converted into a Hotspot that serves only as a lookup probe.
        Hotspot scannedHotspot = HotspotUtils.fromWifiConfiguration(credential);
        ContentProviderClient client = getContentResolver().
                                       acquireContentProviderClient(Contract.authority);

        try {
            if (bssid != null) {
                // The BSSID from the intent, when present, replaces the probe's bssid with its
                // fingerprint, so the lookup follows the access point that actually failed.
                scannedHotspot.setBssid(HotspotUtils.fingerprintMacAddress(bssid));
            }
            NameBssidIndexStrategy indexStrategy = new NameBssidIndexStrategy();
            Map<String,Hotspot> dbHash = HotspotSyncProcessor.queryIndexHotspots(client,
                    indexStrategy);
            Hotspot result = indexStrategy.find(dbHash, scannedHotspot);

            // The method gives up when there is no match or an ambiguous one, where conflictResult
            // is compared by identity. It also gives up when the stored hotspot lacks a user id or
            // hotspot id, since the next step needs both.
            if (null == result
            ||  NameBssidIndexStrategy.conflictResult == result
            ||  result.getUserId() == null
            ||  result.getHotspotId() == null) {
                return;
            }

            this.onWifiError(client, result);
        } catch (NoSuchAlgorithmException|RemoteException err) {
            Log.e(TAG, "Error handling auth error", err);
        } finally {
            client.release();
        }
    }

    private WifiConfiguration find(
        List<WifiConfiguration> systemHotspots, int network_id, String hotspot_name, String bssid
    ) {
        WifiConfiguration preselect = null;
        // getConfiguredNetworks returns null when wifi is unavailable, and then nothing matches.
        if (null == systemHotspots) {
            return null;
        }
        // Each configuration is tested by id, then BSSID, then SSID, and the first configuration
        // that passes any test wins. List order therefore beats match kind: if config A matches
        // only by name and a later config B matches by id, A is returned.
        for (WifiConfiguration systemHotspot: systemHotspots) {
            if (-1 != network_id && network_id == systemHotspot.networkId) {
                preselect = systemHotspot;
                break;
            }
            if (bssid != null && systemHotspot.BSSID != null && systemHotspot.BSSID.equals(bssid)) {
                preselect = systemHotspot;
                break;
            }
            if (hotspot_name != null && systemHotspot.SSID != null
            && systemHotspot.SSID.equals(hotspot_name)){
                preselect = systemHotspot;
                break;
            }
        }
        return preselect;
    }
}
