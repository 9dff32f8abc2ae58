/*
 * Drives the certificate settings screen under Robolectric through generating, importing,
 * exporting and receiving a private key by NFC. setUp signs Ann in as user 7, inserts her user row
 * and one hotspot whose shared key is "old". Each test writes a key pair to the app's key file,
 * starts the screen with an intent, clicks preferences, confirms dialogs and waits for toasts.
 * assertKeyInUse checks the local effects of switching keys: the key file, the user's public_key
 * column, the cleared shared key and a sync request to WifiSyncIntentService. tearDown ends the
 * activity when a test started one.
 */
package com.mivatro.mobile;

import static com.mivatro.mobile.SettingsScreensTest.ANN;
import static com.mivatro.mobile.SettingsScreensTest.click;
import static com.mivatro.mobile.SettingsScreensTest.keys;
import static com.mivatro.mobile.SettingsScreensTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.nfc.NfcUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.sync.WifiSyncIntentService;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertificateScreenTest {

    /**
     * Static and built lazily under synchronized, so the second key pair is generated once per JVM
     * and shared by every test that needs it.
     */
    private static KeyPair other;
    private ActivityController<SettingsActivity.SettingsActivityCertificate> controller;
    private File keyFile;

    private static synchronized KeyPair other() throws Exception {
        if (other == null) {
            other = RSAUtils.generateKeyPair();
        }
        return other;
    }

    /** Ann (user 7) is signed in and owns a hotspot whose key is shared under her old key. */
    @Before
    public void setUp() {
        Host.reset();
        SettingsScreensTest.account(ANN, true);
        // User 7 matches the user row inserted next and the id "7" carried by the accepted NFC
        // beam.
        Host.app().getPreferences().edit().putLong(MivaTroApplication.Extra.current_user.toString(), 7).commit();
        ContentValues user = new ContentValues();
        user.put(Contract.User.Column.user_id.name(), 7L);
        Host.app().getContentResolver().insert(Contract.User.contentUri, user);
        ContentValues hotspot = new ContentValues();
        hotspot.put(Contract.Hotspot.Column.name.name(), "Home");
        // assertKeyInUse expects this "old" shared key to become null once the key changes; this
        // is the only hotspot row.
        hotspot.put(Contract.Hotspot.Column.user_id.name(), 0L);
        hotspot.put(Contract.Hotspot.Column.shared_key.name(), "old");
        Host.app().getContentResolver().insert(Contract.Hotspot.contentUri, hotspot);
        keyFile = RSAUtils.getPrivateKeyFile(Host.app());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Only tests that called start have a controller; the first test destroys its extra
            // settings-list controller itself.
            controller.pause().stop().destroy();
        }
    }

    private SettingsActivity start(Intent intent) {
        controller = Robolectric.buildActivity(SettingsActivity.SettingsActivityCertificate.class, intent).setup();
        // Idling runs the work the screen posted while starting, so checks made right after start
        // see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The screen's tasks run in turn; the latest toast is that of the last one. */
    private static String waitForToast(final String prefix) throws Exception {
        // String.valueOf turns the missing toast into the text "null", so startsWith does not
        // throw before any toast exists.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog waitForDialog(final String message) throws Exception {
        // Matches only a dialog that is showing and carries exactly this message, so an older
        // dialog with another text is never taken.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before the caller waits or asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String fingerprint(KeyPair pair) throws Exception {
        // Uses the presenter's own formatting, so the expected text always matches what the screen
        // shows whatever its format.
        return SettingsPresenter.fingerprint(pair.getPublic());
    }

    /** The key upload's local side: own public key stored for the sync, own shared keys cleared, sync asked. */
    private void assertKeyInUse(KeyPair expected) throws Exception {
        // Only the private halves are compared, read back from the key file the screen wrote.
        assertEquals(expected.getPrivate(), RSAUtils.readKeyPair(keyFile).getPrivate());
        Cursor user = Host.app().getContentResolver().query(Contract.User.itemUri(7L), null, null, null, null);
        assertTrue(user.moveToFirst());
        // The user row stores the public key in the same RSAUtils.toString form, for the sync to
        // upload.
        assertEquals(RSAUtils.toString(expected.getPublic()), user.getString(user.getColumnIndex("public_key")));
        user.close();
        Cursor hotspot = Host.app().getContentResolver().query(Contract.Hotspot.contentUri, null, null, null, null);
        // setUp inserts exactly one hotspot, so the first row is Ann's hotspot.
        assertTrue(hotspot.moveToFirst());
        assertNull(hotspot.getString(hotspot.getColumnIndex("shared_key")));
        hotspot.close();
        boolean syncAsked = false;
        // Any started WifiSyncIntentService intent with the sync extra set to true counts,
        // whichever service start it was.
        for (Intent started : shadowOf(Host.app()).getAllStartedServices()) {
            syncAsked |= WifiSyncIntentService.class.getName().equals(started.getComponent().getClassName())
                    && started.getBooleanExtra(MivaTroApplication.Extra.sync.toString(), false);
        }
        assertTrue(syncAsked);
    }

    /** Android's NFC push, a no-op on SDK 35: keeps the message the screen offers. */
    @Implements(NfcAdapter.class)
    public static class Push extends ShadowNfcAdapter {
        /**
         * Static, so the test can read the message after the shadow instance that received it is
         * gone.
         */
        static NdefMessage offered;

        @Implementation
        protected void enableForegroundNdefPush(Activity activity, NdefMessage message) {
            offered = message;
        }
    }

    @Test
    @Config(shadows = Push.class)
    public void generateMakesNewKeyUploadsItShowsFingerprintAndOffersItByNfc() throws Exception {
        // With the NFC feature present, the screen offers the key by NFC and shows the
        // ready_to_bump toast.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        RSAUtils.writeKeyPair(keys(), keyFile);
        // The settings list, left for the certificate screen, shows the old key's fingerprint.
        ActivityController<SettingsActivity> list = Robolectric.buildActivity(SettingsActivity.class).setup();
        Preference row = list.get().getPreferenceScreen().findPreference("pref_certificate_fingerprint");
        // The summary is filled in asynchronously, so the test waits for the fingerprint of the
        // pair written above.
        waitFor(() -> fingerprint(keys()).equals(row.getSummary()));
        // Paused and stopped but not destroyed, so the same list can be restarted later to see
        // whether it picks up the new key.
        list.pause().stop();
        SettingsActivity activity = start(new Intent());
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.ready_to_bump)));
        // Clearing the toasts makes the wait below need a second ready_to_bump, shown after the
        // new key is made.
        ShadowToast.reset();

        click(activity.getPreferenceScreen(), "pref_certificate_generate");
        // Generation only starts once the warning dialog is confirmed.
        ok(waitForDialog(activity.getString(R.string.certificate_generate_warning)));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.ready_to_bump)));

        // The generated pair is unknown to the test until it is read back from the key file.
        KeyPair made = RSAUtils.readKeyPair(keyFile);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.certificate_generated, fingerprint(made))));
        assertKeyInUse(made);
        // The record at index 1 of the offered NDEF message must carry the new private key as
        // text.
        assertEquals(RSAUtils.toString(made.getPrivate()), new String(Push.offered.getRecords()[1].getPayload()));

        // Back on the list: the new key's fingerprint is shown and copied.
        list.restart().resume();
        // The row first shows the loading text; waiting for it to change keeps the next assertion
        // from racing the reload.
        waitFor(() -> !activity.getString(R.string.loading).equals(row.getSummary()));
        assertEquals(fingerprint(made), row.getSummary());
        // Clicking the fingerprint row copies the fingerprint to the clipboard.
        click(list.get().getPreferenceScreen(), "pref_certificate_fingerprint");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(fingerprint(made), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        list.pause().stop().destroy();
    }

    @Test
    public void importFromStorageAsksWithFingerprintAndImports() throws Exception {
        RSAUtils.writeKeyPair(keys(), keyFile);
        // The import reads private.pem from external storage, so the other pair is placed there.
        RSAUtils.writeKeyPair(other(), new File(Environment.getExternalStorageDirectory(), "private.pem"));
        SettingsActivity activity = start(new Intent());

        click(activity.getPreferenceScreen(), "pref_certificate_import");
        // The confirmation names the fingerprint of the key being imported, not the current one.
        ok(waitForDialog(activity.getString(R.string.confirm_import, fingerprint(other()))));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.certificate_imported)));
        assertKeyInUse(other());
    }

    @Test
    public void importRefusesMissingInvalidAndSameKey() throws Exception {
        RSAUtils.writeKeyPair(keys(), keyFile);
        File external = new File(Environment.getExternalStorageDirectory(), "private.pem");
        SettingsActivity activity = start(new Intent());
        // Formatting with an empty argument gives the prefix every error toast starts with;
        // waitForToast matches on it and the full text is then compared.
        String wrong = activity.getString(R.string.something_went_wrong, "");

        click(activity.getPreferenceScreen(), "pref_certificate_import");
        // No file exists on external storage yet, so the first attempt fails with
        // certificate_not_found.
        assertEquals(wrong + activity.getString(R.string.certificate_not_found), waitForToast(wrong));

        FileWriter garbage = new FileWriter(external);
        garbage.write("not a key");
        garbage.close();
        ShadowToast.reset();
        click(activity.getPreferenceScreen(), "pref_certificate_import");
        // For a file that does not parse, only some error toast is required, not a particular
        // message.
        waitForToast(wrong);

        RSAUtils.writeKeyPair(keys(), external);
        ShadowToast.reset();
        click(activity.getPreferenceScreen(), "pref_certificate_import");
        // A file holding the current key is refused as the same certificate.
        assertEquals(wrong + activity.getString(R.string.same_certificate_error), waitForToast(wrong));

        // After the three refusals the key file is unchanged and no confirmation dialog was ever
        // shown.
        assertEquals(keys().getPrivate(), RSAUtils.readKeyPair(keyFile).getPrivate());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void exportWritesPemAndOpensMailToAccount() throws Exception {
        RSAUtils.writeKeyPair(keys(), keyFile);
        final SettingsActivity activity = start(new Intent());

        click(activity.getPreferenceScreen(), "pref_certificate_export");
        // The export runs off the click, so the test waits until the mail activity has been
        // started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        File exported = new File(Environment.getExternalStorageDirectory(), "private.pem");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The mail is addressed to Ann's account name.
        assertArrayEquals(new String[] {ANN}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(exported), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The exported private.pem holds the current private key and is the file attached to the
        // mail.
        assertEquals(keys().getPrivate(), RSAUtils.readKeyPair(exported).getPrivate());
    }

    /** The beam another device of the user sends: its certificate URI and its private key. */
    private static Intent beam(String email, String id, KeyPair pair) throws Exception {
        // The email query parameter is the Base64 of the UTF-8 address, trimmed; the id parameter
        // is the user id as text.
        Uri uri = Uri.parse("mivatro://certificate").buildUpon()
                .appendQueryParameter("email", RSAUtils.base64Encode(RSAUtils.utf8(email)).trim())
                .appendQueryParameter("id", id).build();
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, uri);
        // One NDEF message carries the URI and a text/plain record with the private key string.
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] {NfcUtils.createNdefMessage(
                Host.app(), uri, "text/plain", RSAUtils.utf8(RSAUtils.toString(pair.getPrivate())))});
        return intent;
    }

    @Test
    public void nfcBeamOfSameUserImportsAfterConfirmation() throws Exception {
        RSAUtils.writeKeyPair(keys(), keyFile);
        // The email differs from Ann's, but id "7" matches the current user, so the beam is
        // accepted on the id alone.
        Intent intent = beam("other@example.com", "7", other());
        // The component is taken from resolving the intent, as the system would when delivering
        // the beam.
        intent.setComponent(Host.app().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        SettingsActivity activity = start(intent);

        ok(waitForDialog(activity.getString(R.string.confirm_import, fingerprint(other()))));
        waitForToast(activity.getString(R.string.success));
        assertKeyInUse(other());
    }

    @Test
    public void nfcBeamNeedsSameUserIdOrEmail() throws Exception {
        // With no current user stored, neither the id "-1" nor the other email can match.
        Host.app().getPreferences().edit().remove(MivaTroApplication.Extra.current_user.toString()).commit();
        RSAUtils.writeKeyPair(keys(), keyFile);
        String mismatch = Host.app().getString(R.string.certificate_user_mismatch);

        start(beam("other@example.com", "-1", other()));
        assertTrue(ShadowToast.showedToast(mismatch));

        Host.app().getPreferences().edit().putLong(MivaTroApplication.Extra.current_user.toString(), 7).commit();
        ShadowToast.reset();
        // With user 7 stored, id "8" and another email still mismatch; the running screen receives
        // it as a new intent.
        controller.newIntent(beam("other@example.com", "8", other()));
        assertTrue(ShadowToast.showedToast(mismatch));

        // The id still mismatches, but the email equals Ann's account, so the import confirmation
        // is shown.
        controller.newIntent(beam(ANN, "8", other()));
        waitForDialog(Host.app().getString(R.string.confirm_import, fingerprint(other())));
    }
}
