/*
 * Turns the latest wifi scan into a single batch of hotspot table changes. Scan results are
 * grouped by network name, or by BSSID when the name is empty, and each group is matched against
 * stored hotspots with a NameBssidIndexStrategy. Unknown groups are inserted as read, not_found
 * rows are revived, and hotspots whose BSSIDs changed are updated. A final operation marks read
 * rows older than scanDelayMs as not_found. run applies the batch only when it holds a scan-driven
 * change, then forces a hotspot sync if the screen is on. It may raise a hotspots-available
 * notification.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.RemoteException;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.MainActivity;
import com.mivatro.mobile.Sanity;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles network scan results and performs on-demand sync when the screen is on.
 *
 * Marks hotspots not seen within scanDelayMs as not_found.
 */
public class WifiScanProcessor {

    /**
     * 600000 ms is ten minutes. The same window serves both the per-hotspot rescan throttle and
     * the not_found ageing cutoff.
     */
    public static final long scanDelayMs = 600000L;
    public static final IndexStrategy indexStrategy = new NameBssidIndexStrategy();

    private static final String TAG =  WifiScanProcessor.class.getName();

    private Context context;
    private ContentProviderClient client;
    private WifiManager wifiManager;

    public WifiScanProcessor( Context context, ContentProviderClient client,
                              WifiManager wifiManager ) {
        this.context = context;
        this.client = client;
        this.wifiManager = wifiManager;
    }

    private ContentValues applyScanCreate( Hotspot remoteValue,
                                           ArrayList<ContentProviderOperation> batch ) {

        // Hotspots first seen in a scan are stored in the read state. The batch parameter is not
        // used.
        remoteValue.setSyncState( Contract.SyncState.read );
        return HotspotUtils.toContentValues(remoteValue);
    }

    private ContentValues applyScanUpdate( Hotspot scannedHotspot,
                                           ArrayList<ContentProviderOperation> batch ) {

        // run has already skipped rows with a null user id, so unboxing here cannot meet null.
        // User id 0 hotspots move to update unless their wifi state is cached or their sync state
        // is in noUpdateSyncStates. Other hotspots are throttled instead: one updated 4 minutes
        // ago gives 240000 < 600000 and returns null, which run skips.
        if (0L == scannedHotspot.getUserId()) {
            if (Contract.SyncState.cached != scannedHotspot.getWifiState()
            &&  !Contract.noUpdateSyncStates.contains(scannedHotspot.getSyncState()) ) {
                scannedHotspot.setSyncState( Contract.SyncState.update );
            }
        } else {
            if (!isScannable(scannedHotspot)) {
                return null;
            }
            scannedHotspot.setSyncState( Contract.SyncState.read );
            scannedHotspot.setLastUpdated(System.currentTimeMillis());
        }

        return HotspotUtils.toContentValues(scannedHotspot);
    }

    private static Hotspot fromScanResult( ScanResult scanResult ) {

        Hotspot scanHotspot = new Hotspot();
        try {
            scanHotspot.setBssid( HotspotUtils.fingerprintMacAddress(scanResult.BSSID) );
        } catch (NoSuchAlgorithmException err) {
            // The checked exception becomes unchecked, so createResultsMap and run need not
            // declare it.
            throw new IllegalStateException(err);
        }
        // A null or empty SSID leaves the name null, and createResultsMap then keys such a network
        // by its BSSID fingerprint.
        if (scanResult.SSID != null && !scanResult.SSID.isEmpty()) {
            scanHotspot.setName(scanResult.SSID);
        }
        return scanHotspot;
    }

    private Map<String,Hotspot> createResultsMap(List<ScanResult> scanResults) {

        Map<String,Hotspot> resultsMap = new LinkedHashMap<String,Hotspot>();
        for (ScanResult scan: scanResults) {
            Hotspot scannedHotspot = fromScanResult(scan);

            if (null == scannedHotspot.getName()) {
                resultsMap.put(scannedHotspot.getBssid(), scannedHotspot);
                continue;
            }
            // Results sharing a name collapse into the first Hotspot with that name. For example,
            // two "Cafe" results with BSSIDs A and B give one entry whose bssid is
            // mergeBssids(fingerprint A, fingerprint B).
            Hotspot preselect = resultsMap.get(scannedHotspot.getName());
            if (null == preselect) {
                resultsMap.put(scannedHotspot.getName(), scannedHotspot);
                continue;
            }
            preselect.setBssid(HotspotUtils.mergeBssids(preselect.getBssid(),
                    scannedHotspot.getBssid()));
        }
        return resultsMap;
    }

    private static boolean isScannable( Hotspot hotspot ) {
        // A null lastUpdated always allows a rescan. Otherwise the elapsed time must reach the
        // window: 700000 ms elapsed is allowed, 599999 is not.
        return hotspot.getLastUpdated() == null
            || (scanDelayMs <= System.currentTimeMillis() - hotspot.getLastUpdated());
    }

