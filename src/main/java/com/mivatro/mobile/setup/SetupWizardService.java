/*
 * Runs the setup wizard's background tasks and keeps the wizard's state between pages.
 * onHandleIntent sends each started intent, by its action, to one of five tasks: key creation,
 * public-key check, forced sync, hotspot password update or hotspot loading. Each task reports its
 * start and end as local broadcasts on wizardStatus, carrying the action and a syncing flag. Bound
 * clients reach this same instance through LocalBinder to read and set page state. A finished sync
 * sets localUserId, which the public-key check needs, and that check stores the user that key
 * creation later updates.
 */
package com.mivatro.mobile.setup;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.background.NonStopIntentService;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;
import com.mivatro.mobile.provider.UserUtils;
import com.mivatro.mobile.sync.RemoteSyncAdapter;

import java.io.FileNotFoundException;
import java.security.KeyPair;
import java.util.List;

/**
 * Data source for the setup wizard.
 */
public class SetupWizardService extends NonStopIntentService {

    /**
     * Action names accepted by onHandleIntent; pass one to createServiceIntent to start that task.
     */
    public final static String createPublicKeyAction = "create_public_key";
    public final static String checkPublicKeyAction = "check_public_key";
    public final static String syncAction = "sync";
    public final static String updateHotspotPasswordAction = "update_hotspot_password";
    public final static String loadHotspotsAction = "load_hotspots";

    /**
     * Status broadcast intents.
     */

    public final static String wizardStatus = "com.mivatro.mobile.setup.SetupWizardService.wizard_status";

    /**
     * Intent filter for status broadcasts.
     */
    public final static IntentFilter statusIntentFilter = new IntentFilter(wizardStatus);


    /**
     * Local binder.
     */

    private final IBinder binder = new LocalBinder();

    /**
     * The last page that was displayed.
     */
    private int currentPage;

    /**
     * The account for the current page.
     */
    private String account;
    private boolean existingUser;
    private String signedInAccount;
    private boolean showPassword;
    private String certificateAccount;
    private Hotspot hotspot;
    /**
     * -1 means unknown, and hasPublicKey refuses to run while it holds that value; a finished sync
     * replaces it with the user id from the sync broadcast.
     */
    private long localUserId = -1;
    private User user;
    /**
     * Starts empty rather than null, so getHotspots can be read before loadHotspots has run.
     */
    private Hotspot[] hotspots = new Hotspot[0];
    private String currentAction;
    /**
     * Receiver for the sync being followed; it is non-null only from forceSync until that sync
     * ends.
     */
    private BroadcastReceiver syncStatusReceiver;
    /**
     * Id returned by the last forceSync request; 0 means no sync is being followed, and while it
     * is 0 the receiver ignores every broadcast.
     */
    private long syncId = 0;
    private boolean backupCertificate = true;

