/*
 * Syncs user records between the local content provider and the REST service through the hooks of
 * AbstractSyncProcessor. buildLocalChangeSet collects local rows in the read and update sync
 * states. sync sends at most one updated user, plus the read users, to RestApiService.syncUsers.
 * buildRemoteChangeSet then matches the returned users against every local user row, keyed by user
 * id, using the shared comparator. The applyRemote hooks turn each remote user into ContentValues
 * and never add operations to the batch themselves.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.client.RestApiService;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.QueryBuilder;
import com.mivatro.mobile.provider.UserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserSyncProcessor extends AbstractSyncProcessor<User,Long> {

    /**
     * Users are keyed by user id alone. Two versions count as the same only when the local
     * lastUpdated is non-null and equals the remote one, so a local row with a null lastUpdated is
     * always treated as changed.
     */
    protected static ChangeSet.ChangeComparator<User,Long> comparator =
        new ChangeSet.ChangeComparator<User,Long>() {

            @Override
            public Set<Long> getKeys(User element) {
                return new HashSet<Long>(Arrays.asList(element.getUserId()));
            }

            @Override
            public boolean same(User base, User update) {
                return base.getLastUpdated() != null && base.getLastUpdated().equals(update.getLastUpdated());
            }

            @Override
            public void copyToBase(User base, User update) {

                // Falls through from the first column so every field is copied
                switch (Contract.User.Column._id) {
                    // The _id and sync_state cases set nothing themselves, so the base keeps its
                    // own row id and sync state while every following field is overwritten.
                    case _id:
                    case sync_state:
                    case user_id:
                        base.setUserId(update.getUserId());
                    case uid:
                        base.setUid(update.getUid());
                    case first_name:
                        base.setFirstName(update.getFirstName());
                    case last_name:
                        base.setLastName(update.getLastName());
                    case provider:
                        base.setProvider(update.getProvider());
                    case photo_url:
                        base.setPhotoUrl(update.getPhotoUrl());
                    case contact:
                        base.setContact(update.getContact());
                    case public_key:
                        base.setPublicKey(update.getPublicKey());
                    case last_updated:
                        base.setLastUpdated(update.getLastUpdated());
                        break;
                }
            }};

    private RestApiService service;

    public UserSyncProcessor( ContentProviderClient client, RestApiService service ) {
        super(client, Contract.User.Column.sync_state);
        this.service = service;
    }

    @Override
    protected SyncChangeSet<User,Long> buildLocalChangeSet() throws RemoteException {

        SyncChangeSet<User,Long> changeSet = new SyncChangeSet<User,Long>();
        // Both collections are filled by the same column query and differ only in the sync state
        // they select.
        this.collectChanges(changeSet.read, Contract.SyncState.read);
        this.collectChanges(changeSet.updated, Contract.SyncState.update);
        return changeSet;
    }

    @Override
    protected void collectChanges( Collection<User> changeList, Contract.SyncState syncState )
    throws RemoteException {

        // The selection compares the sync_state column with the enum name, for example "update"
        // for Contract.SyncState.update.
        QueryBuilder.Constraints query = new QueryBuilder(
            Contract.User.contentUri,
            Contract.User.defaultProjection
        ).where(Contract.User.Column.sync_state, syncState.name());

        Cursor cursor = query.exec(client);

        try {
            while (cursor.moveToNext()) {
                changeList.add(UserUtils.fromCursor(cursor));
            }
        } finally {
            // Closing in finally releases the cursor even when UserUtils.fromCursor throws partway
            // through the rows.
            cursor.close();
        }
    }

    @Override
    protected Uri getContentUri() {
        return Contract.User.contentUri;
    }

    @Override
    protected Uri getObjectUri(User object) {
        // The item URI uses the local row id, not the server user id, narrowed to int by intValue.
        return Contract.User.itemUri(object.getId().intValue());
    }

    @Override
    protected List<User> sync(Device device, SyncChangeSet<User,Long> changeSet) {

        // Only the first updated user in iteration order is sent, and null is sent when there is
        // none. Further updated users are not passed in this call, while every read user is
        // passed.
        return service.syncUsers( changeSet.updated.isEmpty() ? null : changeSet.updated.iterator().next(),
                                  changeSet.read );
    }

    @Override
    protected ChangeSet<User,Long> buildRemoteChangeSet( List<User> remoteItems )
    throws RemoteException, SyncException {
        // The local side of the comparison is the whole user table, not just the changed rows
        // collected earlier.
        return ChangeSet.create( this.queryUsersById(), remoteItems, comparator );
    }

    private Map<Long, User> queryUsersById()
    throws RemoteException {

        Map<Long, User> dbHash = new LinkedHashMap<Long, User>();
        Cursor cursor = new QueryBuilder(
                Contract.User.contentUri,
                Contract.User.defaultProjection
        ).exec(client);
        try {
            while (cursor.moveToNext()) {
                User user = UserUtils.fromCursor(cursor);
                // If two rows share a user id, the later row replaces the earlier value but keeps
                // the first one's position in the LinkedHashMap.
                dbHash.put(user.getUserId(), user);
            }
        } finally {
            cursor.close();
        }
        return dbHash;
    }

    @Override
    protected ContentValues applyRemoteCreate( User remoteValue,
                                               ArrayList<ContentProviderOperation> batch )
    throws SyncException {
        // Create and update both map the remote user to a full set of column values and leave the
        // batch untouched.
        return UserUtils.toContentValues(remoteValue);
    }

    @Override
    protected ContentValues applyRemoteUpdate( User remoteValue,
                                               ArrayList<ContentProviderOperation> batch )
    throws RemoteException {
        return UserUtils.toContentValues(remoteValue);
    }

    @Override
    protected ContentValues applyRemoteDelete( User localValue,
                                               ArrayList<ContentProviderOperation> batch ) {
        // A remote delete produces no values, and nothing is added to the batch.
        return null;
    }
}
