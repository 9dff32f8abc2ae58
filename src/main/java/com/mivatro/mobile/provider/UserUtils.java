/*
 * Converts user rows between a content provider and User objects, in the same way as the share
 * helpers. fromCursor copies chosen cursor columns into a User, toContentValues writes every
 * column but _id, and insert, update and delete pass those values through a ContentProviderClient.
 * fromContentValues goes the other way, from a ContentValues set into a User. find reads one row
 * by user id, and getUri targets either _id or user_id. createFollowMappingCursor wraps a cursor
 * so that names in the follow user column set are looked up with a "user_" prefix.
 */
package com.mivatro.mobile.provider;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.model.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UserUtils extends CursorUtils
{
    // Follow mapped columns
    private static Set<String> remapColumns = new HashSet<String> (
            Arrays.asList (
                    Contract.createProjection (Contract.Follow.userMapColumns)
            )
    );

    public static MappingCursor createFollowMappingCursor (Cursor cursor)
    {
        return new MappingCursor (cursor)
        {
            @Override
            public String map (String name)
            {
                // A name n in remapColumns is looked up as "user_n", and other names pass through
                // unchanged.
                return remapColumns.contains (name) ? "user_" + name : name;
            }
        };
    }

    /**
     * Returns null when no row matches. The columns limit both the projection and the fields
     * copied. The cursor is closed in finally even if reading the row throws.
     */
    public static User find (ContentProviderClient client, Long userId, Contract.User.Column... columns)
    throws RemoteException
    {
        User user = null;

        // See if we can find the record
        Cursor cursor =
                new QueryBuilder (
                        Contract.User.itemUri (userId),
                        columns
                ).exec (client);
        try
        {
            // Only the first row is used.
            if (cursor.moveToFirst ())
            {
                user = fromCursor (cursor, columns);
            }
        }
        finally
        {
            cursor.close ();
        }
        return user;
    }

    /**
     * Populate an existing instance with the values from a given cursor.
     */
    public static void fromCursor (Cursor cursor, User user, Contract.User.Column... columns)
    {
        // No columns means all columns. set is then null but is never touched, because each test
        // checks all first.
        boolean all = columns.length == 0;
        Set<Contract.User.Column> set = all ? null : new HashSet<Contract.User.Column> (Arrays.asList (columns));

        // Iterates in enum order. A new Column constant needs its own case here, or it is skipped.
        for (Contract.User.Column column : Contract.User.Column.values ())
        {
            switch (column)
            {
                case _id:
                {
                    if (all || set.contains (Contract.User.Column._id))
                    {
                        // _id is read as an Integer, matching the intValue used in getUri.
                        user.setId (getCursorInteger (cursor, Contract.User.Column._id));
                    }
                    break;
                }

                case user_id:
                {
                    if (all || set.contains (Contract.User.Column.user_id))
                    {
                        user.setUserId (getCursorLong (cursor, Contract.User.Column.user_id));
                    }
                    break;
                }

                case uid:
                {
                    if (all || set.contains (Contract.User.Column.uid))
                    {
                        user.setUid (getCursorString (cursor, Contract.User.Column.uid));
                    }
                    break;
                }

                case first_name:
                {
                    if (all || set.contains (Contract.User.Column.first_name))
                    {
                        user.setFirstName (getCursorString (cursor, Contract.User.Column.first_name));
                    }
                    break;
                }

                case last_name:
                {
                    if (all || set.contains (Contract.User.Column.last_name))
                    {
                        user.setLastName (getCursorString (cursor, Contract.User.Column.last_name));
                    }
                    break;
                }

                case provider:
                {
                    if (all || set.contains (Contract.User.Column.provider))
                    {
                        user.setProvider (getCursorString (cursor, Contract.User.Column.provider));
                    }
                    break;
                }

                case photo_url:
                {
                    if (all || set.contains (Contract.User.Column.photo_url))
                    {
                        user.setPhotoUrl (getCursorString (cursor, Contract.User.Column.photo_url));
                    }
                    break;
                }

                case contact:
                {
                    if (all || set.contains (Contract.User.Column.contact))
                    {
                        user.setContact (getCursorString (cursor, Contract.User.Column.contact));
                    }
                    break;
                }

                case last_updated:
                {
                    if (all || set.contains (Contract.User.Column.last_updated))
                    {
                        user.setLastUpdated (getCursorLong (cursor, Contract.User.Column.last_updated));
                    }
                    break;
                }

                case sync_state:
                {
                    if (all || set.contains (Contract.User.Column.sync_state))
                    {
                        String s = getCursorString (cursor, Contract.User.Column.sync_state);
                        // Null passes through as null. Other text must equal a SyncState constant
                        // name, which toContentValues produces with name(), or valueOf throws
                        // IllegalArgumentException.
                        user.setSyncState (s != null ? Contract.SyncState.valueOf (s) : null);
                    }
                    break;
                }

                case public_key:
                {
                    if (all || set.contains (Contract.User.Column.public_key))
                    {
                        user.setPublicKey (getCursorString (cursor, Contract.User.Column.public_key));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Every column but _id is put, nulls included, so update sends the whole User rather than only
     * the fields that changed.
     */
    public static ContentValues toContentValues (User user)
    {
        ContentValues values = new ContentValues ();
        for (Contract.User.Column column : Contract.User.Column.values ())
        {
            switch (column)
            {
                // _id is omitted, and insert fills it from the returned URI.
                case _id:
                    break; // Ignore _id
                case user_id:
                    values.put (Contract.User.Column.user_id.name (), user.getUserId ());
                    break;
                case uid:
                    values.put (Contract.User.Column.uid.name (), user.getUid ());
                    break;
                case first_name:
                    values.put (Contract.User.Column.first_name.name (), user.getFirstName ());
                    break;
                case last_name:
                    values.put (Contract.User.Column.last_name.name (), user.getLastName ());
                    break;
                case provider:
                    values.put (Contract.User.Column.provider.name (), user.getProvider ());
                    break;
                case photo_url:
                    values.put (Contract.User.Column.photo_url.name (), user.getPhotoUrl ());
                    break;
                case contact:
                    values.put (Contract.User.Column.contact.name (), user.getContact ());
                    break;
                case last_updated:
                    values.put (Contract.User.Column.last_updated.name (), user.getLastUpdated ());
                    break;
                case sync_state:
                    values.put (Contract.User.Column.sync_state.name (), user.getSyncState () == null ? null : user.getSyncState ().name ());
                    break;
                case public_key:
                    values.put (Contract.User.Column.public_key.name (), user.getPublicKey ());
                    break;
            }
        }
        return values;
    }

    /**
     * Construct a new instance and populate it with the values from a given cursor.
     */
    public static User fromCursor (Cursor cursor, Contract.User.Column... columns)
    {
        User user = new User ();
        fromCursor (cursor, user, columns);
        return user;
    }

    /**
     * Populate an existing instance with the values from a given ContentValues object.
     */
    public static User fromContentValues (User user, ContentValues values)
    {
        for (Contract.User.Column column : Contract.User.Column.values ())
        {
            switch (column)
            {
                case _id:
                    user.setId (values.getAsInteger (Contract.User.Column._id.name ()));
                    break;
                case user_id:
                    user.setUserId (values.getAsLong (Contract.User.Column.user_id.name ()));
                    break;
                case uid:
                    user.setUid (values.getAsString (Contract.User.Column.uid.name ()));
                    break;
                case first_name:
                    user.setFirstName (values.getAsString (Contract.User.Column.first_name.name ()));
                    break;
                case last_name:
                    user.setLastName (values.getAsString (Contract.User.Column.last_name.name ()));
                    break;
                case provider:
                    user.setProvider (values.getAsString (Contract.User.Column.provider.name ()));
                    break;
                case photo_url:
                    user.setPhotoUrl (values.getAsString (Contract.User.Column.photo_url.name ()));
                    break;
                case contact:
                    user.setContact (values.getAsString (Contract.User.Column.contact.name ()));
                    break;
                case last_updated:
                    user.setLastUpdated (values.getAsLong (Contract.User.Column.last_updated.name ()));
                    break;
                case sync_state:
                    // Follows the same rule as the cursor path: null stays null, and unknown text
                    // throws IllegalArgumentException.
                    String s = values.getAsString (Contract.User.Column.sync_state.name ());
                    user.setSyncState (s == null ? null : Contract.SyncState.valueOf (s));
                    break;
                case public_key:
                    user.setPublicKey (values.getAsString (Contract.User.Column.public_key.name ()));
                    break;
            }
        }
        return user;
    }

    public static Uri insert (ContentProviderClient client, User user)
    throws RemoteException
    {
        Uri uri = client.insert (Contract.User.contentUri, toContentValues (user));
        if (uri != null)
        {
            // The last path segment must be numeric, or parseInt throws NumberFormatException. A
            // null URI leaves the id as it was.
            user.setId (Integer.parseInt (uri.getLastPathSegment ()));
        }
        return uri;
    }

    public static int update (ContentProviderClient client, User user)
    throws RemoteException
    {
        // No selection is passed, so the rows affected are chosen only by getUri. The provider's
        // count of updated rows is returned.
        return client.update (getUri (user), toContentValues (user), null, null);
    }

    public static int delete (ContentProviderClient client, User user)
    throws RemoteException
    {
        // Deletes whatever getUri addresses and returns the provider's count.
        return client.delete (getUri (user), null, null);
    }

    public static Uri getUri (User user)
    {
        // The explicit intValue and longValue calls pick an itemUri overload by argument type. _id
        // is preferred, then user_id. If both ids are null, unboxing throws NullPointerException.
        return user.getId () != null
                ? Contract.User.itemUri (user.getId ().intValue ())
                : Contract.User.itemUri (user.getUserId ().longValue ());
    }
}