    public static Intent createServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, SetupWizardService.class);
        intent.setAction(action);
        return intent;
    }

    public SetupWizardService() {
        super("SetupWizardService");
    }

    /**
     * Builds the broadcast every task sends: the wizardStatus action, the task name under the
     * action extra and whether the task is still running under the sync extra.
     */
    private Intent createStatusIntent(String action, boolean syncing) {
        Intent intent = new Intent(wizardStatus);
        intent.putExtra(MivaTroApplication.Extra.action.toString(), action);
        intent.putExtra(MivaTroApplication.Extra.sync.toString(), syncing);
        return intent;
    }

    /**
     * Local broadcasts stay inside this app's process, so listeners must register through
     * LocalBroadcastManager with statusIntentFilter.
     */
    private void sendStatusIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without an action, names no task, so nothing runs and no status is
        // broadcast.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Recorded before dispatch. The non-sync tasks then set it again through setInProgress and
        // clear it to null when they end; a sync leaves it as syncAction.
        setCurrentAction(intent.getAction());
        switch (intent.getAction()) {
            case createPublicKeyAction:
                createPublicKey();
                break;
            case checkPublicKeyAction:
                checkPublicKey();
                break;
            case syncAction:
                // The sync task id is copied unchanged onto every sync status broadcast so the
                // caller can match replies to its request.
                String resource = intent.getStringExtra(MivaTroApplication.Extra.resource.toString());
                String syncTask = intent.getStringExtra(MivaTroApplication.Extra.sync_id.toString());
                forceSync(resource, syncTask);
                break;
            case updateHotspotPasswordAction:
                updateHotspotPassword();
                break;
            case loadHotspotsAction:
                loadHotspots();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering throws IllegalArgumentException when the receiver is no longer registered;
        // that exception is ignored so super.onDestroy still runs.
        if (syncStatusReceiver != null) {
            try {
                unregisterReceiver(syncStatusReceiver);
                syncStatusReceiver = null;
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Clears currentAction when a task ends, so a bound client sees null between tasks, and then
     * broadcasts the new state.
     */
    private void setInProgress(String action, boolean inProgress) {
        currentAction = inProgress ? action : null;
        sendStatusIntent(createStatusIntent(action, inProgress));
    }

    private void checkPublicKey() {
        try {
            // If this fails (unknown local user id, provider error), only "done" is sent and
            // existingUser keeps its previous value.
            setInProgress(checkPublicKeyAction, true);
            // Only a lookup that succeeds changes existingUser; true means the stored user already
            // has a public key.
            setExistingUser(hasPublicKey());
            setInProgress(checkPublicKeyAction, false);
        } catch (Exception e) {
            setInProgress(checkPublicKeyAction, false);
        }
    }

    /**
     * Needs a localUserId set by a finished sync. With -1 it throws FileNotFoundException, and
     * checkPublicKey then reports the end without changing existingUser. The user found is kept
     * through setUser even when it has no key, because createPublicKey adds the key to that same
     * object.
     */
    private boolean hasPublicKey() throws FileNotFoundException, RemoteException {
        boolean existingUser = false;
        long localUserId = getLocalUserId();
        if (-1 == localUserId) {
            throw new FileNotFoundException("Local user id unknown");
        }
        // The provider client is released in finally, so a failed lookup does not leave it held.
        ContentProviderClient client = getContentResolver().acquireContentProviderClient(Contract.authority);
        try {
            User user = UserUtils.find(client, localUserId);
            setUser(user);
            if (user.getPublicKey() != null) {
                // found a user and the specified user already has a public key
                existingUser = true;
            }
        } finally {
            client.release();
        }
        return existingUser;
    }

    private void createPublicKey() {
        try {
            setInProgress(createPublicKeyAction, true);
            // The private key is written to the app's private key file before the public half is
            // stored on the user, so a failure while writing the file leaves the provider record
            // unchanged.
            KeyPair pair = RSAUtils.generateKeyPair();
            RSAUtils.writeKeyPair(pair, RSAUtils.getPrivateKeyFile(SetupWizardService.this));
            // Uses the user stored by hasPublicKey or by setUser; the public key is set on that
            // object, and the whole record is then updated in the provider.
            User user = getWizardUser();
            user.setPublicKey(RSAUtils.toString(pair.getPublic()));
            ContentProviderClient client = getContentResolver().acquireContentProviderClient(Contract.authority);
            try {
                UserUtils.update(client, user);
            } finally {
                client.release();
            }
            setInProgress(createPublicKeyAction, false);
        } catch (Exception ex) {
            setInProgress(createPublicKeyAction, false);
        }
    }

    private void updateHotspotPassword() {
        try {
            setInProgress(updateHotspotPasswordAction, true);
            ContentProviderClient client = getContentResolver().acquireContentProviderClient(Contract.authority);
            try {
                // Writes whatever hotspot object was last given to setHotspot; nothing is read
                // back afterwards.
                HotspotUtils.update(client, getHotspot());
            } finally {
                client.release();
            }
            setInProgress(updateHotspotPasswordAction, false);
        } catch (Exception ex) {
            setInProgress(updateHotspotPasswordAction, false);
        }
    }

    private void loadHotspots() {
        try {
            setInProgress(loadHotspotsAction, true);
            ContentProviderClient client = getContentResolver().acquireContentProviderClient(Contract.authority);
            try {
                // Selects hotspots whose user_id column is "0" and whose name is not null; the
                // share page labels and matches hotspots by name.
                Cursor cursor = new QueryBuilder(Contract.Hotspot.contentUri)
                        .where(Contract.Hotspot.Column.user_id, "0")
                        .andIsNotNull(Contract.Hotspot.Column.name)
                        .exec(client);
                try {
                    List<Hotspot> hotspots = HotspotUtils.listFromCursor(cursor);
                    // Replaces the whole array. Bound clients can read it through getHotspots once
                    // the done broadcast arrives. The cursor is closed before the client is
                    // released.
                    setHotspots(hotspots.toArray(new Hotspot[hotspots.size()]));
                } finally {
                    cursor.close();
                }
            } finally {
                client.release();
            }
            setInProgress(loadHotspotsAction, false);
        } catch (Exception ex) {
            setInProgress(loadHotspotsAction, false);
        }
    }

    private void forceSync(final String resource, final String syncTask) {
        // The receiver stays registered until a sync ends, the next sync replaces it or onDestroy
        // runs.
        if (syncStatusReceiver != null) {
            try {
                unregisterReceiver(syncStatusReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The receiver follows one sync by its id. Example: if forceSync returns 7, a broadcast
        // with sync_id 6 is ignored, one with 7 or higher counts, and once syncId is back to 0
        // nothing counts. Only broadcasts whose sync flag is false, marking the end of a run, are
        // acted on.
        syncStatusReceiver = new BroadcastReceiver() {
            // Number of failed runs already retried. Errors seen at counts 0, 1 and 2 start a new
            // request; the error seen at count 3 ends the sync and passes that error on.
            private int count = 0;
            @Override
            public void onReceive(Context context, Intent intent) {
                if (0 != syncId && syncId <= intent.getLongExtra(MivaTroApplication.Extra.sync_id.toString(), -1)) {
                    boolean sync = intent.getBooleanExtra(MivaTroApplication.Extra.sync.toString(), false);
                    String error = intent.getStringExtra(MivaTroApplication.Extra.error.toString());
                    if (!sync) {
                        if (null == error || count++ >= 3) {
                            // Finished without error, or retried three times already: stop listening.
                            try {
                                unregisterReceiver(this);
                            } catch (IllegalArgumentException ignored) {
                            }
                            syncStatusReceiver = null;
                            // Resetting to 0 makes the receiver ignore any late broadcast from
                            // this sync.
                            syncId = 0;
                            // The finished sync reports the local user id. Without that extra the
                            // id becomes -1, and a later public-key check fails.
                            setLocalUserId(intent.getLongExtra(MivaTroApplication.Extra.user_id.toString(), -1));
                            Intent statusIntent = createStatusIntent(syncAction, false);
                            statusIntent.putExtra(MivaTroApplication.Extra.sync_id.toString(), syncTask);
                            if (null != error) {
                                statusIntent.putExtra(MivaTroApplication.Extra.error.toString(), error);
                            }
                            sendStatusIntent(statusIntent);
                            // send back status intent
                        } else {
                            // The retry replaces syncId with the id of the new request; from then
                            // on, broadcasts carrying a lower id are ignored.
                            syncId = getMivaTroApplication().forceSync(resource, false, SetupWizardPresenter.class);
                            Intent statusIntent = createStatusIntent(syncAction, true);
                            statusIntent.putExtra(MivaTroApplication.Extra.sync_id.toString(), syncTask);
                            statusIntent.putExtra(MivaTroApplication.Extra.error.toString(), "");
                            sendStatusIntent(statusIntent);
                        }
                    }
                }
            }
        };
        // Registered before the sync is requested, so a sync that ends quickly is still seen.
        RemoteSyncAdapter.registerSyncReceiver(this, syncStatusReceiver);
        // The last argument is true only when the caller gave no sync task id.
        syncId = getMivaTroApplication().forceSync(resource, false, SetupWizardPresenter.class, null == syncTask);
        // This first broadcast says the sync is running. The receiver sends the final one with
        // syncing false, and adds the error when it gave up after retrying.
        Intent statusIntent = createStatusIntent(syncAction, true);
        statusIntent.putExtra(MivaTroApplication.Extra.sync_id.toString(), syncTask);
        sendStatusIntent(statusIntent);
    }

    public MivaTroApplication getMivaTroApplication() {
        // The cast requires the app's Application object to be a MivaTroApplication; any other
        // type throws ClassCastException.
        return (MivaTroApplication) getApplicationContext();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isExistingUser() {
        return existingUser;
    }

    public void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }

    public String getSignedInAccount() {
        return signedInAccount;
    }

    public void setSignedInAccount(String signedInAccount) {
        this.signedInAccount = signedInAccount;
    }

    public String getCertificateAccount() {
        return certificateAccount;
    }

    public void setCertificateAccount(String account) {
        this.certificateAccount = account;
    }

    public Hotspot getHotspot() {
        return hotspot;
    }

    public void setHotspot(Hotspot hotspot) {
        this.hotspot = hotspot;
    }

    public long getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(long localUserId) {
        this.localUserId = localUserId;
    }

    public User getWizardUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Hotspot[] getHotspots() {
        return hotspots;
    }

    public void setHotspots(Hotspot[] hotspots) {
        this.hotspots = hotspots;
    }

    /**
     * True only when the signed-in account equals the account for the current page; two nulls do
     * not count as a match.
     */
    public boolean accountComplete() {
        return signedInAccount != null && account != null && signedInAccount.equals(account);
    }

    /**
     * Same rule for the account whose certificate has been set up.
     */
    public boolean certificateComplete() {
        return certificateAccount != null && account != null && certificateAccount.equals(account);
    }

    public boolean isBackupCertificate() {
        return backupCertificate;
    }

    public void setBackupCertificate(boolean backupCertificate) {
        this.backupCertificate = backupCertificate;
    }

    public String getCurrentAction() {
        return currentAction;
    }

    public void setCurrentAction(String currentAction) {
        this.currentAction = currentAction;
    }

    public void setShowPassword(boolean showPassword) {
        this.showPassword = showPassword;
    }

    public boolean isShowPassword() {
        return showPassword;
    }

    /**
     * Gives in-process clients the service object itself, so they read and change the wizard state
     * directly rather than through intents.
     */
    public class LocalBinder extends Binder {
        public SetupWizardService getService() {
            return SetupWizardService.this;
        }
    }

}
