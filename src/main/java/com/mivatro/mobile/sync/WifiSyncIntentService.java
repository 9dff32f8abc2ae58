/*
 * Handles one intent in the background by syncing the device's saved wifi networks into the local
 * hotspot table, then scanning for access points, and then, unless the request came from the wifi
 * path or the remote sync adapter, asking the platform to sync the account when either step
 * reported a change or a full sync was asked for. One local provider client is acquired and shared
 * by both processors. All of this runs between creating a provider transaction and saving it, and
 * the client is released whatever happens.
 */
package com.mivatro.mobile.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.auth.AuthUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.LocalContentProvider;

public class WifiSyncIntentService extends IntentService {

	private final static String TAG = WifiSyncIntentService.class.getName();
	
	public WifiSyncIntentService() {
		super("WifiSyncIntentService");
	}

	@Override
	public void onCreate() {
		// Runs before super.onCreate, so it happens before the IntentService worker thread is set
		// up.
		MivaTroApplication.waitForDebugger();

		super.onCreate();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, and no provider is acquired.
        if (intent != null) {

        	boolean upload = intent.getBooleanExtra(Extra.upload.toString(), false);
    	    boolean isFullSync = intent.getBooleanExtra(Extra.sync.toString(), false);
    	    String component = intent.getStringExtra(Extra.component_class.toString());
    	    String resource = intent.getStringExtra(Extra.resource.toString());
    	    // -1 means no sync id was given, and it is then left out of the sync extras.
    	    long syncId = intent.getLongExtra(Extra.sync_id.toString(), -1);
    	    // True when the resource extra is "wifi" or the component is the remote sync adapter;
    	    // in that case only the local sync and scan run, and no account sync is requested.
    	    boolean wifiReceiverReceived = ("wifi".equals(
    	    		intent.getStringExtra(Extra.resource.toString())) || component.equals(RemoteSyncAdapter.class.getName()));
    	    String accountName = intent.getStringExtra(Extra.current_user.toString());
    	    boolean blockNotification = intent.getBooleanExtra(Extra.block_notification.toString(), false);
    	    
    	    ContentResolver cr = getContentResolver();
    	    // Released in the outer finally, including when the transaction or either processor
    	    // throws.
    	    ContentProviderClient provider = cr.acquireContentProviderClient(Contract.authorityLocal);
            try {
                // The cast relies on the local authority being served by LocalContentProvider in
                // this process.
                LocalContentProvider contentProvider = (LocalContentProvider) provider.getLocalContentProvider();
                LocalContentProvider.Transaction tx = contentProvider.createTransaction();
                try {
                    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                    /*
            		* Sync the configured wifi networks with the local database.  
            		*/
                    boolean syncResult = new WifiSyncProcessor(this, provider, wm).run(null, false).remoteChanged;

                    /* Scan for wifi access points. */
                    WifiScanProcessor wifiScanProcessor = new WifiScanProcessor(this, provider, wm);
                    boolean changedHotspots = wifiScanProcessor.run();

                    /* If anything changed or a full sync was asked for, request a sync of the account. */
                    if (!wifiReceiverReceived) {
                        // Example: isFullSync false, syncResult false, changedHotspots true gives
                        // a request carrying upload, component and block_notification, without the
                        // manual or expedited flags.
                        if(isFullSync || syncResult || changedHotspots){
                            final Bundle extras = new Bundle();
                            extras.putBoolean(Extra.upload.name(), upload);
                            extras.putString(Extra.component_class.toString(), component);
                            if(resource != null) {
                                extras.putString(Extra.resource.toString(),resource);
                            }
                            if(-1 != syncId) {
                                extras.putLong(Extra.sync_id.toString(), syncId);
                            }
                            extras.putBoolean(Extra.block_notification.toString(), blockNotification);
                            // Manual and expedited ask the framework to run this sync promptly
                            // instead of waiting for its usual schedule.
                            if(isFullSync) {
                                extras.putBoolean(Extra.sync.toString(), true);
                                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,true);
                                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED,true);
                            }
                            // The account is named by the current_user extra.
                            ContentResolver.requestSync(new Account(accountName, AuthUtils.accountType), Contract.authority, extras);
                        }
                    }

                    // Reached only if both processors and any sync request finished without
                    // throwing; otherwise the save is skipped and close still runs.
                    tx.save();
                } finally {
                    tx.close();
                }
            } catch(Exception e) {
                // Every exception is logged and swallowed, so the intent is finished without
                // rethrowing.
                Log.e(TAG, "Wifi sync intent service error", e);
            } finally {
                provider.release();
            }
        }
    }
}
