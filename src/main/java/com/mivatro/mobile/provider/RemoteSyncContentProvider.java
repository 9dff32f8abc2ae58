/*
 * Acts as a front provider over a local content provider and marks every write with a sync state
 * so that a background sync can send it upstream or fetch data. Each request gets a route
 * processor that passes the query or write through a ContentProviderClient for the local
 * authority. Around that call, it sets sync_state and related columns, starts a resync of the
 * route's table through the application, and returns the result. A query for a single,
 * URI-identified row that finds nothing inserts a placeholder row marked read and returns it at
 * once, and a sync then fills the row in.
 */
package com.mivatro.mobile.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.model.Share.FollowState;
import com.mivatro.mobile.provider.Contract.Follow;
import com.mivatro.mobile.provider.Contract.Hotspot;
import com.mivatro.mobile.provider.Contract.Share;
import com.mivatro.mobile.provider.Contract.SyncState;
import com.mivatro.mobile.provider.Contract.Table;
import com.mivatro.mobile.provider.Contract.User;

public class RemoteSyncContentProvider extends AbstractContentProvider
{
    /**
     * Name of a URI query parameter. When its value is exactly "true", a query for a single known
     * row marks that row for re-reading and starts a resync.
     */
    public static final String refresh = "refresh";

    /**
     * Acquired in onCreate and used by every route processor for each call to the local provider.
     */
    private ContentProviderClient client;

    public RemoteSyncContentProvider()
    {
        super();
    }

    @Override
    protected Cursor setNotificationUri(Uri uri, Cursor c)
    {
        // Cursors from the local provider already carry their notification URI; they are returned
        // as given.
        return c;
    }

    /**
     * Returns the result unchanged and notifies nobody, so each notifyChange call below only
     * passes the count or URI back to the caller.
     */
    @Override
    protected <T> T notifyChange(Uri uri, T result, boolean syncToNetwork)
    {
        return result;
    }

