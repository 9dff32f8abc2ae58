/*
 * Extends the hotspot sync so that each hotspot's shared key travels encrypted with this device's
 * own RSA key pair. Locally, a plaintext cached key that has no shared key yet is encrypted with
 * the device's public key into shared_key. Those rows are written back to the provider in one
 * batch. Before upload, the cached key is cleared on every object in the change set, so only the
 * encrypted form is sent. For remote creates and updates, shared_key is decrypted with the private
 * key into the cached key before the base class stores them.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.mivatro.mobile.Sanity;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.client.RestApiService;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;

public class SecureHotspotSyncProcessor extends HotspotSyncProcessor {
	private static final String TAG = SecureHotspotSyncProcessor.class.getName();
    private Cipher cipher;
    private KeyPair keys;

	public SecureHotspotSyncProcessor(ContentProviderClient client, RestApiService service, KeyPair keys) 
			throws SyncException  {
        super(client, service);
        
        // A cipher creation failure is logged and rethrown as SyncException, so construction fails
        // instead of leaving a processor without a cipher.
        try {
	        this.cipher = RSAUtils.createCipher();
	        this.keys = keys;
        }
        catch (Exception ex) {
        	Log.e(TAG, "Cipher error", ex);
            throw new SyncException(ex.getMessage());
        }
	}

	@Override
	protected List<Hotspot> sync(Device device, SyncChangeSet<Hotspot, String> changeSet) {
		// don't sync the decrypted key back to the server
		
		for (Collection<Hotspot> list : new Collection [] { changeSet.created, changeSet.updated, changeSet.deleted }) {
			for (Hotspot hotspot : list) {
				hotspot.setCachedKey(null);
			}
		}
		
		return super.sync(device, changeSet);
	}
	
    @Override
    protected SyncChangeSet<Hotspot, String> buildLocalChangeSet() 
    		throws RemoteException, SyncException, OperationApplicationException {
    	SyncChangeSet<Hotspot, String> changeSet = super.buildLocalChangeSet();
    	
    	// encrypt shared keys for newly created hotspots using own public key
	    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    	for (Collection<Hotspot> list : new Collection [] { changeSet.created, changeSet.updated }) {
	        for (Hotspot h : list) {
	        	// Only hotspots whose key was newly encrypted here are rewritten; the others stay
	        	// as the base change set built them.
	        	if (encryptSharedKey(h)) {
	    	        if (!Contract.noUpdateSyncStates.contains(h.getSyncState())) {
	    	        	h.setSyncState(Contract.SyncState.update);
	    	        }
	    	        
	        		operations.add(ContentProviderOperation
	        				.newUpdate(Contract.Hotspot.itemUri(h.getId().intValue()))
	        				.withValues(HotspotUtils.toContentValues(h))
	        				.build());  
	        	}
	        }
    	}
    	
    	// Applies all rewrites in one provider batch before the change set is returned.
    	Sanity.checkedResultCount(client.applyBatch(operations));	
    	return changeSet;
    }
    
    /**
     * Returns true only when a cached key exists and shared_key is still null, so each hotspot is
     * encrypted once; any encryption error ends the change set build with SyncException.
     */
    private boolean encryptSharedKey(Hotspot hotspot) throws SyncException {
    	boolean encrypted = false;
    	try {
    		// only encrypt once
    		if (hotspot.getCachedKey() != null && hotspot.getSharedKey() == null) {
    			hotspot.setSharedKey(RSAUtils.encryptUtf8(cipher, keys.getPublic(), hotspot.getCachedKey()));
    			encrypted = true;
    		}
    	}
    	catch (Exception ex) {
    		Log.e(TAG, "Encryption error", ex);
            throw new SyncException(ex.getMessage());
    	}
    	
    	return encrypted;
    }
	
	@Override
	protected ContentValues applyRemoteCreate(Hotspot hotspot, ArrayList<ContentProviderOperation> operations) 
			throws SyncException {
		
        decryptSharedKey(hotspot);
        return super.applyRemoteCreate(hotspot, operations);
	}
	
	@Override
	protected ContentValues applyRemoteUpdate(Hotspot hotspot, ArrayList<ContentProviderOperation> operations)
			throws SyncException, RemoteException {
		
        decryptSharedKey(hotspot);
        return super.applyRemoteUpdate(hotspot, operations);
	}
	
	
	private void decryptSharedKey(Hotspot hotspot) throws SyncException {
    	try {    		
    		// A hotspot with no shared_key passes through untouched.
    		if (hotspot.getSharedKey() != null) {
    			String cachedKey = RSAUtils.decryptUtf8(cipher, keys.getPrivate(), hotspot.getSharedKey()); 
	    		// When the decrypted key differs from the stored cached key, wifi_state is set to
	    		// update and sync_state to none; an equal key leaves all three fields as they
	    		// were.
	    		if (!cachedKey.equals(hotspot.getCachedKey())) {
	    			hotspot.setCachedKey(cachedKey);
	    			hotspot.setWifiState(Contract.SyncState.update);
	    			hotspot.setSyncState(Contract.SyncState.none);
	    		}
    		}
    	}
    	catch (Exception ex) {
    		// A decryption failure clears the cached key and lets the hotspot be stored without
    		// it, instead of failing the sync.
    		hotspot.setCachedKey(null);
    		Log.e(TAG, "Decryption error", ex);
    	}
	}
}
