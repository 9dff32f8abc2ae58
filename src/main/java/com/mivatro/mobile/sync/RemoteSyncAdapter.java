/*
 * Runs one sync pass against the remote REST service for an account and reports it through ordered
 * status broadcasts guarded by a permission. A pass without the sync flag only hands work to the
 * Wi-Fi sync service. A full pass fingerprints the Wi-Fi MAC, loads or registers a push ID, gets
 * an OAuth token and reads the RSA key pair. It then syncs users, hotspots, shares and checkins,
 * in that order, inside one local provider transaction. The user sync can set publicKeyChanged and
 * replace currentUser, and those fields gate the key check and hotspot sync that follow; hotspot
 * and share syncs set refreshWifi to ask for a second Wi-Fi resync. Failures become SyncResult
 * counters, notifications and an error broadcast.
 */
package com.mivatro.mobile.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.SettingsActivity;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.client.DefaultServiceFactory;
import com.mivatro.mobile.client.RestApiService;
import com.mivatro.mobile.client.ServiceFactory;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.CursorUtils;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.LocalContentProvider;
import com.mivatro.mobile.provider.QueryBuilder;
import com.mivatro.mobile.provider.UserUtils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.codegist.crest.CRestException;

public class RemoteSyncAdapter extends AbstractThreadedSyncAdapter {

    private final static String TAG = RemoteSyncAdapter.class.getName();
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Preference keys for the stored push registration ID and for the version code it was stored
     * under; getRegistrationId reads both.
     */
    private static final String PROPERTY_REG_ID = "gcm_id";
    private static final String PROPERTY_APP_VERSION = "version";

    /**
     * For example, version name "1.2", version code 15 and release "4.4" give "MivaTro/1.2.15
     * (Android 4.4)".
     */
    public static final String userAgentFormat = "MivaTro/%1$s.%2$d (Android %3$s)";