    @Override
    protected RouteProcessor createRouteProcessor(Uri uri, String selection, String[] selectionArgs)
    {
        // The uri, selection, selectionArgs, route and params used below come from RouteProcessor.
        return new RouteProcessor(uri, selection, selectionArgs)
        {

            @Override
            Cursor query(String[] projection, String sortOrder) throws RemoteException
            {
                // Rebuilds the incoming query unchanged on a QueryBuilder and runs it against the
                // local provider.
                QueryBuilder b = null;
                if (projection != null)
                {
                    b = new QueryBuilder(uri, projection);
                }
                else
                {
                    b = new QueryBuilder(uri);
                }

                if (selection != null)
                {
                    b.where(selection, selectionArgs);
                }

                if (sortOrder != null)
                {
                    b.order(sortOrder);
                }

                Cursor c = b.exec(client);

                // The stub and refresh handling applies only when no selection is given, so the
                // row is identified by the URI alone.
                if (selection == null)
                {
                    switch (route)
                    {
                        case hotspot_by_owner_id_name:
                        case hotspot_by_id:
                        case hotspot_by_name_address:
                        case user_by_id:
                        case follow_by_owner_id_name:
                            // No local row exists yet, so the empty cursor is closed and replaced
                            // with a placeholder row that the sync will fill.
                            if (c.getCount() == 0)
                            {
                                c.close();
                                return syncRead(uri, projection);
                            }
                            else if (1 == c.getCount())
                            {
                                // The comparison is case-sensitive, so "True" or "1" does not
                                // trigger a refresh.
                                boolean refresh = Boolean.TRUE.toString().equals(uri.getQueryParameter(RemoteSyncContentProvider.refresh));
                                if (refresh)
                                {
                                    ContentValues values = new ContentValues();
                                    // The cursor is returned to the caller afterwards, so its
                                    // position is saved and restored around reading the first
                                    // row's state.
                                    int position = c.getPosition();
                                    c.moveToFirst();
                                    SyncState cState = CursorUtils.getCursorState(c);
                                    c.moveToPosition(position);

                                    // Only rows in the not_found or cached state are switched to
                                    // read. For any other state, the update is sent with no
                                    // values.
                                    if (SyncState.not_found == cState || SyncState.cached == cState)
                                    {
                                        values.put(Hotspot.Column.sync_state.name(), SyncState.read.name());
                                    }

                                    client.update(uri, values, selection, selectionArgs);
                                    // Passes uploadOnly as false, so the resync also fetches data,
                                    // not only sends it.
                                    forceResync(false, getResyncResource(route));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return setNotificationUri(uri, c);
            }

            @Override
            Uri insert(ContentValues values) throws RemoteException
            {
                // A row inserted as read or ignored keeps that state. Any other state, or none,
                // becomes create. For example, values carrying sync_state=update are stored as
                // create.
                SyncState state = CursorUtils.getValuesState(values);
                if (state == null
                    || (SyncState.read != state && SyncState.ignored != state))
                {
                    values.put(Hotspot.Column.sync_state.name(), SyncState.create.name());
                }

                // A caller-supplied last_updated is kept. Otherwise, the current time in
                // milliseconds is used.
                if (!values.containsKey(Hotspot.Column.last_updated.name()))
                {
                    values.put(Hotspot.Column.last_updated.name(), System.currentTimeMillis());
                }

                Uri r = client.insert(uri, values);
                return postInsert(r, values);
            }

            private Uri postInsert(Uri result, ContentValues values)
            {
                // Inserts on these hotspot and share routes start an upload-only resync of the
                // route's table.
                if (Route.hotspot_by_owner_id_name == route
                    || Route.hotspot_by_id == route
                    || Route.hotspot_by_name_address == route
                    || Route.hotspot_by_local_id == route
                    || Route.share_by_local_id == route)
                {
                    RemoteSyncContentProvider.this.forceResync(true, route.getTableName());
                    return notifyChange(uri, result, false);
                }
                return notifyChange(uri, result, true);
            }

            @Override
            int update(ContentValues values) throws RemoteException
            {
                // If no row matches, querySyncState reports create. Rows whose state is in
                // noUpdateSyncStates keep their state, and all others become update.
                SyncState cursorState = querySyncState(uri, selection, selectionArgs);
                if (!Contract.noUpdateSyncStates.contains(cursorState))
                {
                    values.put(Hotspot.Column.sync_state.name(), SyncState.update.name());
                }

                if (Route.follow_by_local_id == route)
                {
                    if (values.containsKey(Share.Column.follow_state.name()))
                    {
                        FollowState followState = null;
                        String followStateString = values.getAsString(Share.Column.follow_state.name());
                        if (followStateString != null)
                        {
                            // valueOf throws IllegalArgumentException for a string that is not a
                            // FollowState name.
                            followState = FollowState.valueOf(followStateString);
                        }

                        // Only followed sets wifi_state to create. Any other follow state, or a
                        // null value, sets it to delete.
                        values.put(Hotspot.Column.wifi_state.name(), FollowState.followed == followState
                            ? SyncState.create.name() : SyncState.delete.name());
                        values.put(Follow.Column.hotspot_sync_state.name(), SyncState.none.name());
                    }
                }
                if (Table.hotspots == route.getTable())
                {
                    // A new cached_key clears the hotspot's shared_key and marks its wifi_state as
                    // update.
                    if (values.containsKey(Hotspot.Column.cached_key.name()))
                    {
                        values.putNull(Hotspot.Column.shared_key.name());
                        values.put(Hotspot.Column.wifi_state.name(), SyncState.update.name());
                    }
                }

                int r = client.update(uri, values, selection, selectionArgs);
                return postUpdate(values, r);
            }

            private int postUpdate(ContentValues values, int result) throws RemoteException
            {
                // keep shared key up to date
                switch (route)
                {
                    case hotspot_by_id:
                    case hotspot_by_name_address:
                    case hotspot_by_owner_id_name:
                    case hotspot_by_local_id:
                        if (values.containsKey(Hotspot.Column.cached_key.name()))
                        {
                            // For hotspot_by_id, the id is the route's first parameter. For the
                            // other hotspot routes, it is read from column 0 of a query on the
                            // same URI.
                            long hotspotId = route == Route.hotspot_by_id ? ((Long)params[0]).longValue() :
                                new QueryBuilder(uri, Hotspot.Column.hotspot_id)
                                    .firstLong(client);

                            ContentValues shareValues = new ContentValues();
                            shareValues.putNull(Share.Column.shared_key.name());
                            // The update goes back through this provider, so each share of the
                            // hotspot is also marked for sync by the update path above.
                            RemoteSyncContentProvider.this.update(Share.contentUri, shareValues, Share.Column.hotspot_id.toWhereString(), new String[] {Long
                                .toString(hotspotId)});
                        }
                    // The hotspot cases fall through to here, so they too start an upload-only
                    // resync of their own table.
                    case shares:
                    case share_by_local_id:
                    case share_by_hotspot_id_user_id:
                        forceResync(true, route.getTableName());
                        return notifyChange(uri, result, false);
                    case follow_by_local_id:
                        // Any change of the follow state is uploaded. Without one, control falls
                        // through to the user cases and ends in the general notifyChange below.
                        if (values.containsKey(Share.Column.follow_state.name()))
                        {
                            RemoteSyncContentProvider.this.forceResync(true, Share.tableName);
                            return notifyChange(uri, result, false);
                        }
                    // Only a public_key change starts a user upload. Other user updates break out
                    // to the general notifyChange.
                    case user_by_id:
                    case user_by_local_id:
                        if (values.containsKey(User.Column.public_key.name()))
                        {
                            RemoteSyncContentProvider.this.forceResync(true, User.tableName);
                            return notifyChange(uri, result, false);
                        }
                        break;
                    default:
                        break;
                }
                return notifyChange(uri, result, true);
            }

            @Override
            int delete() throws RemoteException
            {
                ContentValues values = new ContentValues();
                // Deletes on most routes do not remove the row. They mark it with a delete state
                // through an update, so the sync can send the deletion.
                switch (route)
                {
                    case follow_by_hotspot_id:
                    case follower:
                    case follows:
                    case follow_by_owner_id_name:
                    case follow_by_local_id:
                    case followers:
                    case checkin_by_hotspot_id:
                    case checkin_by_hotspot_id_user_id:
                        throw new IllegalStateException("Unsupported delete");
                    case hotspot_by_id:
                    case hotspot_by_name_address:
                    case hotspot_by_owner_id_name:
                    case hotspot_by_local_id:
                        values.put(Hotspot.Column.wifi_state.name(), SyncState.delete.name());
                        values.put(Hotspot.Column.sync_state.name(), SyncState.delete.name());
                        // Hotspot rows are always kept and marked, whatever their current state.
                        // postUpdate then starts the upload.
                        return postUpdate(values, client.update(uri, values, selection, selectionArgs));
                    case user_by_id:
                    case user_by_local_id:
                    case share_by_local_id:
                    case share_by_hotspot_id_user_id:
                    case checkin_by_local_id:
                        // No break, so these routes continue into default with sync_state=delete
                        // already set. Other routes reach default with no values.
                        values.put(Hotspot.Column.sync_state.name(), SyncState.delete.name());
                    default:
                        // A row still in the create state is removed outright. For example, a
                        // share in create state is deleted, while one in read state is updated to
                        // delete.
                        SyncState state = querySyncState(uri, selection, selectionArgs);
                        int r = SyncState.create == state ?
                            postDelete(client.delete(uri, selection, selectionArgs)) :
                            postUpdate(values, client.update(uri, values, selection, selectionArgs));
                        return r;
                    // These cases follow default in the source, but Java matches case labels
                    // regardless of order, so root URIs still reach this throw.
                    case hotspots:
                    case shares:
                    case users:
                    case checkins:
                        throw new IllegalStateException("Unsupported delete of object root uri");
                }
            }

            // Starts an upload-only hotspot resync for hotspot routes, then returns the count.
            int postDelete(int result) throws RemoteException
            {
                switch (route)
                {
                    case hotspot_by_id:
                    case hotspot_by_name_address:
                    case hotspot_by_owner_id_name:
                    case hotspot_by_local_id:
                        RemoteSyncContentProvider.this.forceResync(true, Hotspot.tableName);
                        break;
                    default:
                        break;
                }
                return notifyChange(uri, result, false);
            }
        };
    }

    private Cursor syncRead(Uri uri, String... projection) throws RemoteException
    {
        Cursor c = insertReadStub(uri, projection);
        // The stub is built here rather than by the local provider, so it gets its URI here, and
        // the loader reloads when the sync fills the row in.
        c = super.setNotificationUri(uri, c);
        return c;
    }

    private Cursor insertReadStub(Uri uri, String... projection) throws RemoteException
    {
        return insertReadStub(uri, new ContentValues(), projection);
    }

    /**
     * Inserts a row holding only sync_state=read. It returns an in-memory cursor built from those
     * values plus the new _id, and triggers a resync that is not upload-only. For example, an
     * insert returning .../42 gives _id 42.
     */
    private Cursor insertReadStub(Uri uri, ContentValues values, String... projection) throws RemoteException
    {
        values.put(Hotspot.Column.sync_state.name(), SyncState.read.name());
        Uri stub = client.insert(uri, values);
        ContentValues stubValues = new ContentValues(values);
        // Integer.parseInt throws NumberFormatException if the returned URI does not end in a
        // number.
        stubValues.put(Hotspot.Column._id.name(), Integer.parseInt(stub.getLastPathSegment()));
        Cursor c = CursorUtils.createValuesCursor(stubValues, projection);
        return forceResync(uri, false, c);
    }

    private <T> T forceResync(Uri uri, boolean uploadOnly, T result)
    {
        forceResync(uploadOnly, getResyncResource(getRoute(uri)));
        return result;
    }

    /**
     * Resync resources are named by table, so every route on one table resyncs the same resource.
     */
    private String getResyncResource(Route route)
    {
        return route.getTableName();
    }

    private void forceResync(boolean uploadOnly, String... resources)
    {
        // trigger a resync of the given resources, or of everything if none are given
        Context context = getContext().getApplicationContext();
        // The application context must be a MivaTroApplication, or the cast throws
        // ClassCastException.
        MivaTroApplication app = ((MivaTroApplication)context);
        // Each named resource gets its own forceSync call. With none given, a sync of everything
        // this provider covers is requested.
        if (resources.length > 0)
        {
            for (String resource : resources)
            {
                app.forceSync(resource, uploadOnly, RemoteSyncContentProvider.class);
            }
        }
        else
        {
            app.forceSync(RemoteSyncContentProvider.class);
        }
    }

    /**
     * Reads sync_state from the first matching row. With no match, or a null state, coalesce
     * returns create, so a missing row counts as never synced.
     */
    private SyncState querySyncState(Uri uri, String selection, String[] selectionArgs) throws RemoteException
    {
        Cursor c = new QueryBuilder(uri, Hotspot.Column.sync_state).where(selection, selectionArgs).exec(client);
        try
        {
            SyncState oldState = c.moveToFirst() ? CursorUtils.getCursorState(c) : null;
            oldState = CursorUtils.coalesce(oldState, SyncState.create);
            return oldState;
        }
        finally
        {
            c.close();
        }
    }

    @Override
    public boolean onCreate()
    {
        ContentResolver resolver = getContext().getContentResolver();
        // acquireContentProviderClient returns null if no provider is registered for the
        // authority. The client is not released by the code here.
        client = resolver.acquireContentProviderClient(Contract.authorityLocal);
        return true;
    }
}
