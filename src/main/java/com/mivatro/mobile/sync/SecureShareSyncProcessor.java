/*
 * Extends the share sync so that when a share grants a hotspot to another user, the hotspot's
 * plaintext key is encrypted with that user's RSA public key and stored in the share's shared_key.
 * This happens for locally created and updated shares before upload, which are rewritten in the
 * provider in one batch. It also happens for shares arriving as remote creates or updates, which
 * are then marked update. The hotspot key comes from the hotspot's cached_key column and the
 * public key from the user's public_key column, each cached per processor in a map.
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
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.ShareUtils;
import com.mivatro.mobile.provider.UserUtils;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class SecureShareSyncProcessor extends ShareSyncProcessor {
	private static final String TAG = SecureShareSyncProcessor.class.getName();
    private Cipher cipher;
	
    /**
     * Maps a hotspot id to its plaintext cached key; only non-null keys are stored.
     */
    private Map<Long, String> hotspotKeys = new HashMap<Long, String>();
	/**
	 * Maps a user id to the parsed public key; only keys that were found are stored.
	 */
	private Map<Long, PublicKey> userKeys = new HashMap<Long, PublicKey>();
	
	public SecureShareSyncProcessor(ContentProviderClient client, RestApiService service, KeyPair keys) 
			throws SyncException  {
        super(client, service);
        
        // A cipher creation failure is logged and rethrown as SyncException, so construction
        // fails.
        try {
	        this.cipher = RSAUtils.createCipher();
        }
        catch (Exception ex) {
        	Log.e(TAG, "Cipher error", ex);
            throw new SyncException(ex.getMessage());
        }
	}
	
    @Override
    protected SyncChangeSet<Share, String> buildLocalChangeSet()
    	throws RemoteException, SyncException, OperationApplicationException{
    	SyncChangeSet<Share, String> changeSet = super.buildLocalChangeSet();
    	
    	// encrypt the hotspot shared key with the recipient's public key on shared Shares that have no key yet
    	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    	for (Collection<Share> list : new Collection [] { changeSet.created, changeSet.updated }) {
	        for (Share s : list) {
	        	// Shares that need no key, or whose key could not be built, stay in the change set
	        	// unchanged.
	        	if (updateSharedKey(s)) {
	    	        // The state becomes update only when it is not in Contract.noUpdateSyncStates.
	    	        if (!Contract.noUpdateSyncStates.contains(s.getSyncState())) {
	    	        	s.setSyncState(Contract.SyncState.update);
	    	        }
	    	        
	        		operations.add(ContentProviderOperation
	        				.newUpdate(Contract.Share.itemUri(s.getId().intValue()))
	        				.withValues(ShareUtils.toContentValues(s))
	        				.build());    
	        	}
	        }
    	}
    	
    	// All rewrites are applied together in one provider batch.
    	Sanity.checkedResultCount(client.applyBatch(operations));	
		return changeSet;
    }
    
    /**
     * A share qualifies only if its user id is not 0, it has no shared_key yet, and its
     * share_state names ShareState.shared. For a name that is not a ShareState constant, valueOf
     * throws IllegalArgumentException outside the try, so that exception leaves this method.
     */
    private boolean updateSharedKey(Share s) throws RemoteException, SyncException {
    	boolean updated = false;
		
        if (0 != s.getUserId() &&
        	s.getSharedKey() == null &&
			s.getShareState() != null &&
			Share.ShareState.shared == Share.ShareState.valueOf(s.getShareState())) {
	    	
	    	// A missing public key or hotspot key is thrown as SyncException and caught just below
	    	// along with any encryption error, so each of these failures is only logged and the
	    	// method returns false.
	    	try {
	    		PublicKey publicKey = getUserPublicKey(s.getUserId());
	    		if (publicKey == null) {
	    			throw new SyncException(String.format("No public key found for user %d", s.getUserId()));
	    		}
	    		
	    		// Read from the hotspot's cached_key column, which holds the plaintext key the
	    		// hotspot sync decrypts locally.
	    		String sharedKey = getHotspotKey(s.getHotspotId());
	    		if (sharedKey == null) {
	    			throw new SyncException(String.format("No shared key found for hotspot %d", s.getHotspotId()));
	    		}

	    		s.setSharedKey(RSAUtils.encryptUtf8(cipher, publicKey, sharedKey));	        
	    		updated = true;
	    	}
	    	catch (Exception ex) {
	    		Log.e(TAG, "Shared key encrypt exception", ex);
	    	}
        }
        
        return updated;
    }
	
    private String getHotspotKey(Long hotspotId) throws RemoteException {
		String cachedKey = hotspotKeys.get(hotspotId);
		if (cachedKey == null) {
			// Only cached_key is loaded; a hotspot that is missing or has no cached key returns
			// null and is looked up again next time.
			Hotspot hotspot = HotspotUtils.find(client, hotspotId, new Contract.Hotspot.Column[] { Contract.Hotspot.Column.cached_key });
			if (hotspot != null && hotspot.getCachedKey() != null) {
				cachedKey = hotspot.getCachedKey();
				hotspotKeys.put(hotspotId, cachedKey);
			}
			else {
				cachedKey = null;
			}
		}
		
		return cachedKey;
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
    
	@Override
	protected ContentValues applyRemoteCreate(Share share,
			ArrayList<ContentProviderOperation> operations)
			throws RemoteException, SyncException {
		processSharedKey(share, operations);
		return super.applyRemoteCreate(share, operations);
	}
	
	@Override
	protected ContentValues applyRemoteUpdate(Share share,
			ArrayList<ContentProviderOperation> operations)
			throws RemoteException, SyncException {
		processSharedKey(share, operations);
		return super.applyRemoteUpdate(share, operations);
	}
	
	private void processSharedKey(Share share, ArrayList<ContentProviderOperation> operations) 
												throws SyncException, RemoteException {
		
		// mark for upload once the shared key has been encrypted
		if (updateSharedKey(share)) {
        	// Unlike the local path, sync_state is set to update whatever its current value,
        	// before the base class builds the share's content values.
        	share.setSyncState(Contract.SyncState.update);
		}
	}
}
