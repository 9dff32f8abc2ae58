/*
 * Syncs checkin rows with the remote REST service using the shared push, pull and state-tracking
 * loop. Locally created checkins are sent along with the highest known checkin_id. The returned
 * list is matched to local rows by a hotspot-user-timestamp key, which yields inserts and full-row
 * updates. Local checkins that are missing remotely are never deleted.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.client.RestApiService;
import com.mivatro.mobile.model.Checkin;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.provider.CheckinUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.CursorUtils;
import com.mivatro.mobile.provider.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CheckinSyncProcessor extends AbstractSyncProcessor<Checkin, String> {

	private RestApiService service;

	public CheckinSyncProcessor(ContentProviderClient client, RestApiService service) {
		super(client, Contract.Checkin.Column.sync_state);
		this.service = service;
	}

	@Override
	protected void collectChanges(Collection<Checkin> changeList, Contract.SyncState state) throws RemoteException {

		// Selects every checkin whose sync_state equals the enum name of the requested state; the
		// cursor is closed even if parsing a row throws.
		Cursor cursor = new QueryBuilder(Contract.Checkin.contentUri, Contract.Checkin.defaultProjection).where(Contract.Checkin.Column.sync_state, state.name()).exec(client);
		try {
			while(cursor.moveToNext())
				changeList.add(CheckinUtils.fromCursor(cursor));
		} finally {
			cursor.close();
		}

	}

	@Override
	protected Uri getContentUri() {
		return Contract.Checkin.contentUri;
	}

	@Override
	protected Uri getObjectUri(Checkin checkin) {
		return Contract.Checkin.itemUri(checkin.getId());
	}

	@Override
	protected List<Checkin> sync(Device device, SyncChangeSet<Checkin, String> changeSet) throws SyncException, RemoteException {
		
		// Stays 0 when no row with a user_id other than "0" exists, so the service receives 0 as
		// the last known id.
		long lastCheckinId = 0;
		// The LIMIT clause is appended to the order string, so at most one row, the largest
		// checkin_id, comes back.
		Cursor cursor = new QueryBuilder(Contract.Checkin.contentUri, Contract.Checkin.Column.checkin_id).whereNot(Contract.Checkin.Column.user_id, "0").order(Contract.Checkin.Column.checkin_id.name() + " DESC LIMIT 1").exec(client);
		try {
			if(cursor.moveToFirst())
				lastCheckinId = cursor.getLong(0);
		} finally {
			cursor.close();
		}

		// Only the created collection is sent; the returned list becomes the remote index for
		// buildRemoteChangeSet.
		return service.syncCheckins(device, changeSet.created, lastCheckinId);
	}

	/**
	 * Matching uses one string key per checkin. Two checkins differ if their lastUpdated or
	 * checkinId differ, with nulls compared by nullEquals.
	 */
	public static ChangeSet.ChangeComparator<Checkin, String> comparator = new ChangeSet.ChangeComparator<Checkin, String>() {

		@Override
		public Set<String> getKeys(Checkin element) {
			HashSet<String> keys = new HashSet<String>();
			keys.addAll(Arrays.asList(getCheckinKey(element)));
			return keys;
		}

		@Override
		public boolean same(Checkin local, Checkin remote) {
			return CursorUtils.nullEquals(local.getLastUpdated(), remote.getLastUpdated()) && CursorUtils.nullEquals(local.getCheckinId(), remote.getCheckinId());
		}

		@Override
		public void copyToBase(Checkin base, Checkin update) {
			// Starting at the first column, falls through to copy every data field
			switch(Contract.Checkin.Column._id) {
				// _id and sync_state copy nothing, so the local row id and state survive and the
				// update in applyRemoteChanges still targets the local row.
				case _id:
				case sync_state:
				case checkin_id:
					base.setCheckinId(update.getCheckinId());
				case hotspot_id:
					base.setHotspotId(update.getHotspotId());
				case user_id:
					base.setUserId(update.getUserId());
				case timestamp:
					base.setTimestamp(update.getTimestamp());
				case data:
					base.setData(update.getData());
				case last_updated:
					base.setLastUpdated(update.getLastUpdated());
					break;
				default:
					break;
			}
		}

	};

	private static String getCheckinKey(Checkin c) {
		// Builds a key such as "12-7@1500" from hotspot 12, user 7 and timestamp 1500; Locale.US
		// keeps the digits stable under any default locale.
		return String.format(Locale.US, "%d-%d@%d", c.getHotspotId(), c.getUserId(), c.getTimestamp());
	}

	private Map<String, Checkin> queryCheckinsByKey() throws RemoteException {

		// If two local rows share a key, the later row replaces the earlier one, so only the later
		// row can be matched.
		Map<String, Checkin> dbHash = new LinkedHashMap<String, Checkin>();
		
		Cursor cursor = new QueryBuilder(Contract.Checkin.contentUri, Contract.Checkin.defaultProjection).exec(client);
		try {
			while(cursor.moveToNext()) {
				Checkin c = CheckinUtils.fromCursor(cursor);
				dbHash.put(getCheckinKey(c), c);
			}	
		} finally {
			cursor.close();
		}

		return dbHash;
	}

	@Override
	protected ChangeSet<Checkin, String> buildRemoteChangeSet(List<Checkin> index) throws RemoteException {

		// Remote checkins with no matching local key become creates. A matched checkin that
		// differs is copied into the local object and listed as an update.
		ChangeSet<Checkin, String> changeSet = ChangeSet.create(queryCheckinsByKey(), index, comparator);

		// Local checkins missing from the remote index are kept, not deleted
		changeSet.deleted.clear();
		return changeSet;
	}

	@Override
	protected ContentValues applyRemoteCreate(Checkin element, ArrayList<ContentProviderOperation> operations) throws SyncException, RemoteException {
		// Returns the full row values, so the base class inserts a new row at the collection URI.
		return CheckinUtils.toContentValues(element);
	}

	@Override
	protected ContentValues applyRemoteUpdate(Checkin element, ArrayList<ContentProviderOperation> operations) throws SyncException, RemoteException {
		// Returns the full row values, which overwrite the matched local row.
		return CheckinUtils.toContentValues(element);
	}

	@Override
	protected ContentValues applyRemoteDelete(Checkin element, ArrayList<ContentProviderOperation> operations) throws SyncException {
		// Remote deletes leave the local checkin unchanged
		return new ContentValues();
	}

}
