/*
 * A base content provider that turns each incoming URI into a Route, reads the route's key values
 * out of the URI path, and hands query, insert, update and delete to a RouteProcessor that a
 * subclass builds for that URI. A static UriMatcher maps every Route's path to its ordinal, so
 * matching a URI gives the enum constant directly. Change notification fans out from one changed
 * row to the URIs that name it by local id, server id, owner and name, and the follow and follower
 * views, sometimes querying the local authority to find related rows. KeySelectionRouteProcessor
 * adds the route's key columns and values in front of the caller's selection and arguments.
 */
package com.mivatro.mobile.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.common.Each;
import com.mivatro.mobile.model.Checkin;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractContentProvider extends ContentProvider {

    public static final String replaceFlag = "_insert_or_replace";
    public static final String updateFlag = "_insert_or_update";

    /**
     * Each Route is registered under Contract.authority with its ordinal as the match code, which
     * lets getRoute index Route.values() with the match result; adding a constant registers it
     * here with no further change.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (Route r : Route.values()) {
            uriMatcher.addURI(Contract.authority, r.getPath(), r.ordinal());
        }
    }

    /**
     * Used in place of a null selectionArgs so Arrays.asList always has an array to wrap.
     */
    private static final String[] empty = new String[0];

    /**
     * Sync states that mark a row as needing to reach the network; requiresSyncToNetwork compares
     * a row's sync_state against this list.
     */
    protected static final List<String> syncToNetworkStates = Arrays.asList(
            Contract.SyncState.create.name(),
            Contract.SyncState.read.name(),
            Contract.SyncState.update.name(),
            Contract.SyncState.delete.name()
    );

    private static final String TAG = AbstractContentProvider.class.getName();

    /**
     * Gives the matched route's MIME type, or null for a URI no route matches, because the
     * exception from getRoute is swallowed.
     */
    @Override
    public String getType(Uri uri) {
        String result = null;
        try {
            result = getRoute(uri).getMimeType();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Registers the cursor to observe uri so a later notifyChange on that URI refreshes it;
     * returning the same cursor lets callers use it inline.
     */
    protected Cursor setNotificationUri(Uri uri, Cursor c) {
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Sends one notification with no specific observer, passing syncToNetwork on to the resolver,
     * and returns result unchanged so the call can wrap a return value.
     */
    protected <T> T notifyChange(Uri uri, T result, boolean syncToNetwork) {
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
        return result;
    }

    /**
     * Puts the cursor back at position after the result argument has already been computed,
     * letting an expression read rows and then restore where the caller left the cursor.
     */
    protected <T> T moveCursor(Cursor c, int position, T result) {
        c.moveToPosition(position);
        return result;
    }

    /**
     * With an empty cursor only uri itself is notified; otherwise the first row is read as the
     * route's entity and that entity's own URIs are notified instead of uri. Because Java
     * evaluates arguments first, each case reads the row before moveCursor restores the caller's
     * start position. Follower routes and any route not listed reach default and throw
     * IllegalStateException.
     */
    protected <T> T notifyChange(Uri uri, Route route, Cursor cursor, T result, boolean syncToNetwork) throws RemoteException {
        T notifyResult;
        int start = cursor.getPosition();
        if (!cursor.moveToFirst()) {
            notifyResult = notifyChange(uri, result, syncToNetwork);
        } else {
            switch (route) {
                case hotspots:
                case hotspot_by_id:
                case hotspot_by_local_id:
                case hotspot_by_name_address:
                case hotspot_by_owner_id_name:
                    notifyResult = moveCursor(
                            cursor,
                            start,
                            notifyChange(HotspotUtils.fromCursor(cursor, Contract.Hotspot.idProjection), result, syncToNetwork));
                    break;
                case users:
                case user_by_id:
                case user_by_local_id:
                    notifyResult = moveCursor(
                            cursor,
                            start,
                            notifyChange(UserUtils.fromCursor(cursor, Contract.User.idProjection), result, syncToNetwork));
                    break;
                case shares:
                case share_by_local_id:
                case share_by_hotspot_id_user_id:
                case follow_by_local_id:
                    notifyResult = moveCursor(cursor, start, notifyChange(ShareUtils.fromCursor(cursor, Contract.Share.idProjection), result, syncToNetwork));
                    break;
                case follow_by_hotspot_id:
                case follow_by_owner_id_name:
                case follows:
                    // For follow routes the cursor is read twice, once through a hotspot mapping
                    // and once through a share mapping; the inner moveCursor to 0 after the
                    // hotspot read makes the share mapping start from the first row again.
                    notifyResult = moveCursor(cursor, start, notifyChange(
                            moveCursor(cursor, 0, HotspotUtils.fromCursor(HotspotUtils.createFollowMappingCursor(cursor), Contract.Hotspot.idProjection)),
                            moveCursor(cursor, 0, ShareUtils.fromCursor(ShareUtils.createFollowMappingCursor(cursor), Contract.Share.idProjection)),
                            result,
                            syncToNetwork));
                    break;
                case checkin_by_hotspot_id_user_id:
                case checkin_by_hotspot_id:
                case checkin_by_local_id:
                case checkins:
                    notifyResult = moveCursor(cursor, start, notifyChange(CheckinUtils.fromCursor(cursor, Contract.Checkin.idProjection), result, syncToNetwork));
                    break;
                default:
                    throw new IllegalStateException("route fell through");
            }
        }
        return notifyResult;
    }


    /**
     * The share is notified only when its hotspot, user and share ids are all set, since the share
     * notifier dereferences hotspot and user ids; its return value is dropped and the hotspot
     * notifier's result is returned.
     */
    protected <T> T notifyChange(Hotspot hotspot, Share share, T result, boolean syncToNetwork) throws RemoteException {
        if (share.getHotspotId() != null && share.getUserId() != null && share.getShareId() != null) {
            notifyChange(share, result, syncToNetwork);
        }
        return notifyChange(hotspot, result, syncToNetwork);
    }

    /**
     * The local id is always notified, so getId must not be null. Server-id and follow-by-hotspot
     * URIs need a hotspot id, and owner/name URIs need a non-null, non-zero user id plus a name.
     * Example: id 5, hotspot id null, user id 0 notifies only the local item URI.
     */
    protected <T> T notifyChange(Hotspot hotspot, T result, boolean syncToNetwork) {
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.notifyChange(Contract.Hotspot.itemUri(hotspot.getId().intValue()), null, syncToNetwork);
        if (hotspot.getHotspotId() != null) {
            contentResolver.notifyChange(Contract.Hotspot.itemUri(hotspot.getHotspotId().longValue()), null, syncToNetwork);
            contentResolver.notifyChange(Contract.Follow.itemByHotspotUri(hotspot.getHotspotId().longValue()), null, syncToNetwork);
        }
        if (hotspot.getUserId() != null && 0L != hotspot.getUserId() && hotspot.getName() != null) {
            contentResolver.notifyChange(Contract.Hotspot.itemUri(hotspot.getUserId().longValue(), hotspot.getName()), null, syncToNetwork);
            contentResolver.notifyChange(Contract.Follow.itemUri(hotspot.getUserId().longValue(), hotspot.getName()), null, syncToNetwork);
        }
        return result;
    }

    /**
     * Notifies the user's local and server item URIs and the follow list by user, then queries the
     * local authority for this user's shares and notifies one follower URI per share that has both
     * hotspot and user ids. The user id must be non-null because it is dereferenced for every URI.
     */
    protected <T> T notifyChange(User user, T result, boolean syncToNetwork) throws RemoteException {
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.notifyChange(Contract.User.itemUri(user.getId().intValue()), null, syncToNetwork);
        contentResolver.notifyChange(Contract.User.itemUri(user.getUserId().longValue()), null, syncToNetwork);
        contentResolver.notifyChange(Contract.Follow.contentByUserUri(user.getUserId().longValue()), null, syncToNetwork);
        ContentProviderClient local = contentResolver.acquireContentProviderClient(Contract.authorityLocal);
        try {
            // Only the id projection is read, which is all ShareUtils.fromCursor needs for the
            // hotspot and user ids.
            Cursor c = new QueryBuilder(Contract.Share.contentUri, Contract.Share.idProjection)
                    .where(Contract.Share.Column.user_id, user.getUserId().toString())
                    .exec(local);
            try {
                while (c.moveToNext()) {
                    Share share = ShareUtils.fromCursor(c);
                    if (share.getHotspotId() != null && share.getUserId() != null) {
                        contentResolver.notifyChange(Contract.Follower.itemUri(share.getHotspotId().longValue(), share.getUserId().longValue()), null, syncToNetwork);
                    }
                }
            } finally {
                // Closing in finally and releasing the client in the outer finally keep both from
                // leaking if a notification throws mid-loop.
                c.close();
            }
        } finally {
            local.release();
        }
        return result;
    }

    /**
     * Notifies the share by local id, by hotspot and user, the follow list for its hotspot and the
     * matching follower URI, so id, hotspot id and user id must all be non-null. It then looks up
     * the hotspot by server id locally to also notify the follow URI addressed by owner and name.
     */
    protected <T> T notifyChange(Share share, T result, boolean syncToNetwork) throws RemoteException {
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.notifyChange(Contract.Share.itemUri(share.getId().intValue()), null, syncToNetwork);
        contentResolver.notifyChange(Contract.Share.itemUri(share.getHotspotId().longValue(), share.getUserId().longValue()), null, syncToNetwork);
        contentResolver.notifyChange(Contract.Follow.itemByHotspotUri(share.getHotspotId().longValue()), null, syncToNetwork);
        contentResolver.notifyChange(Contract.Follower.itemUri(share.getHotspotId().longValue(), share.getUserId().longValue()), null, syncToNetwork);
        ContentProviderClient local = contentResolver.acquireContentProviderClient(Contract.authorityLocal);
        try {
            Cursor c = new QueryBuilder(Contract.Hotspot.itemUri(share.getHotspotId().longValue()), Contract.Hotspot.idProjection).exec(local);
            try {
                // Only the first matching hotspot row is used; with no local row the owner/name
                // follow URI is simply not notified.
                if (c.moveToFirst()) {
                    Hotspot hotspot = HotspotUtils.fromCursor(c);
                    // Unlike the hotspot notifier, a user id of 0 still passes this check.
                    if (hotspot.getUserId() != null && hotspot.getName() != null) {
                        contentResolver.notifyChange(Contract.Follow.itemUri(hotspot.getUserId().longValue(), hotspot.getName()), null, syncToNetwork);
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            local.release();
        }
        return result;
    }

    /**
     * Notifies the checkin by local id and the checkin collection for its hotspot and user; id,
     * hotspot id and user id must all be non-null.
     */
    protected <T> T notifyChange(Checkin checkin, T result, boolean syncToNetwork) throws RemoteException {
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.notifyChange(Contract.Checkin.itemUri(checkin.getId().intValue()), null, syncToNetwork);
        contentResolver.notifyChange(Contract.Checkin.contentUri(checkin.getHotspotId().longValue(), checkin.getUserId().longValue()), null, syncToNetwork);
        return result;
    }


    /**
     * Each of the four data methods builds a processor for the URI and delegates; a
     * RemoteException becomes an SQLException carrying only its message, while unmatched URIs and
     * bad numeric segments surface as the processor constructor's own exceptions.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        try {
            result = createRouteProcessor(uri, selection, selectionArgs).query(projection, sortOrder);
        } catch (RemoteException e) {
            throw new SQLException(e.getMessage());
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) throws SQLException {
        Uri result = null;
        try {
            // Insert passes no selection, so a key-selection processor's selection is made from
            // the URI keys alone.
            result = createRouteProcessor(uri, null, null).insert(values);
        } catch (RemoteException e) {
            throw new SQLException(e.getMessage());
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        try {
            result = createRouteProcessor(uri, selection, selectionArgs).update(values);
        } catch (RemoteException e) {
            throw new SQLException(e.getMessage());
        }
        return result;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        try {
            result = createRouteProcessor(uri, selection, selectionArgs).delete();
        } catch (RemoteException e) {
            throw new SQLException(e.getMessage());
        }
        return result;
    }

    /**
     * Subclasses choose the processor for a URI; its constructor resolves the route and path
     * parameters before any operation runs.
     */
    protected abstract RouteProcessor createRouteProcessor(Uri uri, String selection, String[] selectionArgs);

    /**
     * Parses the route's key values from the URI, in the same order as the route's columnEnums, so
     * setContentValuesForRoute and KeySelectionRouteProcessor can pair them by index. Local _id
     * keys become Integer, server ids Long, names and addresses String; a non-numeric segment
     * throws NumberFormatException. Routes without keys give an empty array.
     */
    protected Object[] getRouteParameters(Route route, Uri uri) {
        List<Object> result = new ArrayList<>();
        List<String> pathSegments = uri.getPathSegments();
        switch (route) {
            case hotspot_by_id:
            case user_by_id:
            case checkin_by_hotspot_id:
                result.add(Long.parseLong(uri.getLastPathSegment()));
                break;
            case hotspot_by_local_id:
            case user_by_local_id:
            case share_by_local_id:
            case follow_by_local_id:
            case checkin_by_local_id:
                result.add(Integer.parseInt(uri.getLastPathSegment()));
                break;
            // Segment 1 is the literal by-address, so name and address are segments 2 and 3.
            case hotspot_by_name_address:
                result.add(pathSegments.get(2));
                result.add(pathSegments.get(3));
                break;
            // The route path prefix is segment 0, so a URI ending in the prefix, 42, Home yields
            // the Long 42 and the String Home.
            case hotspot_by_owner_id_name:
            case follow_by_owner_id_name:
                result.add(Long.parseLong(pathSegments.get(1)));
                result.add(pathSegments.get(2));
                break;
            case share_by_hotspot_id_user_id:
            case follower:
            case checkin_by_hotspot_id_user_id:
                result.add(Long.parseLong(pathSegments.get(1)));
                result.add(Long.parseLong(pathSegments.get(2)));
                break;
            case follow_by_hotspot_id:
                result.add(Long.parseLong(uri.getLastPathSegment()));
                break;
            case followers:
                result.add(Long.parseLong(uri.getLastPathSegment()));
                break;
            default:
                break;
        }
        return result.toArray();
    }

    /**
     * Makes the content values agree with the URI keys: a missing key column is filled from the
     * matching parameter, a present one must equal it. The parameter count must match the route's
     * column count or IllegalStateException is thrown.
     */
    protected void setContentValuesForRoute(Route route, Object[] params, ContentValues values) {
        Contract.ColumnEnum[] cols = route.getColumnEnums();
        if (params.length != cols.length) {
            throw new IllegalStateException("Missing route parameters");
        }
        for (Each.Indexed<Contract.ColumnEnum> e : Each.withIndex(cols)) {
            String col = e.value.name();
            Object val = values.get(col);
            if (val == null) {
                Object param = params[e.index];
                if (param instanceof String) {
                    values.put(col, (String)param);
                } else if (param instanceof Integer) {
                    values.put(col, (Integer)param);
                } else if (param instanceof Long) {
                    values.put(col, (Long)param);
                } else {
                    throw new IllegalArgumentException("Unsupported param type");
                }
            } else {
                // equals also compares types, so a user_id put as Integer 7 against the Long 7
                // parsed from the URI counts as a mismatch and throws.
                if (!val.equals(params[e.index])) {
                    throw new IllegalArgumentException("Content values route mismatch");
                }
            }
        }
    }

    /**
     * Reads sync_state by the Hotspot column name for every entity; a missing or null state is not
     * in the list, so the result is false.
     */
    protected boolean requiresSyncToNetwork(ContentValues values) {
        return syncToNetworkStates.contains(values.getAsString(Contract.Hotspot.Column.sync_state.name()));
    }

    /**
     * Returns the string id projection for a route's entity family; every current route has a
     * case, so null comes back only for a route added without one.
     */
    protected String[] getIdProjection(Route route) {
        String[] result = null;
        switch (route) {
            case hotspots:
            case hotspot_by_id:
            case hotspot_by_local_id:
            case hotspot_by_name_address:
            case hotspot_by_owner_id_name:
                result = Contract.Hotspot.idProjectionString;
                break;
            case users:
            case user_by_id:
            case user_by_local_id:
                result = Contract.User.idProjectionString;
                break;
            case shares:
            case share_by_local_id:
            case share_by_hotspot_id_user_id:
                result = Contract.Share.idProjectionString;
                break;
            case follow_by_local_id:
            case follow_by_hotspot_id:
            case follow_by_owner_id_name:
            case follows:
                result = Contract.Follow.idProjectionString;
                break;
            case followers:
            case follower:
                result = Contract.Follower.idProjectionString;
                break;
            case checkin_by_hotspot_id_user_id:
            case checkin_by_hotspot_id:
            case checkin_by_local_id:
            case checkins:
                result = Contract.Checkin.idProjectionString;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * An unmatched URI makes UriMatcher return NO_MATCH, which is -1; indexing values() with it
     * throws, and that is reported as UnsupportedOperationException naming the URI.
     */
    protected Route getRoute(Uri uri) {
        try {
            return Route.values()[uriMatcher.match(uri)];
        } catch (Exception e) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Each route holds a MIME type, a table, a path pattern under the authority, and its key
     * columns in the order their values appear in the path; the ordinal doubles as the UriMatcher
     * code.
     */
    protected enum Route {
        hotspots(
                Contract.Hotspot.collectionMimeType,
                Contract.Table.hotspots,
                Contract.Hotspot.path
        ),
        hotspot_by_id(
                Contract.Hotspot.itemMimeType,
                Contract.Table.hotspots,
                Contract.Hotspot.path + "/#",
                Contract.Hotspot.Column.hotspot_id
        ),
        hotspot_by_local_id(
                Contract.Hotspot.itemMimeType,
                Contract.Table.hotspots,
                Contract.Hotspot.path + "/_/#",
                Contract.Hotspot.Column._id
        ),
        hotspot_by_owner_id_name(
                Contract.Hotspot.itemMimeType,
                Contract.Table.hotspots,
                Contract.Hotspot.path + "/#/*",
                Contract.Hotspot.Column.user_id,
                Contract.Hotspot.Column.name
        ),
        /**
         * The literal by-address segment keeps this pattern apart from the owner-id and name
         * pattern, whose first wildcard is numeric.
         */
        hotspot_by_name_address(
                Contract.Hotspot.itemMimeType,
                Contract.Table.hotspots,
                Contract.Hotspot.path + "/by-address/*/*",
                Contract.Hotspot.Column.name,
                Contract.Hotspot.Column.bssid
        ),
        users(
                Contract.User.collectionMimeType,
                Contract.Table.users,
                Contract.User.path
        ),
        user_by_id(
                Contract.User.itemMimeType,
                Contract.Table.users,
                Contract.User.path + "/#",
                Contract.User.Column.user_id
        ),
        user_by_local_id(
                Contract.User.itemMimeType,
                Contract.Table.users,
                Contract.User.path + "/_/#",
                Contract.User.Column._id
        ),
        shares(
                Contract.Share.collectionMimeType,
                Contract.Table.shares,
                Contract.Share.path
        ),
        share_by_local_id(
                Contract.Share.itemMimeType,
                Contract.Table.shares,
                Contract.Share.path + "/_/#",
                Contract.Share.Column._id
        ),
        share_by_hotspot_id_user_id(
                Contract.Share.itemMimeType,
                Contract.Table.shares,
                Contract.Share.path + "/#/#",
                Contract.Share.Column.hotspot_id,
                Contract.Share.Column.user_id
        ),
        /**
         * Follow routes are keyed by Hotspot columns, and follow_by_local_id by the Share _id
         * column, though the rows come from the follows table.
         */
        follow_by_owner_id_name(
                Contract.Follow.itemMimeType,
                Contract.Table.follows,
                Contract.Follow.path + "/#/*",
                Contract.Hotspot.Column.user_id,
                Contract.Hotspot.Column.name
        ),
        follow_by_hotspot_id(
                Contract.Follow.itemMimeType,
                Contract.Table.follows,
                Contract.Follow.path + "/hotspot/#",
                Contract.Hotspot.Column.hotspot_id
        ),
        follow_by_local_id(
                Contract.Follow.itemMimeType,
                Contract.Table.follows,
                Contract.Follow.path + "/_/#",
                Contract.Share.Column._id
        ),
        follows(
                Contract.Follow.collectionMimeType,
                Contract.Table.follows,
                Contract.Follow.path
        ),
        followers(
                Contract.Follower.collectionMimeType,
                Contract.Table.followers,
                Contract.Follower.path + "/#",
                Contract.Hotspot.Column.hotspot_id
        ),
        follower(
                Contract.Follower.itemMimeType,
                Contract.Table.followers,
                Contract.Follower.path + "/#/#",
                Contract.Hotspot.Column.hotspot_id,
                Contract.Hotspot.Column.user_id
        ),
        checkins(
                Contract.Checkin.collectionMimeType,
                Contract.Table.checkins,
                Contract.Checkin.path
        ),
        /**
         * Filtering checkins by hotspot, alone or with a user, still gives a collection MIME type;
         * only lookup by local id is an item.
         */
        checkin_by_hotspot_id(
                Contract.Checkin.collectionMimeType,
                Contract.Table.checkins,
                Contract.Checkin.path + "/#",
                Contract.Checkin.Column.hotspot_id
        ),
        checkin_by_hotspot_id_user_id(
                Contract.Checkin.collectionMimeType,
                Contract.Table.checkins,
                Contract.Checkin.path + "/#/#",
                Contract.Checkin.Column.hotspot_id,
                Contract.Checkin.Column.user_id
        ),
        checkin_by_local_id(
                Contract.Checkin.itemMimeType,
                Contract.Table.checkins,
                Contract.Checkin.path + "/_/#",
                Contract.Checkin.Column._id
        );

        private String path;
        private String mimeType;
        private Contract.Table table;
        private Contract.ColumnEnum[] columnEnums;

        public String getMimeType() {
            return mimeType;
        }

        public String getPath() {
            return path;
        }

        Route(
                String mimeType,
                Contract.Table table,
                String path,
                Contract.ColumnEnum... columnEnums
        ) {
            this.mimeType = mimeType;
            this.path = path;
            this.table = table;
            this.columnEnums = columnEnums;
        }

        public Contract.ColumnEnum[] getColumnEnums() {
            return columnEnums;
        }

        public String getTableName() {
            return table.name();
        }

        public Contract.Table getTable() {
            return table;
        }
    }

    /**
     * An inner class, so processors can call the provider's routing and notification helpers. The
     * constructor resolves the route and parameters eagerly, so an unknown URI or malformed key
     * fails before any operation is attempted.
     */
    protected abstract class RouteProcessor {
        Uri uri;
        String selection;
        String[] selectionArgs;
        Route route;
        Object[] params;

        public RouteProcessor(Uri uri, String selection, String[] selectionArgs) {
            this.uri = uri;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            route = getRoute(uri);
            params = getRouteParameters(route, uri);
        }

        abstract Cursor query(String[] projection, String sortOrder) throws RemoteException;

        abstract Uri insert(ContentValues values) throws RemoteException;

        abstract int update(ContentValues values) throws RemoteException;

        abstract int delete() throws RemoteException;
    }

    /**
     * Combines the URI keys with the caller's filter: the selection joins the route's key-column
     * clause and the caller's selection through CursorUtils.and, and the key values come first in
     * the arguments so they line up with the key placeholders. Example:
     * share_by_hotspot_id_user_id for 12 and 34 with caller args [x] gives args [12, 34, x].
     */
    protected abstract class KeySelectionRouteProcessor extends RouteProcessor {
        String keySelection;
        String[] keySelectionArgs;

        public KeySelectionRouteProcessor(Uri uri, String selection, String[] selectionArgs) {
            super(uri, selection, selectionArgs);
            // This local keySelection shadows the field; the combined selection below is built
            // from this local string, which is never null.
            String keySelection = CursorUtils.and(route.getColumnEnums());
            List<String> keyArgs = new ArrayList<>();
            for (Each.Indexed<Object> e : Each.withIndex(params)) {
                keyArgs.add(e.index, e.value.toString());
            }
            // The key-only fields become null when the route has no keys, and the caller's
            // selection then passes through on its own.
            this.keySelectionArgs = keyArgs.isEmpty() ? null : keyArgs.toArray(new String[keyArgs.size()]);
            this.keySelection = keySelection.isEmpty() ? null : keySelection;
            this.selection = CursorUtils.and(new String[]{keySelection, selection});
            {
                // Arrays.asList is fixed-size, so it is copied into an ArrayList before addAll
                // inserts the key args at the front.
                List<String> args = new ArrayList<>(Arrays.asList(selectionArgs == null ? empty : selectionArgs));
                args.addAll(0, keyArgs);
                this.selectionArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);
            }
        }
    }
}
