package com.mivatro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.sync.WifiSyncIntentService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

/** What the screen tests share: a signed-in user, rows, waiting, sync requests, a beamable hotspot. */
final class Screens {

    private Screens() {
    }

    /** Signs in with the chosen Google account as the given server user. */
    static MivaTroApplication signIn(long userId) {
        Host.addGoogleAccount("ann@example.com");
        Host.app().getPreferences().edit()
                .putString(SettingsActivity.PreferenceKey.pref_google_account.name(), "ann@example.com")
                .putLong(MivaTroApplication.Extra.current_user.toString(), userId).commit();
        return Host.app();
    }

    /** Inserts through the app's provider; pairs are column, value (String or Long). */
    static Uri insert(Uri uri, Object... pairs) {
        return Host.app().getContentResolver().insert(uri, values(pairs));
    }

    /** Updates rows in the local provider, as the account sync does. */
    static void syncUpdate(Uri uri, Object... pairs) throws Exception {
        ContentProviderClient local = Host.app().getContentResolver().acquireContentProviderClient(Contract.authorityLocal);
        local.update(uri, values(pairs), null, null);
        local.release();
    }

    /** One column of the first row at uri in the local provider. */
    static String column(Uri uri, String column) {
        ContentProviderClient local = Host.app().getContentResolver().acquireContentProviderClient(Contract.authorityLocal);
        try {
            Cursor c = local.query(uri, new String[] {column}, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : "no row";
            } finally {
                c.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            local.release();
        }
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Long) {
                values.put((String) pairs[i], (Long) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return values;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        Host.waitUntil(500, false, condition);
    }

    /** Waits for a sync of the resource to be asked for: the start of the Wi-Fi sync that requests it. */
    static void assertSyncRequested(String resource, boolean upload) throws Exception {
        waitUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
                if (WifiSyncIntentService.class.getName().equals(intent.getComponent().getClassName())
                        && resource.equals(intent.getStringExtra(MivaTroApplication.Extra.resource.toString()))
                        && upload == intent.getBooleanExtra(MivaTroApplication.Extra.upload.toString(), !upload)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Hotspot Home, server id 300, with every field its NFC link carries. */
    static Hotspot beamable() {
        Hotspot hotspot = new Hotspot();
        hotspot.setName("Home");
        hotspot.setHotspotId(300L);
        hotspot.setBssid("b1");
        hotspot.setHidden(true);
        hotspot.setLastUpdated(5L);
        hotspot.setCachedKey("12345678");
        return hotspot;
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }
}
