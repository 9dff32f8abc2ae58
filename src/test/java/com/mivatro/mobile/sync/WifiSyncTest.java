/*
 * Robolectric tests that drive the main screen's forced sync and check the device's Wi-Fi
 * configuration, the hotspot rows and the account sync it requests. setUp chooses an account,
 * starts disconnected with an empty scan and turns the screen off. Each test then seeds configured
 * networks, hotspot rows and a scan through the fixture's helpers, calls sync() and asserts on the
 * results, and tearDown closes the fixture.
 */
package com.mivatro.mobile.sync;

import static com.mivatro.mobile.sync.WifiFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.mivatro.mobile.Host;
import com.mivatro.mobile.MainPresenter;
import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.provider.Contract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 9: WifiSyncIntentService from the intent MivaTroApplication.forceSync builds. */
@RunWith(RobolectricTestRunner.class)
public class WifiSyncTest {

    /**
     * One minute in milliseconds; the last test sets last_updated 1, 5 or 11 minutes back, either
     * side of the ten-minute refresh rule it checks.
     */
    private static final long minute = 60000L;

    @Before
    public void setUp() {
        chooseAccount();
        connected(false);
        scan();
        // Screen off: a scan that changes rows then asks for no second sync (see WifiEventsTest).
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
    }

    @After
    public void tearDown() throws Exception {
        close();
    }

    /** The main screen's sync action (MainPresenter.onSyncAction). */
    private static void sync() {
        Host.app().forceSync(MainPresenter.class);
        // Assertions follow sync() directly, so run() comes after forceSync and before any test
        // reads state.
        Host.run();
    }

    @Test
    public void syncTakesNetworksAndScansInGivesKeysOutAndRequestsAccountSync() throws Exception {
        configure("Cafe", "cafe-key");
        configure("Old", "old-key");
        hotspot("Friend", 7L, "cached_key", "friend-key", "wifi_state", "create");
        hotspot("Old", 8L, "wifi_state", "delete");
        scan("Street", "01");

        sync();

        // A network configured only on the device becomes a read row marked cached, with no key
        // copied out and no owner.
        assertRow("Cafe", "sync_state", "read", "wifi_state", "cached", "cached_key", null, "user_id", null);
        // The key is expected wrapped in double quotes, as WifiConfiguration holds a WPA
        // passphrase.
        assertEquals("\"friend-key\"", configured("Friend").preSharedKey);
        assertTrue(shadowWifi().wasConfigurationSaved());
        // The row's delete state removes the matching configured network.
        assertNull(configured("Old"));
        assertRow("Street", "sync_state", "read", "bssid", bssids("01"));
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(new Account(account, "com.google"), Contract.authority);
        // Exactly one account sync is requested, and its extras record the manual sync, no upload,
        // a positive sync id and the calling component.
        assertEquals(1, status.syncRequests);
        Bundle extras = status.syncExtras;
        assertTrue(extras.getBoolean(Extra.sync.toString()));
        assertFalse(extras.getBoolean(Extra.upload.name()));
        assertTrue(extras.getLong(Extra.sync_id.toString()) > 0);
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertEquals(MainPresenter.class.getName(), extras.getString(Extra.component_class.toString()));
    }

    @Test
    public void hotspotsAreAddedToOrUpdatedInTheConfigurationByName() {
        configure("Kept", "old-kept");
        int changed = configure("Changed", "old-changed");
        hotspot("Kept", 7L, "cached_key", "new-kept", "wifi_state", "create");
        hotspot("Changed", 8L, "cached_key", "new-changed", "wifi_state", "update");
        hotspot("Fresh", 9L, "cached_key", "fresh-key", "wifi_state", "update");
        hotspot("Keyless", 10L, "wifi_state", "create");

        sync();

        // A create on a name already configured leaves the device's key as it was.
        assertEquals("\"old-kept\"", configured("Kept").preSharedKey);
        // An update replaces the key but keeps the existing networkId.
        assertEquals(changed, configured("Changed").networkId);
        assertEquals("\"new-changed\"", configured("Changed").preSharedKey);
        assertEquals("\"fresh-key\"", configured("Fresh").preSharedKey);
        // Kept, Changed and Fresh make 3; Keyless carries no key, so it is not added and its row
        // becomes not_found.
        assertEquals(3, wifi().getConfiguredNetworks().size());
        assertRow("Fresh", "wifi_state", "none");
        assertRow("Keyless", "wifi_state", "not_found");
    }

    @Test
    public void scansAreMergedByNameAndMatchedByBssidSkippingConflicts() throws Exception {
        hotspot("Home", 0L, "bssid", bssids("b1"));
        hotspot("Twin", 7L);
        hotspot("Twin", 8L);
        // The scan is given as name, BSSID pairs; the last pair has an empty name.
        scan("Cafe", "c1", "Cafe", "c2", "Home", "b1", "Home", "b2", "Twin", "71", "", "d1");

        sync();

        assertRow("Cafe", "sync_state", "read", "bssid", bssids("c1", "c2"));
        // Home already held b1, so b2 is merged in and the row is marked update.
        assertRow("Home", "sync_state", "update", "bssid", bssids("b1", "b2"));
        // Two rows share the name Twin, so its scan result is skipped and neither row gets a
        // BSSID.
        assertEquals(2, rows(Contract.Hotspot.contentUri, "name=? AND bssid IS NULL", "Twin").size());
        // The nameless result is kept as its own row with a null name.
        assertEquals(1, rows(Contract.Hotspot.contentUri, "name IS NULL AND bssid=?", bssids("d1")).size());
    }

    @Test
    public void followedHotspotsRefreshOnlyAfterTenMinutesAndUnseenReadsBecomeNotFound() throws Exception {
        long now = System.currentTimeMillis();
        hotspot("Near", 7L, "bssid", bssids("a1"), "sync_state", "cached", "last_updated", now - minute);
        hotspot("Far", 8L, "bssid", bssids("f1"), "sync_state", "cached", "last_updated", now - 11 * minute);
        hotspot("Stale", 9L, "sync_state", "read", "last_updated", now - 11 * minute);
        hotspot("Fresh", 10L, "sync_state", "read", "last_updated", now - 5 * minute);
        hotspot("Back", null, "bssid", bssids("e1"), "sync_state", "not_found", "last_updated", now - 11 * minute);
        hotspot("Gone", null, "bssid", bssids("e2"), "sync_state", "not_found", "last_updated", now - minute);
        scan("Near", "a2", "Far", "f2", "Back", "e1", "Gone", "e2");

        sync();

        // Near was updated one minute ago, so it stays cached and a2 is not added.
        assertRow("Near", "sync_state", "cached", "bssid", bssids("a1"));
        // Far is 11 minutes old, so it refreshes to read and takes in f2.
        assertRow("Far", "sync_state", "read", "bssid", bssids("f1", "f2"));
        // Stale was not seen in the scan and is older than ten minutes, so it becomes not_found;
        // Fresh, at 5 minutes, stays read.
        assertRow("Stale", "sync_state", "not_found");
        assertRow("Fresh", "sync_state", "read");
        // Back is seen again after 11 minutes and returns to read, while Gone, seen after one
        // minute, stays not_found.
        assertRow("Back", "sync_state", "read");
        assertRow("Gone", "sync_state", "not_found");
    }
}
