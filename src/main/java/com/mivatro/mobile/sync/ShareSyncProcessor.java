/*
 * Runs the share sync through the AbstractSyncProcessor hooks. Local rows in create and update
 * state are collected from the provider and sent to the REST service in one call. The returned
 * list is matched against every local row by a hotspotId_userId key to build the remote change
 * set. Remote creates and updates are stored as their content values, and for shares with user id
 * 0 a hotspot update is queued that sets wifi_state from the share and follow states.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.client.RestApiService;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.QueryBuilder;
import com.mivatro.mobile.provider.ShareUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncs shares and keeps the wifi_state of each hotspot one follows (a share with user id 0) in
 * line with its share and follow state.
 */
public class ShareSyncProcessor extends AbstractSyncProcessor<Share, String> {    
	/**
	 * Matches shares by one composite key, treats two shares as the same by last_updated alone,
	 * and copies the server fields onto the local object.
	 */
	protected static ChangeSet.ChangeComparator<Share, String> comparator = new ChangeSet.ChangeComparator<Share, String>() {
		// note: sync_state is excluded (local value is used)
	
		@Override
		public Set<String> getKeys(Share element) { 
			// HotspotId_UserId
			return new HashSet<String>(Arrays.asList(new String [] { getKey(element) })); 
		}
		
		@Override
		public boolean same(Share base, Share update) {
	        // A null local last_updated never matches, so such a share always counts as changed; a
	        // non-null value must equal the server's exactly.
	        return base.getLastUpdated() != null && base.getLastUpdated().equals(update.getLastUpdated());
		}
		
	    @Override
		public void copyToBase(Share base, Share update) {
            // The switch always starts at _id and falls through every case to the break, so every
            // field from share_id to last_updated is copied; sync_state gets no setter call and
            // keeps its local value.
            switch (Contract.Share.Column._id) {
                case _id:
                case sync_state:
                case share_id:
                    base.setShareId(update.getShareId()); 
                case hotspot_id:
                    base.setHotspotId(update.getHotspotId()); 
                case user_id:
                    base.setUserId(update.getUserId()); 
                case share_state:
                    base.setShareState(update.getShareState());
                case follow_state:
                	base.setFollowState(update.getFollowState());
                case shared_key:
                    base.setSharedKey(update.getSharedKey());
                case last_updated:
                    base.setLastUpdated(update.getLastUpdated());
                    break;
                
                default:
        	 		break;
            }
	    }
	};
	
	private RestApiService service;

	public ShareSyncProcessor(ContentProviderClient client, RestApiService service) {
	    super(client, Contract.Share.Column.sync_state);
	    this.service = service;
	}

	@Override 
	protected SyncChangeSet<Share, String> buildLocalChangeSet() 
		throws RemoteException, SyncException, OperationApplicationException {
	    SyncChangeSet<Share, String> changeSet = new SyncChangeSet<Share, String>();
	
	    // Only the create and update states are collected, so this change set never carries
	    // deleted shares.
	    collectChanges(changeSet.created, Contract.SyncState.create);
	    collectChanges(changeSet.updated, Contract.SyncState.update);
	    return changeSet;
	}
	
	@Override
	protected void collectChanges(Collection<Share> changeList, Contract.SyncState state)
			throws RemoteException {
		// Selects the rows whose sync_state equals the state's name, and adds each one to the
		// list.
		Cursor cursor = new QueryBuilder(Contract.Share.contentUri, Contract.Share.defaultProjection)
	        	.where(Contract.Share.Column.sync_state, state.name())
	        	.exec(client);
		try {
			while (cursor.moveToNext()) {
				changeList.add(ShareUtils.fromCursor(cursor));
		    }
		}
		finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			cursor.close();
		}
	}
	
	@Override
	protected Uri getContentUri() {
		return Contract.Share.contentUri;
	}

	@Override
	protected Uri getObjectUri(Share s) {
		return Contract.Share.itemUri(s.getId().intValue());
	}
	
	@Override protected List<Share> sync(Device device, SyncChangeSet<Share, String> changeSet) {
	    // Only the created and updated lists are sent; the returned list is what
	    // buildRemoteChangeSet compares with local rows.
	    return service.syncShares(changeSet.created, changeSet.updated);
	}
	
	@Override
	protected ChangeSet<Share, String> buildRemoteChangeSet(List<Share> remoteList)
			throws RemoteException {
		return ChangeSet.create(querySharesByKey(), remoteList, comparator);
	}
	
	private Map<String, Share> querySharesByKey() throws RemoteException {
		// LinkedHashMap keeps the provider's row order; if two rows share a key, only the later
		// one remains.
		Map<String, Share> dbHash = new LinkedHashMap<String, Share>();
		Cursor cursor = new QueryBuilder(Contract.Share.contentUri, Contract.Share.defaultProjection)
        		.exec(client);
		try {
			while (cursor.moveToNext()) {
				Share share = new Share();
				ShareUtils.fromCursor(cursor, share);
				dbHash.put(getKey(share), share);
			}
		}
		finally {
			cursor.close();
		}
		
		return dbHash;
	}
	
	private static String getKey(Share share) {
		// For hotspot 12 and user 0 the key is "12_0"; both ids must be non-null or toString
		// throws.
		return share.getHotspotId().toString() + "_" + share.getUserId().toString();
	}
	
	private ContentProviderOperation setWifiState(Share share, Contract.SyncState newState)
		throws RemoteException {
		
		// Builds, but does not apply, an update that sets only the hotspot row's wifi_state to the
		// state's name.
		return ContentProviderOperation.newUpdate(Contract.Hotspot.itemUri(share.getHotspotId().longValue()))
				.withValue(Contract.Hotspot.Column.wifi_state.name(), newState.name()).build();
	}
	
	@Override
	protected ContentValues applyRemoteCreate(Share share, ArrayList<ContentProviderOperation> operations
											) throws RemoteException, SyncException {
		// As for an update: only one's own follows set the hotspot's wifi state.
		if (0 == share.getUserId()) {
			operations.add(setWifiState(share, getWifiStateForUpdate(share)));
		}
		return ShareUtils.toContentValues(share);
	}
	
	private Contract.SyncState getWifiStateForUpdate(Share share) {
		// A share that is both shared and followed gives create; any other pair, null states
		// included, gives delete, so a shared share whose follow state is anything but followed
		// yields delete.
		return (Share.ShareState.shared.name().equals(share.getShareState()) && 
				Share.FollowState.followed.name().equals(share.getFollowState()) ? Contract.SyncState.create : Contract.SyncState.delete);
	}
	
	@Override
	protected ContentValues applyRemoteUpdate(Share share, ArrayList<ContentProviderOperation> operations
											) throws RemoteException, SyncException {
		// Shares in the reading state leave the hotspot's wifi state untouched, and so do other
		// users' shares of one's own hotspots.
		if (Contract.SyncState.reading != share.getSyncState() && 0 == share.getUserId()) {
			// The operation joins the caller's batch, so the hotspot change is applied together
			// with the share row.
			operations.add(setWifiState(share, getWifiStateForUpdate(share)));
		}

		return ShareUtils.toContentValues(share);
	}
	
	@Override
	protected ContentValues applyRemoteDelete(Share object, ArrayList<ContentProviderOperation> operations) {
		// Returns null and queues no hotspot update for a removed share.
		return null;
	}
}