    /**
     * Applied on both sides: sendStatusBroadcast requires receivers to hold it, and
     * registerSyncReceiver requires senders to hold it.
     */
    public final static String syncBroadcastPermission = "com.mivatro.mobile.permission.SYNC_BROADCAST";
    /**
     * This resolves to "com.mivatro.mobile.sync.RemoteSyncAdapter.sync_status".
     */
    public static final String syncStatus = "com.mivatro.mobile.sync." +
            RemoteSyncAdapter.class.getSimpleName() + ".sync_status";
    public final static IntentFilter syncFilter = new IntentFilter(syncStatus);
    /**
     * A null scheduler runs onReceive on the main thread of the process.
     */
    public static void registerSyncReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, syncFilter, syncBroadcastPermission, null);
    }
    /**
     * Turns a status broadcast into one of three callbacks; the defaults do nothing, so subclasses
     * override only the ones they need.
     */
    public abstract static class AbstractSyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing sync extra counts as an end-of-pass broadcast, and a missing user id reads
            // as -1, for example when the pass failed before the current user was known.
            boolean syncStart = intent.getBooleanExtra(Extra.sync.toString(), false);
            String syncError = intent.getStringExtra(Extra.error.toString());
            long userId = intent.getLongExtra(Extra.user_id.toString(), -1);

            // An end broadcast goes to onError only when it carries an error text; sync=false with
            // error "timeout" calls onError, and sync=false with no error calls onSyncComplete.
            if(!syncStart) {
                if(syncError != null) {
                    onError(intent, userId, syncError);
                }
                else {
                    onSyncComplete(intent, userId);
                }
            }
            else {
                onSyncStart(intent);
            }
        }

        protected void onSyncStart(Intent intent) {}
        protected void onSyncComplete(Intent intent, long userId) {}
        protected void onError(Intent intent, long userId, String error) {}
    }

    private final Context context;
    /**
     * Per-pass state is kept in fields because the subclassed processors created during the pass
     * read and write it.
     */
    private Account account = null;
    private KeyPair userKeys = null;
    private User currentUser = null;
    /**
     * Set when the user sync sees a local user update or a changed public key for the current
     * user; it is not cleared at the start of a pass, only after a pass that is not upload-only
     * finishes its steps.
     */
    private boolean publicKeyChanged = false;
    /**
     * Set when the hotspot or share sync reports a remote change, asking for a second Wi-Fi resync
     * after the transaction closes.
     */
    private boolean refreshWifi = false;
    /**
     * True when no stored push ID was usable, which forces a new registration and a hotspot sync.
     */
    private boolean gcmEmpty = false;

    private File privateKeyFile = null;
    private String authToken = null;

    public RemoteSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient providerClient, android.content.SyncResult syncResult) {

        this.account = account;
        // The adapter is shared by every pass, so the Wi-Fi refresh of an earlier pass is cleared.
        this.refreshWifi = false;
        // The upload flag restricts processors to sending local changes, and syncId is echoed in
        // every status broadcast of this pass.
        boolean uploadOnly = extras.getBoolean(Extra.upload.name());
        boolean syncTrigger = extras.getBoolean(Extra.sync.toString());
        long syncId = extras.getLong(Extra.sync_id.toString());

        // Released in the outer finally, which also covers the early return of the Wi-Fi-only
        // case.
        ContentProviderClient resolver = context.getContentResolver().acquireContentProviderClient(Contract.authorityLocal);
        try {
            // Without the sync flag, the only work is starting the Wi-Fi sync service with its
            // start flag set; no status broadcast is sent.
            if(!syncTrigger) {
                resyncWifi(account.name, true, uploadOnly);
                return;
            }
            // The start broadcast goes out before any network or key work, so receivers see it
            // even when the pass fails at once.
            sendStatusBroadcast(true, syncId, null);
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo =  wifi.getConnectionInfo();
            String mac = wifiInfo.getMacAddress();
            // A missing MAC ends the pass through the IOException handler, which sends an error
            // broadcast.
            if(mac == null){
                throw new IOException("MAC address unavailable");
            }

            mac = HotspotUtils.fingerprintMacAddress(mac);

            Device device = new Device();
            device.setAddress(mac);
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // Gets the stored ID, or "" when none is stored or it was stored under another version
            // code.
            device.setPushId(getRegistrationId(context));
            gcmEmpty = device.getPushId().isEmpty();
            final boolean blockNotification = extras.getBoolean(Extra.block_notification.toString(), false);
            // With block_notification set, getToken is used and no user notification is posted;
            // otherwise getTokenWithNotification may post one tied to the sync authority.
            this.authToken = blockNotification
                    ? GoogleAuthUtil.getToken(context, account.name,
                            "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email")
                    : GoogleAuthUtil.getTokenWithNotification(context, account.name,
                            "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email",
                            new Bundle(), Contract.authority, new Bundle());

            ServiceFactory factory = new DefaultServiceFactory() {

                @Override
                protected String getUserAgent() {
                    return String.format(userAgentFormat, getAppVersionName(), getAppVersion(), Build.VERSION.RELEASE);
                }
            };
            RestApiService internetService = factory.createService(this.authToken);

            // Registers with the push service only when no usable ID was stored.
            if(gcmEmpty) {
                device.setPushId(gcm.register(SENDER_ID));
            }

            // A new ID is persisted with the current version code; a reused ID is cleared from the
            // device, so the device does not send it.
            if(gcmEmpty) {
                storeRegistrationId(device.getPushId());
            }
            else {
                device.setPushId(null);
            }

            this.privateKeyFile = RSAUtils.getPrivateKeyFile(context);
            // userKeys may be null here; that case is checked only after the user sync, so user
            // data can still be saved.
            this.userKeys = RSAUtils.readKeyPair(this.privateKeyFile);
            LocalContentProvider provider = (LocalContentProvider) resolver.getLocalContentProvider();
            // Every local write of the steps below goes through this transaction; it is saved on
            // success and closed in the finally.
            LocalContentProvider.Transaction transaction = provider.createTransaction();
            try {
                this.currentUser = readCurrentUser(this.context, resolver);
                // Users are synced when there is no local user or user id, whatever resource the
                // extras name.
                if( this.currentUser == null || this.currentUser.getUserId() == null || shouldSync(extras, Contract.User.tableName)) {
                    Log.i(TAG, "Syncing Users");
                    syncUsers(uploadOnly, resolver, device, internetService);
                }
                // With no key pair, or a changed key that differs from the current user's
                // published key, the user sync is saved first and the pass then ends through the
                // certificate notification path.
                if(this.userKeys == null || (this.publicKeyChanged && !RSAUtils.toString(this.userKeys.getPublic()).equals(this.currentUser.getPublicKey()))) {
                    transaction.save();
                    throw new InvalidKeyException("Private key error");
                }
                // A changed key or a newly registered push ID forces the hotspot sync even when
                // the extras name another resource.
                if(this.publicKeyChanged || this.gcmEmpty || shouldSync(extras, Contract.Hotspot.tableName)) {
                    Log.i(TAG, "Syncing Hotspots");
                    syncHotspots(uploadOnly, resolver, wifi, device, internetService);
                }
                if(shouldSync(extras, Contract.Share.tableName)) {
                    Log.i(TAG, "Syncing Shares");
                    syncShares(uploadOnly, resolver, device, internetService);
                }
                if(shouldSync(extras, Contract.Checkin.tableName)) {
                    Log.i(TAG, "Syncing Checkins");
                    syncCheckins(uploadOnly, resolver, device, internetService);
                }
                // Reached only when every step succeeded; an exception from any step skips the
                // save.
                transaction.save();
                // A changed key forces the hotspot sync until a pass that is not upload-only, and
                // so pulls the hotspots, has run it.
                if(!uploadOnly) {
                    this.publicKeyChanged = false;
                }
            } finally {
                try {
                    transaction.close();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Failed to close transaction");
                    throw ex;
                }
            }
            // This second resync passes a false start flag and runs after the transaction has
            // closed.
            if(this.refreshWifi) {
                resyncWifi(account.name, false, uploadOnly);
            }
            sendStatusBroadcast(false, syncId, null);
        } catch (IOException | RemoteException | OperationApplicationException
                | NoSuchAlgorithmException | NoSuchProviderException e) {
            Log.e(TAG, e.getClass().getName(), e);
            // Counted as a parse error, which the sync framework treats as a hard error rather
            // than retrying.
            syncResult.stats.numParseExceptions++;
            MivaTroApplication.sendUnexpectedException(this.context, "RemoteSyncAdapter", e);
            sendStatusBroadcast(false, syncId, e);
        } catch (GoogleAuthException e) {
            Log.e(TAG, e.getClass().getName(), e);
            // Counted as an auth error, also a hard error for the sync framework.
            syncResult.stats.numAuthExceptions++;
            MivaTroApplication.sendUnexpectedException(this.context, "RemoteSyncAdapter", e);
            sendStatusBroadcast(false, syncId, e);
        } catch (CRestException e) {
            Log.e(TAG, "CRestException", e);
            // The message is matched in lower case; a precondition failure means the client
            // version is refused, so an upgrade notification is shown and no retry delay is set.
            if(e.getMessage().toLowerCase().matches(".*precondition failed.*")) {
                syncResult.stats.numAuthExceptions++;
                showUpgradeNotification();
            }
            else {
                // For example "401 Unauthorized" lowers to "401 unauthorized" and matches, so the
                // token is invalidated and the next pass fetches a new one.
                if(e.getMessage().toLowerCase().matches(".*unauthorized.*")) {
                    syncResult.stats.numAuthExceptions++;
                    GoogleAuthUtil.invalidateToken(this.context, this.authToken);
                }
                // delayUntil is in seconds, so this branch asks for a retry after 60 seconds and
                // counts the failure as a soft I/O error.
                syncResult.delayUntil = 60L;
                syncResult.stats.numIoExceptions++;
            }
            MivaTroApplication.sendUnexpectedException(this.context, "RemoteSyncAdapter", e);
            sendStatusBroadcast(false, syncId, e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKeyException", e);
            showCertificateNotification();
            MivaTroApplication.sendUnexpectedException(this.context, "RemoteSyncAdapter", e);
            sendStatusBroadcast(false, syncId, null);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "InvalidKeyException", e);
            showCertificateNotification();
            MivaTroApplication.sendUnexpectedException(this.context, "RemoteSyncAdapter", e);
            sendStatusBroadcast(false, syncId, null);
        } finally {
            resolver.release();
        }
    }

    /**
     * Only the exception message is sent; an exception with a null message gives a broadcast that
     * receivers read as a normal completion.
     */
    private void sendStatusBroadcast(boolean syncing, long syncId, Exception e) {
        getContext().sendOrderedBroadcast(createSyncStatusIntent(syncing, syncId, e == null ? null : e.getMessage()), syncBroadcastPermission);
    }

    /**
     * The account name is always added, and the user id only once currentUser is known, so
     * receivers get -1 otherwise.
     */
    private Intent createSyncStatusIntent(boolean syncing, long syncId, String error) {
        Intent intent = new Intent(syncStatus);
        intent.putExtra(Extra.sync.toString(), syncing);
        intent.putExtra(Extra.sync_id.toString(), syncId);
        intent.putExtra(Extra.error.toString(), error);
        intent.putExtra(Extra.current_user.toString(), this.account.name);
        if(this.currentUser != null) {
            intent.putExtra(Extra.user_id.toString(), this.currentUser.getUserId());
        }
        return intent;
    }

    private void showCertificateNotification() {
        MivaTroApplication app = (MivaTroApplication) this.context.getApplicationContext();
        // The notification opens the certificate settings screen.
        Intent intent = new Intent(this.context, SettingsActivity.SettingsActivityCertificate.class);
        app.showNotification(MivaTroApplication.NotificationType.certificate_error, intent);
    }

    private void showUpgradeNotification() {
        MivaTroApplication app = (MivaTroApplication) this.context.getApplicationContext();
        // The notification opens the app's store listing.
        app.showNotification(MivaTroApplication.NotificationType.version_error, app.getPlayStoreIntent());
    }

    private void syncCheckins(boolean uploadOnly,
                             ContentProviderClient resolver, Device device,
                             RestApiService internetService) throws RemoteException,
            OperationApplicationException, SyncException {
        // Checkins are synced with the user's key pair and the same device description.
        SecureCheckinSyncProcessor processor = new SecureCheckinSyncProcessor(resolver, internetService, this.userKeys);
        processor.run(device, uploadOnly);
    }

    private void syncShares(boolean uploadOnly,
                            ContentProviderClient resolver, Device device,
                            RestApiService internetService) throws RemoteException,
            OperationApplicationException, SyncException {
        // Adds a notification step after each remote share update.
        SecureShareSyncProcessor processor = new SecureShareSyncProcessor(resolver, internetService, this.userKeys) {

            @Override
            protected ContentValues applyRemoteUpdate(Share item,
                                                      ArrayList<ContentProviderOperation> batch)
                    throws RemoteException, SyncException {
                ContentValues values = super.applyRemoteUpdate(item, batch);
                // A share with a nonzero user id whose shared key equals keyError triggers a Wi-Fi
                // error notification naming its hotspot, read from the local provider.
                if(0 != item.getUserId() && WifiErrorIntentService.keyError.equals(item.getSharedKey())) {
                    Hotspot hotspot = HotspotUtils.find(this.client, item.getHotspotId(),
                            new Contract.Hotspot.Column[]{Contract.Hotspot.Column._id, Contract.Hotspot.Column.name});
                    WifiErrorIntentService.showNotification(RemoteSyncAdapter.this.context, hotspot.getId(), hotspot.getName());
                }
                return values;
            }
        };
        // A remote change in shares requests the Wi-Fi resync.
        if(processor.run(device, uploadOnly).remoteChanged) {
           this.refreshWifi = true;
        }
    }

    private void syncHotspots(boolean uploadOnly, ContentProviderClient resolver,
                              WifiManager wifi, Device device,
                              RestApiService internetService) throws RemoteException,
            OperationApplicationException, SyncException {
        // Makes sure each hotspot owner has a local user row.
        SecureHotspotSyncProcessor processor = new SecureHotspotSyncProcessor(resolver, internetService, this.userKeys) {

            // Holds the owner ids already checked in this run, so three hotspots owned by user 7
            // cause one query for user 7.
            private Set<Long> userHistory = new HashSet<Long>();
            @Override
            protected ContentValues applyRemoteUpdate(Hotspot item,
                                                      ArrayList<ContentProviderOperation> batch)
                    throws SyncException, RemoteException {
                try {
                    return super.applyRemoteUpdate(item, batch);
                } finally {
                    // Runs in a finally, so the owner check also happens when the base update
                    // throws.
                    if(0 != item.getUserId() && !userHistory.contains(item.getUserId())) {
                        Uri itemUri = Contract.User.itemUri(item.getUserId());
                        Cursor cursor = new QueryBuilder(itemUri, Contract.User.Column.user_id).order(Contract.User.Column._id.name() + " DESC LIMIT 1").exec(this.client);
                        try {
                            // When no row exists, a user row marked read is added to the same
                            // batch as the hotspot update.
                            if(cursor.getCount() == 0) {
                                batch.add(ContentProviderOperation.newInsert(itemUri).withValue(Contract.User.Column.sync_state.name(), Contract.SyncState.read.name()).build());
                            }
                            userHistory.add(item.getUserId());
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
        };
        // A remote change requests the Wi-Fi resync, and when Wi-Fi is not connected it also
        // starts a scan; a scan that fails to start is only logged.
        if(processor.run(device, uploadOnly).remoteChanged) {
            this.refreshWifi = true;
            ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );
            NetworkInfo activeNetwork = conectivityManager .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final boolean isConnected = activeNetwork.isConnected();
            if(!isConnected) {
                if(!wifi.startScan()) {
                    Log.w(TAG, "Wifi scan did not start");
                }
            }
        }
    }

    private void syncUsers(boolean uploadOnly, ContentProviderClient resolver,
                           Device myDevice, RestApiService internetService)
            throws RemoteException, OperationApplicationException, SyncException {
        // Overrides that track the current user and key changes while users sync.
        UserSyncProcessor processor = new UserSyncProcessor(resolver, internetService) {

            @Override
            protected SyncChangeSet<User, Long> buildLocalChangeSet() throws RemoteException {
                SyncChangeSet<User, Long> changes = super.buildLocalChangeSet();
                // Any local user update counts as a key change, which later forces the hotspot
                // sync.
                if(!changes.updated.isEmpty()) {
                    RemoteSyncAdapter.this.publicKeyChanged = true;
                }
                return changes;
            }

            @Override
            protected ContentValues applyRemoteCreate(User item,
                                                      ArrayList<ContentProviderOperation> batch)
                    throws SyncException {
                // The first remote-created user becomes the current user when none exists, and its
                // id is committed to preferences under the current_user key.
                if(RemoteSyncAdapter.this.currentUser == null) {
                    RemoteSyncAdapter.this.currentUser = item;
                    SharedPreferences prefs = RemoteSyncAdapter.this.getPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(Extra.current_user.toString(), RemoteSyncAdapter.this.currentUser.getUserId());
                    editor.commit();
                }
                ContentValues values = super.applyRemoteCreate(item, batch);
                return values;
            }

            @Override
            protected ContentValues applyRemoteUpdate(User item,
                                                      ArrayList<ContentProviderOperation> batch)
                    throws RemoteException {
                // A remote update to the current user whose public key differs, with null matching
                // null, marks the key changed; the new record replaces currentUser so the later
                // key check compares against it.
                if(RemoteSyncAdapter.this.currentUser != null && RemoteSyncAdapter.this.currentUser.getUserId().equals(item.getUserId())) {
                    if(!CursorUtils.nullEquals(RemoteSyncAdapter.this.currentUser.getPublicKey(), item.getPublicKey())) {
                        RemoteSyncAdapter.this.publicKeyChanged = true;
                    }
                    RemoteSyncAdapter.this.currentUser = item;
                }
                return super.applyRemoteUpdate(item, batch);
            }
        };
        // Upload-only is honored only when a current user exists; without one, users are always
        // downloaded too.
        processor.run(myDevice, uploadOnly && this.currentUser != null);
    }

    private static User readCurrentUser(Context context,
                                        ContentProviderClient resolver) throws RemoteException {
        // An id of -1 means no local user is known, so null is returned without a query.
        long userId = ((MivaTroApplication)context.getApplicationContext()).getLocalUserId();
        if(-1 == userId) {
            return null;
        }
        Cursor cursor = new QueryBuilder(Contract.User.itemUri(userId)).exec(resolver);
        try {
            // Also returns null when the id is known but its row is missing.
            if(!cursor.moveToFirst()) {
                return null;
            }
            User user = UserUtils.fromCursor(cursor);
            return user;
        } finally {
            cursor.close();
        }
    }

    private void resyncWifi(String account, boolean syncStart, boolean uploadOnly) throws RemoteException,
            OperationApplicationException, SyncException {
        // Carries the start flag, upload flag, adapter class name and account name to the Wi-Fi
        // sync service.
        Intent startIntent = new Intent(this.context, WifiSyncIntentService.class);
        startIntent.putExtra(Extra.sync.toString(), syncStart);
        startIntent.putExtra(Extra.upload.toString(), uploadOnly);
        startIntent.putExtra(Extra.component_class.toString(), RemoteSyncAdapter.class.getName());
        startIntent.putExtra(Extra.current_user.toString(), account);
        this.context.startService(startIntent);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getPreferences();
        // The version code is stored with the ID so getRegistrationId can reject the ID after a
        // version change.
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // An ID stored under another app version is not reused.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // For example an ID stored under version code 15 is dropped once the app reports 16, and
        // registration runs again.
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code.
     */
    private int getAppVersion() {
        try {
            // A missing package becomes an unchecked exception, which is not among those
            // onPerformSync catches.
            return ((MivaTroApplication)this.context.getApplicationContext()).getVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private String getAppVersionName() {
        try {
            return ((MivaTroApplication)this.context.getApplicationContext()).getVersion();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getPreferences() {
        return ((MivaTroApplication)this.context.getApplicationContext()).getPreferences();
    }

    /**
     * Null extras, a missing resource or the Follow table select every step; otherwise only the
     * table whose name matches the resource, ignoring case.
     */
    private boolean shouldSync(Bundle extras, String tableName) {
        if(null != extras) {
            String resource = extras.getString(Extra.resource.toString());
            // For example a resource equal to the Share table name makes only the share step pass
            // this check, though the user and hotspot steps can still run because of their own
            // forcing conditions.
            if(null == resource || Contract.Follow.tableName.equals(resource)) {
                return true;
            }
            return tableName.equalsIgnoreCase(resource);
        }
        return true;
    }
}
