/*
 * Helpers shared by the Wi-Fi tests through a static import. They drive Robolectric's Wi-Fi and
 * connectivity shadows: configured networks, scan results, connection info and network state. They
 * also write rows straight into the local provider, read them back, and close the providers'
 * resources after a test. Column data is passed as flat alternating column, value arguments, so an
 * odd count throws ArrayIndexOutOfBoundsException. Every provider access acquires a client for one
 * call and releases it.
 */
package com.mivatro.mobile.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import com.mivatro.mobile.Host;
import com.mivatro.mobile.SettingsActivity;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The device's Wi-Fi (Robolectric's) and rows put straight into the local tables. */
final class WifiFixture {

    /**
     * Used both as the stored account preference and as the Account whose sync status tests read.
     */
    static final String account = "ann@example.com";

    /**
     * Static helpers only; never instantiated.
     */
    private WifiFixture() {
    }

    /** The chosen account, as a preference only: the sync request is checked, not run. */
    static void chooseAccount() {
        Host.reset();
        Host.app().getPreferences().edit()
                .putString(SettingsActivity.PreferenceKey.pref_google_account.name(), account).commit();
    }

    static WifiManager wifi() {
        return (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
    }

    static ShadowWifiManager shadowWifi() {
        return shadowOf(wifi());
    }

    /**
     * Quotes SSID and key as WifiConfiguration expects for text values. The returned network id is
     * what tests pass to connection().
     */
    static int configure(String ssid, String key) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + key + "\"";
        return wifi().addNetwork(config);
    }

    /**
     * Compares against the quoted form written by configure; null when no configured network
     * matches.
     */
    static WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /** An access point's MAC address by its last byte. */
    static String mac(String last) {
        // For example, mac("f1") gives "00:00:00:00:00:f1".
        return "00:00:00:00:00:" + last;
    }

    /** Pairs of SSID and the last byte of the BSSID. */
    static void scan(String... ssidBssid) {
        // With no arguments the shadow gets an empty list. Each result is WPA2-PSK at level -50
        // and 2412 MHz.
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (int i = 0; i < ssidBssid.length; i += 2) {
            results.add(ShadowScanResult.newInstance(ssidBssid[i], mac(ssidBssid[i + 1]), "[WPA2-PSK]", -50, 2412));
        }
        shadowWifi().setScanResults(results);
    }

    /** Sets the Wi-Fi network state and returns it, as NETWORK_STATE_CHANGED_ACTION carries it. */
    static NetworkInfo connected(boolean connected) {
        // Arguments: state, TYPE_WIFI, subtype 0, available, connected. Both the Wi-Fi entry and
        // the active network are set, so either query sees this state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        return info;
    }

    /** The current connection: SSID, access point, network id; this device's MAC and IP. */
    static void connection(String ssid, String bssid, int networkId) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(mac(bssid));
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowWifi().setConnectionInfo(info);
    }

    /** Inserts a row (column, value, ...) into a table as stored, past the sync provider's rules. */
    static long insert(Uri table, Object... columnValue) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnValue.length; i += 2) {
            // Every value is stored as its string, for example 70L becomes "70"; null stays null.
            values.put(columnValue[i].toString(), columnValue[i + 1] == null ? null : columnValue[i + 1].toString());
        }
        ContentProviderClient client = Host.app().getContentResolver().acquireContentProviderClient(Contract.authorityLocal);
        try {
            // Returns the new row's id, assuming the returned Uri ends in it.
            return Long.parseLong(client.insert(table, values).getLastPathSegment());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            client.release();
        }
    }

    /** A hotspot row of the given owner (null: none) with hidden off, plus more columns. */
    static long hotspot(String name, Long userId, Object... more) {
        // The defaults follow `more`, so if `more` repeats name, user_id or hidden,
        // ContentValues.put keeps these defaults; userId null stores null.
        return insert(Contract.Hotspot.contentUri, concat(more, "name", name, "user_id", userId, "hidden", 0));
    }

    static Object[] concat(Object[] a, Object... b) {
        // For example, a = {"x", 1} and b = {"y", 2} give {"x", 1, "y", 2}.
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Checks the named hotspot's columns (column, expected, ...), compared as strings. */
    static void assertRow(String name, Object... columnValue) {
        List<ContentValues> rows = rows(Contract.Hotspot.contentUri, "name=?", name);
        // Fails unless exactly one hotspot has the name, with the name as message.
        Assert.assertEquals(name, 1, rows.size());
        for (int i = 0; i < columnValue.length; i += 2) {
            Object expected = columnValue[i + 1];
            Assert.assertEquals(name + "." + columnValue[i], expected == null ? null : expected.toString(),
                    rows.get(0).getAsString(columnValue[i].toString()));
        }
    }

    /** The stored form of access points given by their last bytes. */
    static String bssids(String... lasts) throws Exception {
        // Starts empty and merges each fingerprinted MAC in turn; with no arguments it returns
        // null.
        String bssids = null;
        for (String last : lasts) {
            bssids = HotspotUtils.mergeBssids(bssids, HotspotUtils.fingerprintMacAddress(mac(last)));
        }
        return bssids;
    }

    /** Closes the providers' database and client (they have no shutdown), as CloseGuard asks. */
    static void close() throws Exception {
        for (String authority : new String[] {Contract.authorityLocal, Contract.authority}) {
            ContentProviderClient client = Host.app().getContentResolver().acquireContentProviderClient(authority);
            // The provider is the in-process instance, so its fields can be reached directly.
            ContentProvider provider = client.getLocalContentProvider();
            client.release();
            // getDeclaredFields covers only the provider class's own fields, not those of its
            // superclasses.
            for (Field field : provider.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(provider);
                if (value instanceof SQLiteOpenHelper) {
                    ((SQLiteOpenHelper) value).close();
                } else if (value instanceof ContentProviderClient) {
                    ((ContentProviderClient) value).close();
                }
            }
        }
    }

    static List<ContentValues> rows(Uri table, String where, String... args) {
        ContentProviderClient client = Host.app().getContentResolver().acquireContentProviderClient(Contract.authorityLocal);
        List<ContentValues> rows = new ArrayList<ContentValues>();
        try {
            // A null where returns every row; args fill the selection's ? placeholders.
            Cursor c = client.query(table, null, where, args, null);
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Copies each row so values survive closing the cursor; tests read them with
                // getAsString.
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
            c.close();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            client.release();
        }
        return rows;
    }
}
