/*
 * Tests that Wi-Fi system broadcasts sent to the app produce the expected local rows,
 * notifications and sync requests. Each test starts with the account chosen, Wi-Fi connected and
 * no scan results. It then builds hotspot, user and share rows and the current connection through
 * WifiFixture, and broadcasts a supplicant, network-state, scan-results or Wi-Fi-state intent.
 * Results are read back from the local provider, the shadow NotificationManager, the shadow
 * ContentResolver's recorded sync status and the shadow app's stopped services.
 */
package com.mivatro.mobile.sync;

import static com.mivatro.mobile.sync.WifiFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.mivatro.mobile.EditHotspotActivity;
import com.mivatro.mobile.Host;
import com.mivatro.mobile.MainActivity;
import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.MivaTroApplication.NotificationType;
import com.mivatro.mobile.provider.Contract;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 10: Wi-Fi broadcasts to the manifest's WifiStateBroadcastReceiver and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class WifiEventsTest {

    /**
     * chooseAccount, which begins with Host.reset, runs before the Wi-Fi state is set; scan() with
     * no pairs leaves an empty scan list.
     */
    @Before
    public void setUp() {
        chooseAccount();
        connected(true);
        scan();
    }

    /**
     * Closes the providers' helpers and clients so the next test's Host.reset starts without them
     * left open.
     */
    @After
    public void tearDown() throws Exception {
        close();
    }

    /** Sends a broadcast as the system does, to the manifest's receiver, and runs what it starts. */
    private static void broadcast(Intent intent) {
        Host.app().sendBroadcast(intent);
        // The assertions that follow each broadcast read results only after this has run the
        // queued work.
        Host.run();
    }

    /**
     * The cast selects the Parcelable overload of putExtra; the failed-password tests pair
     * DISCONNECTED with error 1, and the one ASSOCIATING broadcast passes -1.
     */
    private static Intent supplicant(SupplicantState state, int error) {
        return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error);
    }

    /**
     * connected(isConnected) also sets the same NetworkInfo on the shadow ConnectivityManager, so
     * the intent extra and the system service agree.
     */
    private static Intent network(boolean isConnected) {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected(isConnected));
    }

    /**
     * Looks the notification up by tag type.name() and id 0; it is null when none is shown, which
     * the Wi-Fi-off test relies on.
     */
    private static Notification notification(NotificationType type) {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(type.name(), 0);
    }

    /**
     * The shadow resolver records the requested sync for this account and Contract.authority
     * without running it; its extras show which resource was asked for.
     */
    private static Bundle syncExtras() {
        return ShadowContentResolver.getStatus(new Account(account, "com.google"), Contract.authority).syncExtras;
    }

    /**
     * The share belongs to user 0, the owner id the own-hotspot test uses and the id check-ins
     * carry. Its shared_key starts as "sealed" so a test can tell whether it was rewritten.
     */
    private static void followed(String name, long userId, long hotspotId, String followState, Object... more) {
        hotspot(name, userId, concat(more, "hotspot_id", hotspotId));
        insert(Contract.User.contentUri, "user_id", userId);
        insert(Contract.Share.contentUri, "hotspot_id", hotspotId, "user_id", 0L, "follow_state", followState,
                "shared_key", "sealed");
    }

    /**
     * Reads the first share row for the hotspot; with no such row, get(0) throws.
     */
    private static String sharedKey(long hotspotId) {
        return rows(Contract.Share.contentUri, "hotspot_id=?", Long.toString(hotspotId)).get(0).getAsString("shared_key");
    }

    @Test
    public void failedPasswordOfFollowedHotspotMarksShareKeyErrorAndSyncsShares() throws Exception {
        int networkId = configure("Friend", "wrong-key");
        followed("Friend", 7L, 70L, "followed");
        connection("Friend", "f1", networkId);
        broadcast(supplicant(SupplicantState.ASSOCIATING, -1));
        // The connection moves to another network before the failure arrives, so the failed
        // hotspot must come from the earlier ASSOCIATING broadcast, not the current connection
        // info.
        connection("Other", "99", -1);

        broadcast(supplicant(SupplicantState.DISCONNECTED, 1));

        // The key is replaced with the marker, and a sync of the share table is requested.
        assertEquals(WifiErrorIntentService.keyError, sharedKey(70L));
        assertEquals(Contract.Share.tableName, syncExtras().getString(Extra.resource.toString()));
    }

    /**
     * Owner 0 marks the hotspot as the device user's own: no share row is changed, and a key_error
     * notification is shown instead.
     */
    @Test
    public void failedPasswordOfOwnHotspotNotifiesOwnerWithEditor() throws Exception {
        int networkId = configure("Home", "wrong-key");
        long localId = hotspot("Home", 0L, "hotspot_id", 50L);
        connection("Home", "b1", networkId);

        broadcast(supplicant(SupplicantState.DISCONNECTED, 1));

        Notification shown = notification(NotificationType.key_error);
        assertNotNull(shown);
        // The content intent wraps, under Extra.intent, the intent that actually opens the editor
        // for the local row.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent().getParcelableExtra(Extra.intent.toString());
        assertEquals(EditHotspotActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(localId, open.getIntExtra(Extra.hotspot_local_id.toString(), -1));
    }

    /**
     * Two followed hotspots share the SSID, so the failure cannot be tied to one, and both keys
     * stay "sealed".
     */
    @Test
    public void failedPasswordOfAmbiguousNameChangesNothing() throws Exception {
        int networkId = configure("Twin", "wrong-key");
        followed("Twin", 7L, 70L, "followed");
        followed("Twin", 8L, 80L, "followed");
        connection("Twin", "71", networkId);

        broadcast(supplicant(SupplicantState.DISCONNECTED, 1));

        assertEquals("sealed", sharedKey(70L));
        assertEquals("sealed", sharedKey(80L));
    }

    /**
     * Without a share row the hotspot is not followed, and the share table stays empty.
     */
    @Test
    public void failedPasswordOfUnfollowedHotspotChangesNothing() throws Exception {
        int networkId = configure("Cafe", "wrong-key");
        hotspot("Cafe", 7L, "hotspot_id", 70L);
        connection("Cafe", "c1", networkId);

        broadcast(supplicant(SupplicantState.DISCONNECTED, 1));

        assertTrue(rows(Contract.Share.contentUri, null).isEmpty());
    }

    /**
     * The hotspot knows access points f0 and f1. Connecting at f1 twice gives one check-in whose
     * data is the device MAC and IP set by connection(). The scan service is also stopped.
     */
    @Test
    public void connectingToFollowedHotspotChecksInOnceAndStopsScanWatch() throws Exception {
        followed("Friend", 7L, 70L, "followed", "bssid", bssids("f0", "f1"));
        connection("Friend", "f1", 3);

        broadcast(network(true));
        broadcast(network(true));

        List<ContentValues> checkins = rows(Contract.Checkin.contentUri, null);
        assertEquals(1, checkins.size());
        assertEquals("70", checkins.get(0).getAsString("hotspot_id"));
        assertEquals("0", checkins.get(0).getAsString("user_id"));
        assertEquals("create", checkins.get(0).getAsString("sync_state"));
        assertEquals("02:00:00:00:00:01,192.168.1.23", checkins.get(0).getAsString("data"));
        assertEquals(WifiScanService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The SSID passed is the access point byte, not the hotspot name, so each match can come only
     * from the bssid column. For a1, b1, c1, a1: C is "ignored" and adds nothing, and A repeats
     * because B came between, giving 3 rows with 2 for hotspot 70.
     */
    @Test
    public void checkinsAreForFollowedHotspotsAndRepeatOnlyAfterAnother() throws Exception {
        followed("A", 7L, 70L, "followed", "bssid", bssids("a1"));
        followed("B", 8L, 80L, "followed", "bssid", bssids("b1"));
        followed("C", 9L, 90L, "ignored", "bssid", bssids("c1"));

        for (String ap : new String[] {"a1", "b1", "c1", "a1"}) {
            connection(ap, ap, 3);
            broadcast(network(true));
            // Advances the main looper clock by one second between connections.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        assertEquals(3, rows(Contract.Checkin.contentUri, null).size());
        assertEquals(2, rows(Contract.Checkin.contentUri, "hotspot_id=70").size());
    }

    /**
     * network(false) marks Wi-Fi as disconnected before the scan arrives. The scan finds the
     * cached Friend and an unknown Street. Street gets a new row in state "read", and an upload
     * sync of the hotspot table is requested.
     */
    @Test
    public void disconnectedScansAskForWifiSyncAndNotifyOfFollowedHotspots() throws Exception {
        hotspot("Friend", 7L, "bssid", bssids("f1"), "sync_state", "cached");
        scan("Friend", "f1", "Street", "51");

        broadcast(network(false));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        assertNotNull(notification(NotificationType.hotspots_available));
        assertRow("Street", "sync_state", "read");
        Bundle extras = syncExtras();
        assertEquals(Contract.Hotspot.tableName, extras.getString(Extra.resource.toString()));
        assertTrue(extras.getBoolean(Extra.upload.name()));
    }

    /**
     * The notification is shown directly and then run, so the test checks only that disabling
     * Wi-Fi cancels it.
     */
    @Test
    public void wifiTurnedOffClearsHotspotsAvailable() {
        Host.app().showNotification(NotificationType.hotspots_available, MainActivity.createIntent(Host.app(), true));
        Host.run();
        assertNotNull(notification(NotificationType.hotspots_available));

        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));

        assertNull(notification(NotificationType.hotspots_available));
    }
}
