/*
 * Presenter behind the certificate settings screens: it loads, generates, imports and exports the
 * device's RSA private key and offers that key to another device over NFC beam. Each key operation
 * runs in a background task whose run step does the file and crypto work and whose onSuccess step
 * updates the View; both import paths chain a confirmation dialog and then a second task. Writes
 * to the private key file happen inside BackupAgent.fileLock, and after a new key is stored
 * updateSelfPubilcKey publishes the public key and clears own hotspots' shared keys in one
 * provider batch. The fingerprint field is filled by loadFingerprint and read by copyFingerprint.
 */
package com.mivatro.mobile;

import android.app.backup.BackupManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.background.DialogExceptionTask;
import com.mivatro.mobile.background.ExceptionTask;
import com.mivatro.mobile.background.ToastExceptionTask;
import com.mivatro.mobile.mvp.AbstractActivityPresenter;
import com.mivatro.mobile.mvp.AbstractPresenter;
import com.mivatro.mobile.nfc.NfcUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.sync.BackupAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

public class SettingsPresenter extends AbstractActivityPresenter<SettingsPresenter.View> {

    protected SettingsPresenter(View view) {
        super(view);
    }

    private static final String TAG = SettingsPresenter.class.getName();

    /**
     * Screen operations the presenter drives; confirmImport shows a candidate key's fingerprint
     * and reports the user's answer through the callback.
     */
    public interface View extends AbstractActivityPresenter.View {

        void confirmImport(String fingerprint, AbstractPresenter.ConfirmationCallback callback);

        void setCertificateSummary(String summary);

        boolean isTablet();

        /**
         * Turned off when generatePrivateKey starts and back on in that task's onPostExecute.
         */
        void enableGenerateKey(boolean b);

        void enableFingerprintCopy(boolean b);

    }

    /**
     * Default NFC adapter, assigned in onResumeDeviceCertificate; it is null on a device without
     * NFC or before that call, and enableNfc then registers no push message.
     */
    private NfcAdapter nfc;
    /**
     * Last fingerprint shown by loadFingerprint; it stays null until a load has succeeded, and
     * copyFingerprint copies whatever it holds.
     */
    private String fingerprint;

    @Override
    public void onResume() {
        // Both checks are run for their side effects only; their results are ignored here.
        MivaTroApplication.checkPlayServices(view.getActivity());
        getMivaTroApplication().checkAccountSetup(view.getActivity());
    }

    /**
     * Certificate screen resume: once the setup checks pass, it starts offering the local key over
     * NFC and, if an NDEF discovery launched the activity, decodes the beamed key and asks the
     * user to confirm the import.
     */
    public void onResumeDeviceCertificate() {
        // A true result from either check ends the method, so neither the NFC push nor any import
        // happens.
        if (MivaTroApplication.checkPlayServices(view.getActivity())
                || getMivaTroApplication().checkAccountSetup(view.getActivity())) {
            return;
        }

        nfc = NfcAdapter.getDefaultAdapter(view.getContext());
        enableNfc();

        final Intent intent = view.getIntent();
        // Only an intent whose action is NDEF_DISCOVERED carries a beamed key; any other launch
        // only enables pushing.
        final boolean ndef = NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction());

        if (ndef) {
            MivaTroApplication.trackNfcBeam(getActivity(), MivaTroApplication.Track.certificate_import);
        }

