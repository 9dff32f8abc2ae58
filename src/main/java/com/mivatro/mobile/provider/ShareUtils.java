/*
 * Converts share rows between a content provider and Share objects. fromCursor copies chosen
 * columns of the current cursor row into a Share, and toContentValues writes the Share back out
 * for insert and update through a ContentProviderClient. find reads one row by hotspot and user
 * id, listFromCursor reads every remaining row, and getUri chooses the target URI for update and
 * delete. createFollowMappingCursor wraps a cursor so that names in the follow share column set
 * are looked up with a "share_" prefix.
 */
package com.mivatro.mobile.provider;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.model.Share;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareUtils extends CursorUtils
{
    // Follow mapped columns
    private static Set<String> remapColumns = new HashSet<String> (
            Arrays.asList (
                    Contract.createProjection (Contract.Follow.shareMapColumns)
            )
    );

    public static MappingCursor createFollowMappingCursor (Cursor cursor)
    {
        return new MappingCursor (cursor)
        {
            @Override
            public String map (String name)
            {
                // A name n found in remapColumns is looked up as "share_n", and any other name
                // passes through unchanged.
                return remapColumns.contains (name) ? "share_" + name : name;
            }
        };
    }

    /**
     * Returns null when the query gives no row. The same columns set both the query projection and
     * the fields copied, so unlisted fields keep the values of a new Share.
     */
    public static Share find (ContentProviderClient client, Long hotspotId, Long userId, Contract.Share.Column... columns)
    throws RemoteException
    {
        Share share = null;

        // See if we can find the record
        Cursor cursor =
                new QueryBuilder (
                        Contract.Share.itemUri (hotspotId, userId),
                        columns
                ).exec (client);
        // The finally block closes the cursor even when fromCursor throws, for example from
        // SyncState.valueOf on an unknown string.
        try
        {
            // Only the first row is read, and any further rows are ignored.
            if (cursor.moveToFirst ())
            {
                share = fromCursor (cursor, columns);
            }
        }
        finally
        {
            cursor.close ();
        }
        return share;
    }

    /**
     * Reads from the cursor's current position onward with every column, because no columns are
     * passed. A fresh cursor sits before the first row, so it yields all rows. The cursor is left
     * at its end and is not closed here.
     */
    public static List<Share> listFromCursor (Cursor cursor)
    {
        List<Share> list = new ArrayList<Share> ();
        while (cursor.moveToNext ())
        {
            list.add (fromCursor (cursor));
        }
        return list;
    }

    /**
     * Construct a new instance and populate it with the values from a given cursor.
     */
    public static Share fromCursor (Cursor cursor, Contract.Share.Column... columns)
    {
        return fromCursor (cursor, new Share (), columns);
    }

    /**
     * Populate an existing instance with the values from a given cursor.
     */
    public static Share fromCursor (Cursor cursor, Share share, Contract.Share.Column... columns)
    {
        // Passing no columns means copying all of them. In that case set stays null, and the
        // short-circuit in each "all ||" test keeps set.contains from running on null.
        boolean all = columns.length == 0;
        Set<Contract.Share.Column> set = all ? null : new HashSet<Contract.Share.Column> (Arrays.asList (columns));

        // Fields are read in the enum's declaration order. A Column constant with no case below is
        // silently skipped.
        for (Contract.Share.Column column : Contract.Share.Column.values ())
        {
            switch (column)
            {
                case _id:
                {
                    if (all || set.contains (Contract.Share.Column._id))
                    {
                        // _id is read as an Integer, while the other id columns are Longs.
                        share.setId (getCursorInteger (cursor, Contract.Share.Column._id));
                    }
                    break;
                }

                case hotspot_id:
                {
                    if (all || set.contains (Contract.Share.Column.hotspot_id))
                    {
                        share.setHotspotId (getCursorLong (cursor, Contract.Share.Column.hotspot_id));
                    }
                    break;
                }

                case user_id:
                {
                    if (all || set.contains (Contract.Share.Column.user_id))
                    {
                        share.setUserId (getCursorLong (cursor, Contract.Share.Column.user_id));
                    }
                    break;
                }

                case share_id:
                {
                    if (all || set.contains (Contract.Share.Column.share_id))
                    {
                        share.setShareId (getCursorLong (cursor, Contract.Share.Column.share_id));
                    }
                    break;
                }

                case share_state:
                {
                    if (all || set.contains (Contract.Share.Column.share_state))
                    {
                        share.setShareState (getCursorString (cursor, Contract.Share.Column.share_state));
                    }
                    break;
                }

                case follow_state:
                {
                    if (all || set.contains (Contract.Share.Column.follow_state))
                    {
                        share.setFollowState (getCursorString (cursor, Contract.Share.Column.follow_state));
                    }
                    break;
                }

                case last_updated:
                {
                    if (all || set.contains (Contract.Share.Column.last_updated))
                    {
                        share.setLastUpdated (getCursorLong (cursor, Contract.Share.Column.last_updated));
                    }
                    break;
                }

                case sync_state:
                {
                    if (all || set.contains (Contract.Share.Column.sync_state))
                    {
                        String s = getCursorString (cursor, Contract.Share.Column.sync_state);
                        // A null stays null. Any other text must match a SyncState constant name
                        // exactly, as toContentValues writes it with name(), or valueOf throws
                        // IllegalArgumentException.
                        share.setSyncState (s != null ? Contract.SyncState.valueOf (s) : null);
                    }
                    break;
                }

                case shared_key:
                {
                    if (all || set.contains (Contract.Share.Column.shared_key))
                    {
                        share.setSharedKey (getCursorString (cursor, Contract.Share.Column.shared_key));
                    }
                    break;
                }
            }
        }

        return share;
    }

    /**
     * Puts every column except _id, null values included. An update therefore sends each field of
     * the Share, not just the ones that changed.
     */
    public static ContentValues toContentValues (Share share)
    {
        ContentValues values = new ContentValues ();
        for (Contract.Share.Column column : Contract.Share.Column.values ())
        {
            switch (column)
            {
                // _id is never sent, and insert takes the id from the returned URI instead.
                case _id:
                    break; // Ignore _id
                case hotspot_id:
                    values.put (Contract.Share.Column.hotspot_id.name (), share.getHotspotId ());
                    break;
                case user_id:
                    values.put (Contract.Share.Column.user_id.name (), share.getUserId ());
                    break;
                case share_id:
                    values.put (Contract.Share.Column.share_id.name (), share.getShareId ());
                    break;
                case share_state:
                    values.put (Contract.Share.Column.share_state.name (), share.getShareState ());
                    break;
                case follow_state:
                    values.put (Contract.Share.Column.follow_state.name (), share.getFollowState ());
                    break;
                case last_updated:
                    values.put (Contract.Share.Column.last_updated.name (), share.getLastUpdated ());
                    break;
                case sync_state:
                    values.put (Contract.Share.Column.sync_state.name (), share.getSyncState () != null ? share.getSyncState ().name () : null);
                    break;
                case shared_key:
                    values.put (Contract.Share.Column.shared_key.name (), share.getSharedKey ());
                    break;
            }
        }
        return values;
    }

    public static Uri insert (ContentProviderClient client, Share share)
    throws RemoteException
    {
        Uri uri = client.insert (Contract.Share.contentUri, toContentValues (share));
        if (uri != null)
        {
            // The last path segment must parse as an int, or NumberFormatException is thrown. A
            // null URI leaves the id unchanged.
            share.setId (Integer.parseInt (uri.getLastPathSegment ()));
        }
        return uri;
    }

    public static int update (ContentProviderClient client, Share share)
    throws RemoteException
    {
        // There is no selection, so the URI from getUri alone decides which rows change. The
        // return value is the count the provider reports.
        return client.update (getUri (share), toContentValues (share), null, null);
    }

    public static int delete (ContentProviderClient client, Share share)
    throws RemoteException
    {
        return client.delete (getUri (share), null, null);
    }

    public static Uri getUri (Share share)
    {
        // The _id URI is used when it is known. Otherwise the hotspot and user pair is used, so a
        // Share that was never inserted or read with _id can still be updated or deleted.
        return share.getId () != null
                ? Contract.Share.itemUri (share.getId ())
                : Contract.Share.itemUri (share.getHotspotId (), share.getUserId ());
    }
}