    public boolean run() throws RemoteException, OperationApplicationException {

        // With wifi disabled, run returns false before reading scan results or touching the
        // provider.
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        List<ScanResult> scanResults = wifiManager.getScanResults();

        if (scanResults.isEmpty()) {
            return false;
        }

        ArrayList<ContentProviderOperation> changeLog = new ArrayList<ContentProviderOperation>();
        boolean foreground = false;

        Map<String,Hotspot> resultsMap = this.createResultsMap(scanResults);
        Map<String,Hotspot> dbHash = HotspotSyncProcessor.queryIndexHotspots(client, indexStrategy);

        for (Hotspot scannedHotspot: resultsMap.values()) {

            Hotspot result = indexStrategy.find(dbHash, scannedHotspot);
            // A name or BSSID shared by several hotspots matches none of them.
            if (IndexStrategy.conflictResult == result) {
                continue;
            }
            if (result != null) {
                // A matched row with no user id is only revived from not_found to read with a
                // fresh timestamp, and only once the window has passed. All other such rows are
                // left as they are.
                if (result.getUserId() == null) {
                    if (Contract.SyncState.not_found == result.getSyncState()
                    &&  isScannable(result)) {
                        ContentValues values = new ContentValues();
                        values.put( Contract.Hotspot.Column.sync_state.name(),
                            Contract.SyncState.read.name() );
                        values.put( Contract.Hotspot.Column.last_updated.name(),
                            System.currentTimeMillis() );

                        Uri uri = Contract.Hotspot.itemUri(result.getId().intValue());
                        changeLog.add( ContentProviderOperation.newUpdate(uri).withValues(values)
                            .build() );
                    }
                    continue;
                }
                // When the BSSID sets differ, the scanned BSSIDs are copied into the stored
                // hotspot and it goes on to applyScanUpdate. When they are equal, nothing is
                // written.
                if (!HotspotUtils.bssidComparator.same(result, scannedHotspot)) {
                    HotspotUtils.bssidComparator.copyToBase(result, scannedHotspot);
                } else {
                    // An unchanged hotspot with a non-zero user id in the cached state, seen while
                    // wifi is not connected, sets the flag for the hotspots-available
                    // notification.
                    if (0L != result.getUserId() && !wifi.isConnected()) {
                        switch (result.getSyncState()) {
                            case cached:
                                foreground = true;
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                }
                ContentValues values = applyScanUpdate(result, changeLog);
                // A null or empty value set from applyScanUpdate means the row needs no write.
                if (null == values || 0 == values.size()) {
                    continue;
                }
                Uri uri = Contract.Hotspot.itemUri(result.getId().intValue());
                changeLog.add( ContentProviderOperation.newUpdate(uri).withValues(values)
                    .build() );
            } else {
                ContentValues values = applyScanCreate(scannedHotspot, changeLog);
                changeLog.add( ContentProviderOperation.newInsert(Contract.Hotspot.contentUri)
                    .withValues(values)
                    .build() );
            }
        }

        // This ageing update is always appended last, so it runs after the inserts and updates
        // above within the same batch. Rows stamped with the current time here are not caught by
        // it. With now = 1000000, read rows with last_updated below 400000 become not_found.
        changeLog.add(ContentProviderOperation
            .newUpdate(Contract.Hotspot.contentUri)
            .withSelection(
                Contract.Hotspot.Column.sync_state.name() + "=? AND " +
                Contract.Hotspot.Column.last_updated.name() + "<?",
                new String[] {
                    Contract.SyncState.read.name(),
                    Long.toString( System.currentTimeMillis() - scanDelayMs ),
                })
            .withValue(
                Contract.Hotspot.Column.sync_state.name(),
                Contract.SyncState.not_found.name())
            .build() );

        try {
            // The ageing operation is always present, so the batch is applied only when at least
            // one other change exists. Otherwise ageing is also skipped, and run returns false.
            if (1 < changeLog.size() ) {
                Sanity.checkedResultCount(client.applyBatch(changeLog));

                // A sync is forced only while the screen is on. true is returned after any
                // successful apply.
                if (this.isScreenOn()) {
                    this.getMivaTroApplication().forceSync(Contract.Hotspot.tableName, true,
                            WifiScanProcessor.class);
                }
                return true;
            }
        } finally {
            // The notification runs in finally, so it appears even when nothing was written or
            // applyBatch throws.
            if (foreground) {
                this.createNotification();
            }
        }
        return false;
    }

    protected boolean isScreenOn() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    private void createNotification() {

        Intent intent = MainActivity.createIntent(context, true);

        this.getMivaTroApplication().showNotification(
                MivaTroApplication.NotificationType.hotspots_available, intent);
    }

    private MivaTroApplication getMivaTroApplication() {
        return (MivaTroApplication)context.getApplicationContext();
    }
}
