/*
 * Checks that a beamed hotspot survives the trip through NFC. NfcUtils builds a signed URI from
 * the signed-in user, the hotspot and a private key, wraps it in an NDEF message with one or two
 * records, and parseUri recovers the full URI from the intent Android delivers on discovery.
 * discovered() builds that intent: the ACTION_NDEF_DISCOVERED action, the given data and the
 * message as the EXTRA_NDEF_MESSAGES array.
 */
package com.mivatro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.nfc.NfcUtils;

import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilsTest {

    public static Intent discovered(Uri data, NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, data)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
    }

    @Test
    public void beamCarriesTheSignedHotspotAndParsesBack() throws Exception {
        MivaTroApplication app = Screens.signIn(7L);
        KeyPair keys = Screens.keys();
        Uri uri = NfcUtils.createNdefUri(app, Screens.beamable(), keys.getPrivate());
        // clearQuery strips the parameters so only the path is compared: user 7 from signIn, then
        // the hotspot name.
        assertEquals("http://mivatro.example.com/7/Home", uri.buildUpon().clearQuery().build().toString());
        assertEquals("300", uri.getQueryParameter("hotspot_id"));
        assertEquals("b1", uri.getQueryParameter("bssid"));
        assertEquals("true", uri.getQueryParameter("hidden"));
        assertEquals("5", uri.getQueryParameter("last_updated"));
        assertEquals("12345678", NfcUtils.decodeCachedKey(uri.getQueryParameter("cached_key")));
        // The shared key must verify as a signature of "nfcbump" under the public half of the pair
        // whose private half signed it.
        assertTrue(RSAUtils.verifyUtf8(keys.getPublic(), "nfcbump", uri.getQueryParameter("shared_key")));
        assertEquals(app.getVersion(), uri.getQueryParameter("version"));

        // Two links: the first, for phones without the app, keeps only the version.
        NdefMessage message = NfcUtils.createNdefMessage(app, uri, true);
        Uri neutered = message.getRecords()[0].toUri();
        assertEquals(Arrays.asList("7", "Home"), neutered.getPathSegments());
        assertEquals(Arrays.asList("version"), Arrays.asList(neutered.getQueryParameterNames().toArray()));
        // The intent's data here is the stripped link, yet parseUri must return the full URI, so
        // it has to come from the message's records.
        assertEquals(uri, NfcUtils.parseUri(discovered(neutered, message)));

        // One link: Android's reading of it, the intent's data, is taken.
        assertEquals(uri, NfcUtils.parseUri(discovered(uri, NfcUtils.createNdefMessage(app, uri, false))));
        // A plain VIEW intent carries no NDEF messages and yields null.
        assertNull(NfcUtils.parseUri(new Intent(Intent.ACTION_VIEW, uri)));
    }
}
