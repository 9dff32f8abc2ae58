/*
 * Extends the check-in sync so that check-in data is encrypted before upload and decrypted on
 * arrival. While building the local change set, each created or updated check-in has its data
 * encrypted with the RSA public key of the user who owns its hotspot. That key is found through
 * the hotspot's user_id and the user's public_key column. The rewritten rows go back to the
 * provider in one batch. Check-ins that arrive as remote creates have their data decrypted with
 * this device's private key before the base class stores them.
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
import com.mivatro.mobile.model.Checkin;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.provider.CheckinUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.UserUtils;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

public class SecureCheckinSyncProcessor extends CheckinSyncProcessor {
	private static final String TAG = SecureCheckinSyncProcessor.class.getName();
    /**
     * Built once in the constructor and shared by every encrypt and decrypt call of this
     * processor.
     */
    private Cipher cipher;
    private KeyPair keys;
	
	/**
	 * Maps a user id to the parsed public key for the life of this processor; only keys that were
	 * found are stored, so a user with no key is looked up again each time.
	 */
	private Map<Long, PublicKey> userKeys = new HashMap<Long, PublicKey>();

	public SecureCheckinSyncProcessor(ContentProviderClient client, RestApiService service, KeyPair keys) 
			throws SyncException {
        super(client, service);
        
        // Any failure to create the cipher is logged and rethrown as SyncException, so no
        // processor exists without a cipher.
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
    protected SyncChangeSet<Checkin, String> buildLocalChangeSet() 
    		throws RemoteException, SyncException, OperationApplicationException {
    	SyncChangeSet<Checkin, String> changeSet = super.buildLocalChangeSet();

    	// encrypt check-in data with hotspot owner's public key
	    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    	for (Collection<Checkin> list : new Collection [] { changeSet.created, changeSet.updated }) {
    		// An explicit iterator is used so check-ins can be removed from the list while it is
    		// being walked.
    		for (Iterator<Checkin> i = list.iterator(); i.hasNext(); ) {
    			Checkin c = i.next();
    		
	        	// A check-in is taken out of the change set and not uploaded this round if its
	        	// data is null, its hotspot or owner key is missing, or encryption fails; its
	        	// local row keeps the unencrypted data.
	        	if (updateCheckinData(c)) {
	    	        // The state is forced to update only when it is not in
	    	        // Contract.noUpdateSyncStates, so the states listed there survive this
	    	        // rewrite.
	    	        if (!Contract.noUpdateSyncStates.contains(c.getSyncState())) {
	    	        	c.setSyncState(Contract.SyncState.update);
	    	        }
	    	        
	        		// Writes the ciphertext back to the local row so the stored copy matches what
	        		// is uploaded.
	        		operations.add(ContentProviderOperation
	        				.newUpdate(Contract.Checkin.itemUri(c.getId().intValue()))
	        				.withValues(CheckinUtils.toContentValues(c))
	        				.build());        		
	        	}
	        	else {
	        		i.remove(); // requeue for later
	        	}
    		}
    	}
    	
    	// All rewrites from both lists are sent to the provider as a single batch after the loops
    	// finish.
    	Sanity.checkedResultCount(client.applyBatch(operations));   	
    	return changeSet;
    }
    
    /**
     * Returns true only after the data has been replaced with its encryption; null data or no key
     * returns false, and encryption errors are logged and also return false. A key that cannot be
     * parsed throws SyncException from the lookup, which sits outside the try, and so ends the
     * whole change set build.
     */
    private boolean updateCheckinData(Checkin c) throws RemoteException, SyncException {
    	boolean updated = false;
    	PublicKey publicKey = getHotspotOwnerPublicKey(c.getHotspotId());
    	if (c.getData() != null && publicKey != null) {
    		try {
    			c.setData(RSAUtils.encryptUtf8(cipher, publicKey, c.getData()));
    			updated = true;
    		}
    		catch (Exception ex) {
    			Log.e(TAG, "Checkin data encrypt exception", ex);
    		}
    	}
    	
    	return updated;
    }
    
	private PublicKey getHotspotOwnerPublicKey(Long hotspotId) throws RemoteException, SyncException {
		// Only the user_id column is loaded; a hotspot that is not in the provider yields null
		// rather than an error.
		Hotspot hotspot = HotspotUtils.find(client, hotspotId, new Contract.Hotspot.Column[] { Contract.Hotspot.Column.user_id });
		return hotspot == null ? null : getUserPublicKey(hotspot.getUserId());
	}
	
	private PublicKey getUserPublicKey(Long userId) throws RemoteException, SyncException {
		PublicKey publicKey = userKeys.get(userId);
		// On a cache miss the user's public_key column is read and parsed; a parse error becomes
		// SyncException, while a missing user or key returns null and is not cached.
		if (publicKey == null) {
			User user = UserUtils.find(client, userId, Contract.User.Column.public_key);
			if (user != null && user.getPublicKey() != null) {
				try {
					publicKey = RSAUtils.publicKeyFromString(user.getPublicKey());
					userKeys.put(userId, publicKey);
				}
				catch (Exception ex) {
					Log.e(TAG, "Public key error", ex);
					throw new SyncException(ex.getMessage());
				}
			}
			else {
				publicKey = null;
			}
		}
		
		return publicKey;
	}
	
	// decrypt checkin data we received from server
	@Override
	protected ContentValues applyRemoteCreate(
			Checkin checkin,
			ArrayList<ContentProviderOperation> operations) 
					throws SyncException, RemoteException {
		
		decryptCheckinData(checkin);
		return super.applyRemoteCreate(checkin, operations);
	}
    
    private void decryptCheckinData(Checkin checkin) throws SyncException {
    	try {
    		// Data is decrypted only when it is present and the check-in's user id is not 0; if
    		// decryption fails the data is set to null and the check-in is still stored, so the
    		// sync goes on.
    		if (checkin.getData() != null && 0 != checkin.getUserId()) {
    			String data = RSAUtils.decryptUtf8(cipher, keys.getPrivate(), checkin.getData());    		
    			checkin.setData(data);
    		}
    	}
    	catch (Exception ex) {
    		checkin.setData(null);
    		Log.e(TAG, "Decryption error", ex);
    	}
    }
}
