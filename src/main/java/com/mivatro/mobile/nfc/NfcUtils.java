/*
 * Builds and reads NFC NDEF messages that carry a hotspot share as a URI. createNdefUri packs the
 * local user id, hotspot fields, an encoded cached key with a signature, and the app version into
 * a URI. createNdefMessage wraps that URI as records, optionally preceded by a copy that keeps
 * only the version query, plus an application record on newer platforms. On receipt, parseUri
 * takes the URI from the intent data or from the records via parseUriNdefMessage. Below Ice Cream
 * Sandwich, URI records are built by hand and only http is accepted.
 */
package com.mivatro.mobile.nfc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;

public class NfcUtils {

    private static final String HTTP_SCHEME = "http://";
    private static final byte[] emptyByteArray = new byte[0];
    private static final String NFCBUMP = "nfcbump";
    private static final String TAG = NfcUtils.class.getName();

    @SuppressLint("NewApi")
    public static NdefMessage createNdefMessage(Context context, Uri uri, boolean includeNeuteredUri) {
        // Record order matters: the neutered URI comes first and the full URI second, which is the
        // layout parseUriNdefMessage expects when it prefers records[1].
        ArrayList<NdefRecord> records = new ArrayList<NdefRecord>();
        if (includeNeuteredUri) {
            Uri neutered = neuterUri(uri);
            records.add(createUri(neutered));
        }
        records.add(createUri(uri));
        // The application record is added only where the platform API exists; older devices get
        // URI records alone.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            records.add(NdefRecord.createApplicationRecord(context.getPackageName()));
        }
        return new NdefMessage(records.toArray(new NdefRecord[records.size()]));
    }

    @SuppressLint("NewApi")
    public static NdefMessage createNdefMessage(Context context, Uri uri, String mimeType, byte[] payload) {
        // Unlike the URI-only variant, this one has no fallback, because createMime and
        // createApplicationRecord need the newer API.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT) {
            throw new UnsupportedOperationException("Requires icecream sandwich");
        }
        ArrayList<NdefRecord> records = new ArrayList<NdefRecord>();
        records.add(NdefRecord.createUri(uri));
        records.add(NdefRecord.createMime(mimeType, payload));
        records.add(NdefRecord.createApplicationRecord(context.getPackageName()));
        return new NdefMessage(records.toArray(new NdefRecord[records.size()]));
    }

    private static Uri neuterUri(Uri uri) {
        // Drops the whole query, then re-adds only the version parameter if present, while path
        // and authority stay intact; for example, ?hotspot_id=5&version=2 keeps only version=2.
        Uri.Builder builder = uri.buildUpon().query("");
        String version = uri.getQueryParameter(MivaTroApplication.Extra.version.name());
        if (null != version) {
            builder.appendQueryParameter(MivaTroApplication.Extra.version.name(), version).build();
        }
        return builder.build();
    }

    public static Uri parseUriNdefMessage(NdefMessage message) {
        Uri uri = null;
        NdefRecord[] records = message.getRecords();
        NdefRecord record = null;
        // Example: [neutered, full, app] yields records[1], while [full, app] falls back to
        // records[0] because an application record fails the URI test.
        if (records.length > 1 && isUriRecord(records[1])) {
            record = records[1];
        } else {
            record = records[0];
        }
        byte[] payload = new byte[record.getPayload().length - 1];
        System.arraycopy(record.getPayload(), 1, payload, 0, payload.length);
        try {
            uri = Uri.parse(HTTP_SCHEME + new String(payload, "US-ASCII"));
        } catch (Exception e) {
            Log.e(TAG, "Ndef Uri encoding error", e);
        }
        return uri;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static NdefRecord createUri(Uri uri) {
        NdefRecord record;
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            record = NdefRecord.createUri(uri);
        } else {
            // Only http is accepted here, since the prefix byte written below is fixed.
            if (!(HTTP_SCHEME.equalsIgnoreCase(uri.getScheme() + "://"))) {
                throw new IllegalArgumentException("unsupported scheme");
            }
            byte[] uriField = uri.toString().substring(HTTP_SCHEME.length()).getBytes(Charset.forName("US-ASCII"));
            byte[] payload = new byte[uriField.length + 1];
            payload[0] = 0x03; // URI identifier code of "http://"
            System.arraycopy(uriField, 0, payload, 1, uriField.length);
            record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, emptyByteArray, payload);
        }
        return record;
    }

    public static String encodeCachedKey(String cachedKey) {
        // Base64 of the UTF-8 bytes; decodeCachedKey reverses it.
        return RSAUtils.base64Encode(RSAUtils.utf8(cachedKey));
    }

    public static String decodeCachedKey(String cachedKey) {
        return RSAUtils.utf8ToString(RSAUtils.base64Decode(cachedKey));
    }

    public static Uri createNdefUri(Context context, Hotspot hotspot, PrivateKey privateKey)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.share_hotspot_scheme));
        builder.authority(context.getString(R.string.share_hotspot_authority));
        long uid = ((MivaTroApplication) context.getApplicationContext()).getLocalUserId();
        // each case falls through, so all parts are appended
        switch (Contract.Hotspot.Column._id) {
        case _id:
        case user_id:
            builder.appendPath(Long.toString(uid));
        case name:
            builder.appendPath(hotspot.getName());
        case hotspot_id:
            builder.appendQueryParameter(Contract.Hotspot.Column.hotspot_id.name(),
                    Long.toString(hotspot.getHotspotId()));
        case bssid:
            builder.appendQueryParameter(Contract.Hotspot.Column.bssid.name(), hotspot.getBssid());
        case hidden:
            builder.appendQueryParameter(Contract.Hotspot.Column.hidden.name(), Boolean.toString(hotspot.isHidden()));
        case last_updated:
            builder.appendQueryParameter(Contract.Hotspot.Column.last_updated.name(),
                    Long.toString(hotspot.getLastUpdated()));
        case cached_key:
        case shared_key:
            // Without a cached key, neither cached_key nor shared_key is appended. When present,
            // shared_key holds a signature of a fixed text made with privateKey, not a key.
            if (hotspot.getCachedKey() != null) {
                builder.appendQueryParameter(Contract.Hotspot.Column.cached_key.name(),
                        NfcUtils.encodeCachedKey(hotspot.getCachedKey()));
                builder.appendQueryParameter(Contract.Hotspot.Column.shared_key.name(),
                        RSAUtils.signUtf8(privateKey, NFCBUMP));
            }
            break;
        default:
            break;
        }
        // A missing version is only logged, and the URI is still returned without it.
        try {
            builder.appendQueryParameter(MivaTroApplication.Extra.version.name(),
                    ((MivaTroApplication) context.getApplicationContext()).getVersion());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get app version", e);
        }
        return builder.build();
    }

    public static Uri parseUri(Intent intent) {
        Uri uri = null;
        String action = intent.getAction();
        // Only NDEF-discovered intents with at least one message yield a URI; any other intent
        // returns null, and only the first message is read.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null && 0 != rawMessages.length) {
                NdefMessage message = (NdefMessage) rawMessages[0];
                int nuris = 0; // number of uris in message
                for (NdefRecord r : message.getRecords()) {
                    if (isUriRecord(r)) {
                        nuris++;
                    }
                }
                // With exactly one URI record, the platform's decoded intent data is used; with
                // zero or several, the records are parsed directly, which handles the
                // neutered-plus-full layout.
                if (1 == nuris) {
                    uri = intent.getData(); // single uri in message, use interpreted intent.data
                } else {
                    uri = parseUriNdefMessage(message);
                }
            }
        }
        return uri;
    }

    private static boolean isUriRecord(NdefRecord record) {
        // A URI record is a well-known TNF with the URI type; the application record fails this
        // test.
        return NdefRecord.TNF_WELL_KNOWN == record.getTnf() && Arrays.equals(NdefRecord.RTD_URI, record.getType());
    }
}
