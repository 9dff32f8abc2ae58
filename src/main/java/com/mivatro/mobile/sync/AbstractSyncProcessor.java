/*
 * Runs a two-way sync for one kind of record between the local content provider and a remote
 * service, with subclasses supplying the queries, the remote call and the row values. run()
 * gathers local rows whose sync state is create, read, update or delete and marks them in
 * progress. It hands them to sync(), turns the returned remote index into a change set and applies
 * it to the provider. It then marks the pushed rows done, or restores their pending states on
 * failure. The whole pass repeats until no pending local rows remain, and each in-memory element's
 * sync state is kept in step with its row.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.Sanity;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.Syncable;
import com.mivatro.mobile.provider.Contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractSyncProcessor<T extends Syncable, K> {
	
	/**
	 * Reports whether pending local changes existed at the start (localChanged) and whether any
	 * pass wrote remote changes into the provider (remoteChanged).
	 */
	static public class SyncResult {
		
		public boolean localChanged = false;
		public boolean remoteChanged = false;
	}

	protected ContentProviderClient client;
	/**
	 * Column that holds each row's sync state, stored as the SyncState enum name.
	 */
	protected Contract.ColumnEnum syncStateColumn;

	public AbstractSyncProcessor(ContentProviderClient client , Contract.ColumnEnum syncStateColumn) {
		this.client = client;
		this.syncStateColumn = syncStateColumn;
	}

	/**
	 * With uploadOnly set and nothing to upload, no query beyond the first local scan runs and
	 * both flags come back false.
	 */
	public SyncResult run(Device device, boolean uploadOnly) throws RemoteException, OperationApplicationException, SyncException {
		
		SyncResult result = new SyncResult();

		SyncChangeSet<T, K> changeSet = buildLocalChangeSet();
		
		// In upload-only mode, only sync if there is something to upload.
		
		if(!uploadOnly || changeSet.hasUploads()) {

			// Track if local changes existed before the sync.
			
			result.localChanged = !changeSet.isEmpty();
			
			// Each pass re-reads the pending rows, so a row edited back into a pending state
			// during a pass is pushed again on the next one.
			do {
				
				// Mark the local changes as in progress so later edits are not overwritten.
				
				if(!changeSet.isEmpty())
					incrementPushSyncStates(changeSet);
				
				// The calls run in this order: push and fetch the index, apply the remote changes,
				// then complete the local states.
				try {
					// Inserts and update local changes to remote
					List<T> index = sync(device, changeSet);
					
					// Build a change set from the remote resource index
					ChangeSet<T, K> remoteChangeSet = buildRemoteChangeSet(index);
					
					// remoteChangeSet may still be empty even if changeSet was not, so an empty
					// batch is skipped.
					if(!remoteChangeSet.isEmpty())
						applyRemoteChanges(remoteChangeSet);
					
					if(!changeSet.isEmpty())
						completePushSyncStates(changeSet);
					
					// Keep track if a remote sync changed the local DB (pull)
					
					result.remoteChanged = result.remoteChanged || !remoteChangeSet.isEmpty();
				} catch(RuntimeException | SyncException | OperationApplicationException | RemoteException e) {
					// Puts every row in the set back into its pending state so the next sync
					// retries it, then rethrows the original exception.
					revertPushSyncStates(changeSet);
					throw e;
				} catch(Exception e) {
					// Never
					throw new IllegalStateException("Missing catch statement");
				}
				
				// When this returns an empty set the loop ends; the loop exits only once nothing
				// is pending.
				changeSet = buildLocalChangeSet();
				
			} while(!changeSet.isEmpty());
		}

		return result;
	}

	protected abstract Uri getContentUri();

	protected abstract Uri getObjectUri(T element);

	protected abstract List<T> sync(Device device, SyncChangeSet<T, K> changeSet) throws SyncException, RemoteException;

	/**
	 * Issues one query per pending state, filling the four collections in the order create, read,
	 * update, delete.
	 */
	protected SyncChangeSet<T, K> buildLocalChangeSet() throws RemoteException, SyncException, OperationApplicationException {

		SyncChangeSet<T, K> changeSet = new SyncChangeSet<T, K>();
		collectChanges(changeSet.created, Contract.SyncState.create);
		collectChanges(changeSet.read, Contract.SyncState.read);
		collectChanges(changeSet.updated, Contract.SyncState.update);
		collectChanges(changeSet.deleted, Contract.SyncState.delete);
		return changeSet;
	}

	protected abstract void collectChanges(Collection<T> changeList, Contract.SyncState state) throws RemoteException;

	protected abstract ChangeSet<T, K> buildRemoteChangeSet(List<T> index) throws RemoteException, SyncException;

	/**
	 * The update is unconditional (no old state), so every collected row moves to its in-progress
	 * state even if it changed since it was read.
	 */
	protected ContentProviderResult[] incrementPushSyncStates(SyncChangeSet<T, K> changeSet) throws RemoteException, OperationApplicationException {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		addUpdateSyncStateOperations(operations, changeSet.created, null, Contract.SyncState.creating);
		addUpdateSyncStateOperations(operations, changeSet.read, null, Contract.SyncState.reading);
		addUpdateSyncStateOperations(operations, changeSet.updated, null, Contract.SyncState.updating);
		addUpdateSyncStateOperations(operations, changeSet.deleted, null, Contract.SyncState.deleting);
		return Sanity.checkedResultCount(client.applyBatch(operations));
	}

	/**
	 * Each update only matches rows still in the in-progress state, so a row edited during the
	 * sync keeps its new state and is picked up again by run()'s loop; for example a row set back
	 * to update stays update instead of becoming none.
	 */
	protected ContentProviderResult[] completePushSyncStates(SyncChangeSet<T, K> changeSet) throws RemoteException, OperationApplicationException {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		addUpdateSyncStateOperations(operations, changeSet.created, Contract.SyncState.creating, Contract.SyncState.none);
		addUpdateSyncStateOperations(operations, changeSet.read, Contract.SyncState.reading, Contract.SyncState.cached);
		addUpdateSyncStateOperations(operations, changeSet.updated, Contract.SyncState.updating, Contract.SyncState.none);
		addUpdateSyncStateOperations(operations, changeSet.updated, Contract.SyncState.cached, Contract.SyncState.none);

		return client.applyBatch(operations);
	}

	/**
	 * Like incrementPushSyncStates, this overwrites the state with no condition on the current
	 * value.
	 */
	protected ContentProviderResult[] revertPushSyncStates(SyncChangeSet<T, K> changeSet) throws RemoteException, OperationApplicationException {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		addUpdateSyncStateOperations(operations, changeSet.created, null, Contract.SyncState.create);
		addUpdateSyncStateOperations(operations, changeSet.read, null, Contract.SyncState.read);
		addUpdateSyncStateOperations(operations, changeSet.updated, null, Contract.SyncState.update);
		addUpdateSyncStateOperations(operations, changeSet.deleted, null, Contract.SyncState.delete);
		return Sanity.checkedResultCount(client.applyBatch(operations));
	}

	/**
	 * Adds one update operation per element and updates the in-memory copy. With a null oldState
	 * the copy always takes newState; otherwise only copies whose current state equals oldState
	 * change, which mirrors the row-level selection.
	 */
	protected void addUpdateSyncStateOperations(ArrayList<ContentProviderOperation> operations, Collection<T> changed, Contract.SyncState oldState, Contract.SyncState newState) {

		for(T element : changed) {
			operations.add(createUpdateSyncStateOperation(getObjectUri(element), oldState, newState));
			if(oldState == null || oldState == element.getSyncState())
				element.setSyncState(newState);
		}

	}

	protected ContentProviderOperation createUpdateSyncStateOperation(Uri uri, Contract.SyncState oldState, Contract.SyncState newState) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		// The selection restricts the update to rows whose state column still equals oldState, so
		// a changed row is left alone (the operation affects zero rows).
		if(oldState != null)
			builder.withSelection(syncStateColumn.toWhereString(), new String[] { oldState.name() });
		builder.withValue(syncStateColumn.name(), newState.name());
		return builder.build();
	}

	protected abstract ContentValues applyRemoteCreate(T element, ArrayList<ContentProviderOperation> operations) throws SyncException, RemoteException;

	protected abstract ContentValues applyRemoteUpdate(T element, ArrayList<ContentProviderOperation> operations) throws SyncException, RemoteException;

	protected abstract ContentValues applyRemoteDelete(T element, ArrayList<ContentProviderOperation> operations) throws SyncException, RemoteException;

	/**
	 * Builds one batch in the order deletes, updates, creates and applies it in a single
	 * applyBatch call.
	 */
	protected ContentProviderResult[] applyRemoteChanges(ChangeSet<T, K> changes) throws RemoteException, SyncException, OperationApplicationException {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Apply deletes
		for(T element : changes.deleted) {
			// Locally cached objects are handled by applyLocalCache instead
			if(!applyLocalCache(element, operations)) {
				// A null result deletes the row, an empty ContentValues adds no operation, and
				// non-empty values update the row in place.
				ContentValues values = applyRemoteDelete(element, operations);
				if(values == null)
					operations.add(ContentProviderOperation.newDelete(getObjectUri(element)).build());
				else if(values.size() != 0)
					operations.add(ContentProviderOperation.newUpdate(getObjectUri(element)).withValues(values).build());
			}
		}

		// Apply updates
		for(T element : changes.updated) {
			// A null result skips the element; otherwise its row, found by getObjectUri, is
			// overwritten with the values.
			ContentValues values = applyRemoteUpdate(element, operations);
			if(values != null)
				operations.add(ContentProviderOperation.newUpdate(getObjectUri(element)).withValues(values).build());
		}

		// Apply creates
		for(T element : changes.created) {
			// New rows are inserted at the collection URI rather than at an item URI.
			ContentValues values = applyRemoteCreate(element, operations);
			if(values != null)
				operations.add(ContentProviderOperation.newInsert(getContentUri()).withValues(values).build());
		}

		return Sanity.checkedResultCount(client.applyBatch(operations));
	}

	/**
	 * Used when a resource is deleted remotely. A local copy that is being read is marked as not_found.
	 * 
	 * @return true if the object is a local cache entry and needs no further delete handling
	 */
	protected boolean applyLocalCache(T local, ArrayList<ContentProviderOperation> operations) throws SyncException, RemoteException {

		// States reading, read, cached and not_found count as cache entries and return true; any
		// other state returns false and gets the normal delete handling. For reading, the row is
		// first moved to not_found with the current time as last_updated, both in the batch and on
		// the object.
		boolean cached = false;
		switch(local.getSyncState()) {
			case reading:
				// Mark the object as not found
				operations.add(createUpdateSyncStateOperation(getObjectUri(local), Contract.SyncState.reading, Contract.SyncState.not_found));
				local.setSyncState(Contract.SyncState.not_found);
				// Update the timestamp on the object
				long currentTime = System.currentTimeMillis();
				operations.add(ContentProviderOperation.newUpdate(getObjectUri(local)).withValue(Contract.Hotspot.Column.last_updated.name(), currentTime).build());
				local.setLastUpdated(currentTime);
				// Fall through
			case read:
			case cached:
			case not_found:
				cached = true;
		}
		return cached;
	}

}