        if (ndef) {
            final Uri uri = intent.getData();
            final long userId = getMivaTroApplication().getLocalUserId();

            final String thisUser = Long.toString(userId);
            // The sending device puts its user id and base64-encoded account name into these query
            // parameters in enableNfc, and the same encoding is rebuilt here so the two can be
            // compared.
            final String otherUser = uri.getQueryParameter("id");

            final String thisUserEmail = RSAUtils
                    .base64Encode(RSAUtils.utf8(getMivaTroApplication()
                            .getAccountPreferenceName())).trim();
            final String otherUserEmail = uri.getQueryParameter("email");

            // Only accept a key beamed from the same account (matching user id or e-mail)
            if ((-1 == userId || !otherUser.equals(thisUser))
                    && !thisUserEmail.equals(otherUserEmail)) {
                // Reached when the ids differ (a local id of -1 never counts as a match) and the
                // encoded e-mails also differ; e.g. ids 7 and 9 with different e-mails are
                // rejected, while ids 7 and 9 with equal e-mails are accepted.
                view.showMessage(R.string.certificate_user_mismatch, true);
                return;
            }

            // Payload of the beamed text/plain record, which the sender fills with the
            // RSAUtils.toString form of its private key.
            final byte[] data = getNdefData(intent);

            new ToastExceptionTask<Object, Integer, String>(getActivity(), "readNdef") {

                private KeyPair pair;

                @Override
                protected String run(Object... params) throws Exception {
                    // Parsed in the background; the public half is derived from the CRT private
                    // key so its fingerprint can be shown before anything is written.
                    final RSAPrivateCrtKey key = (RSAPrivateCrtKey) RSAUtils
                            .privateKeyFromString(new String(data));
                    pair = RSAUtils.toPair(key);
                    return fingerprint(pair.getPublic());
                }

                @Override
                protected void onSuccess(final String fingerprint) {
                    // Nothing is stored until the user confirms; the raw beamed bytes, not the
                    // parsed pair, are then written to the key file by doImport.
                    view.confirmImport(fingerprint, new AbstractPresenter.DefaultConfirmationCallback() {
                        @Override
                        public void onOk() {
                            new ToastExceptionTask<Object, Integer, String>(SettingsPresenter.this.getActivity(), "import") {
                                @Override
                                protected String run(Object... params) throws Exception {
                                    // Same lock that importPrivateKey and generatePrivateKey hold
                                    // while writing the key file.
                                    synchronized (BackupAgent.fileLock) {
                                        doImport(new ByteArrayInputStream(data));
                                    }
                                    return null;
                                }
                            }.execute();
                        }
                    });

                }
            }.execute();

        }
    }

    /**
     * Base64 fingerprint with every '=' padding character removed; e.g. a value ending in "=="
     * loses both characters.
     */
    public static String fingerprint(PublicKey publicKey) throws NoSuchAlgorithmException {
 
        return RSAUtils.fingerprint64(publicKey).replaceAll("=", "");
    }

    private void enableNfc() {
        new ExceptionTask<Object, Integer, String>() {

            @Override
            protected String run(Object... params) throws Exception {
                final KeyPair keys = RSAUtils.readKeyPair(RSAUtils.getPrivateKeyFile(getContext()));

                if (null != keys) {

                    return RSAUtils.toString(keys.getPrivate());

                } else {
                    throw new FileNotFoundException(getContext()
                            .getString(R.string.certificate_missing));
                }
            }

            @Override
            protected void onSuccess(String result) {
                // Skipped when there is no adapter; any failure while building or registering the
                // message is only logged.
                if (null != nfc && null != result) {
                    try {
                        final String originAuthority = RSAUtils.base64Encode(
                                RSAUtils.utf8(getMivaTroApplication().getAccountPreferenceName()))
                                .trim();
                        final String userId = Long.toString(getMivaTroApplication()
                                .getLocalUserId());
                        final Uri uri = Uri.EMPTY.buildUpon().scheme("mivatro")
                                .authority("certificate").appendQueryParameter("email", originAuthority)
                                .appendQueryParameter("id", userId).build();
                        nfc.enableForegroundNdefPush(
                                view.getActivity(),
                                NfcUtils.createNdefMessage(getContext(), uri, "text/plain",
                                        RSAUtils.utf8(result)));
                        view.showMessage(R.string.ready_to_bump, true);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to init nfc record", e);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns the payload of the second record of the first NDEF message, but only when that
     * record is a MIME-type record of type text/plain; otherwise it returns null.
     */
    private byte[] getNdefData(final Intent intent) {
        byte[] result = null;

        final Parcelable[] messages = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (null != messages && 0 != messages.length) {
            final NdefMessage message = (NdefMessage) messages[0];
            final NdefRecord record = message.getRecords()[1];

            if (NdefRecord.TNF_MIME_MEDIA == record.getTnf() && new String(record.getType()).equals("text/plain")) {
                result = record.getPayload();
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        // Tells the backup service that data may have changed each time the screen pauses.
        new BackupManager(getContext()).dataChanged();
    }

    /**
     * Imports the file RSAUtils.getImportFile names: the first task validates it and computes its
     * fingerprint, the View asks for confirmation, and the second task copies it over the stored
     * key and then refreshes the NFC push and the shown fingerprint.
     */
    public void importPrivateKey() {

        MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.certificate_import);

        final File importFile = RSAUtils.getImportFile(getContext());

        new ToastExceptionTask<Object, Integer, String>(getActivity(), "importPrivateKey.checkFingerPrint") {

            @Override
            protected String run(Object... params) throws Exception {
                return checkFingerprint(importFile);
            }

            @Override
            protected void onSuccess(String result) {

                view.confirmImport(result, new AbstractPresenter.DefaultConfirmationCallback() {
                    @Override
                    public void onOk() {
                        new ToastExceptionTask<Object, Integer, Void>(SettingsPresenter.this.getActivity(),
                                "importPrivateKey.doImport") {
                            protected Void run(Object... params) throws Exception {
                                synchronized (BackupAgent.fileLock) {
                                    doImport(importFile);
                                }
                                // Requested after the lock is released, once the new key is on
                                // disk.
                                new BackupManager(getContext()).dataChanged();
                                return null;
                            }

                            @Override
                            protected void onSuccess(Void result) {

                                enableNfc();
                                loadFingerprint();

                                view.showMessage(R.string.certificate_imported, true);
                            }
                        }.execute();
                    }
                });
            }

        }.execute();

    }

    private MivaTroApplication getMivaTroApplication() {
        return ((MivaTroApplication) getContext().getApplicationContext());
    }

    /**
     * Copies the stored key pair to private.pem in external storage and opens an ACTION_SEND
     * e-mail with that file attached.
     */
    public void exportPrivateKey() {
        MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.certificate_export);

        new ToastExceptionTask<Object, Integer, Uri>(getActivity(), "exportPrivateKey") {

            @Override
            protected Uri run(Object... params) throws Exception {

                final File keyFile = RSAUtils.getPrivateKeyFile(getContext());

                // Checked up front so a missing key yields the certificate_missing message rather
                // than a read error.
                if (!keyFile.exists()) {
                    throw new FileNotFoundException(getString(R.string.certificate_missing));
                }

                final KeyPair keys = RSAUtils.readKeyPair(keyFile);

                final File compatibleFile = new File(Environment.getExternalStorageDirectory(),
                        "private.pem");

                RSAUtils.writeKeyPair(keys, compatibleFile);

                return Uri.fromFile(compatibleFile);
            }

            @Override
            protected void onSuccess(Uri result) {

                final Intent composeMail = new Intent(Intent.ACTION_SEND);
                // Addressed to the account's own name, with the exported file attached through
                // EXTRA_STREAM.
                composeMail.putExtra(Intent.EXTRA_EMAIL,
                        new String[] { getMivaTroApplication().getAccountPreference().name });
                composeMail.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.certificate_export_subject));
                composeMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.certificate_confidential));
                composeMail.putExtra(Intent.EXTRA_STREAM, result);
                composeMail.setType("message/rfc822");

                startActivity(composeMail);

            }

        }.execute();

    }

    /**
     * Validation run before the confirmation dialog: it throws when the file is absent, when
     * readKeyPair returns null, or when it holds the same private key as the stored one; otherwise
     * it returns the new public key's fingerprint.
     */
    private String checkFingerprint(File importFile) throws Exception {
        if (!importFile.exists()) {
            throw new FileNotFoundException(getContext().getString(R.string.certificate_not_found));
        }

        final KeyPair keys = RSAUtils.readKeyPair(importFile);

        if (null == keys) {
            throw new Exception(getContext().getString(R.string.certificate_invalid));
        }

        final File keyFile = RSAUtils.getPrivateKeyFile(getContext());
        final KeyPair oldKeys = RSAUtils.readKeyPair(keyFile);
        if (null != oldKeys) {
            if (oldKeys.getPrivate().equals(keys.getPrivate())) {
                throw new IllegalArgumentException(getContext().getString(
                        R.string.same_certificate_error));
            }
        }

        return fingerprint(keys.getPublic());
    }

    /**
     * Copies the stream byte for byte into the private key file, closing both streams even on
     * failure, then re-reads the file so the public key sent to the provider is the one now on
     * disk.
     */
    private void doImport(final InputStream importStream) throws IOException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, RemoteException,
            OperationApplicationException {
        final File keyFile = RSAUtils.getPrivateKeyFile(getContext());
        try {
            FileOutputStream stream = new FileOutputStream(keyFile);
            try {
                RSAUtils.copy(importStream, stream);
            } finally {
                stream.close();
            }
        } finally {
            importStream.close();
        }

        final KeyPair keys = RSAUtils.readKeyPair(keyFile);

        updateSelfPubilcKey(keys);
    }

    /**
     * The stream opened here is closed by the stream overload.
     */
    private void doImport(final File importFile) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchProviderException, IOException, RemoteException,
            OperationApplicationException {
        final FileInputStream importStream = new FileInputStream(importFile);
        doImport(importStream);
    }

    /**
     * In one batch, stores the new public key on the local user's row and nulls shared_key on
     * hotspot rows whose user_id is 0; the batch is skipped when the local id is -1. The
     * certificate error notification is cleared and a sync forced in every case.
     */
    private void updateSelfPubilcKey(KeyPair keys) throws InvalidKeySpecException,
            NoSuchAlgorithmException, NoSuchProviderException, RemoteException,
            OperationApplicationException {
        final long userId = ((MivaTroApplication) getContext().getApplicationContext())
                .getLocalUserId();
        if (-1 != userId) {
            ContentProviderClient client = getContext().getContentResolver()
                    .acquireContentProviderClient(Contract.authority);

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            ops.add(ContentProviderOperation.newUpdate(Contract.User.itemUri(userId))
                    .withValue(Contract.User.Column.public_key.name(), RSAUtils.toString(keys.getPublic()))
                    .build());

            // Shared keys of the own hotspots were encrypted with the old key
            ops.add(ContentProviderOperation
                    .newUpdate(Contract.Hotspot.contentUri)
                    .withSelection(Contract.Hotspot.Column.user_id.toWhereString(), new String[] { Long.toString(0) })
                    .withValue(Contract.Hotspot.Column.shared_key.name(), null).build());

            try {
                // release in finally returns the client even when the batch throws.
                client.applyBatch(ops);
            } finally {
                client.release();
            }
        }
        getMivaTroApplication().clearNotification(MivaTroApplication.NotificationType.certificate_error);
        getMivaTroApplication().forceSync(SettingsPresenter.class);
    }

    /**
     * Creates a new key pair, writes it under the file lock, flags backup, publishes the public
     * key through updateSelfPubilcKey and returns its fingerprint; the generate control stays
     * disabled until the task ends.
     */
    public void generatePrivateKey() {

        MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.certificate_create);

        view.enableGenerateKey(false);

        new ToastExceptionTask<Object, Integer, String>(getActivity(), "generatePrivateKey") {

            @Override
            protected String run(Object... params) throws Exception {

                final KeyPair keys = RSAUtils.generateKeyPair();

                synchronized (BackupAgent.fileLock) {
                    RSAUtils.writeKeyPair(keys, RSAUtils.getPrivateKeyFile(getContext()));
                }

                new BackupManager(getContext()).dataChanged();

                updateSelfPubilcKey(keys);

                return fingerprint(keys.getPublic());
            }

            @Override
            protected void onPreExecute() {
                // Shown on the UI thread before run starts generating.
                view.showMessage(R.string.please_wait, true);
            }

            @Override
            protected void onPostExecute(String result) {
                // Re-enables the button and reloads the NFC push from the newly written key before
                // the base class handles the result.
                view.enableGenerateKey(true);
                enableNfc();
                super.onPostExecute(result);
            }

            @Override
            protected void onSuccess(String result) {

                loadFingerprint();
                view.showMessage(
                        getString(R.string.certificate_generated, result.trim()), true);
            }

        }.execute();

    }

    /**
     * Shows a loading text, then reads the stored key and shows its trimmed fingerprint, enabling
     * the copy action; a missing key is handled in onException.
     */
    public void loadFingerprint() {
        view.setCertificateSummary(getContext().getString(R.string.loading));
        new DialogExceptionTask<Object, Integer, String>(getActivity(), "loadFingerprint") {

            @Override
            protected String run(Object... params) throws Exception {

                final KeyPair keys = RSAUtils.readKeyPair(RSAUtils.getPrivateKeyFile(getContext()));

                if (null != keys) {
                    return fingerprint(keys.getPublic()).trim();
                } else {
                    throw new FileNotFoundException(getString(R.string.certificate_missing));
                }

            }

            @Override
            protected void onSuccess(String result) {
                view.setCertificateSummary(result);
                fingerprint = result;
                view.enableFingerprintCopy(true);                
            }


            @Override
            protected void onException(Exception e) {
                // Without an activity, only the base class handling runs.
                if (null != getActivity()) {
                    view.setCertificateSummary(e.getMessage());
                    final Intent intent = view.getIntent();

                    if (e instanceof FileNotFoundException) {
                        // With no key, outside the certificate activity and not on a tablet, that
                        // activity is opened instead of reporting the error; inside it, an NDEF
                        // launch also suppresses the error, because onResumeDeviceCertificate
                        // handles the beamed key.
                        if (!(getActivity() instanceof SettingsActivity.SettingsActivityCertificate)
                                && !view.isTablet()) {
                            getActivity().startActivity(
                                    new Intent(getActivity(), SettingsActivity.SettingsActivityCertificate.class));
                            return;
                        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                            return;
                        }
                    }
                }
                super.onException(e);
            }

        }.execute();
    }

    /**
     * Copies the last loaded fingerprint, which is still null if loadFingerprint has not yet
     * succeeded.
     */
    public void copyFingerprint() {
        ((MivaTroApplication) getContext().getApplicationContext()).copyToClipboard(fingerprint, getContext().getString(R.string.pref_title_certificate_fingerprint));
        view.showMessage(R.string.certificate_copied, false);
    }

}
