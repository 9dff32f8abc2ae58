package com.mivatro.mobile.provider;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.RemoteException;

import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.sync.ChangeSet;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class HotspotUtils extends CursorUtils
{
    /**
     * Separates the fingerprints held in the bssid column.
     */
    public static final String bssidSeparator = ",";

    // Follow mapped columns
    private static Set<String> remapColumns = new HashSet<String> (
            Arrays.asList (
                    Contract.createProjection (Contract.Follow.hotspotMapColumns)
            )
    );

    /**
     * Matches hotspots by their BSSIDs. An update counts as the same when the base already holds
     * all of its BSSIDs, and copying merges the update's BSSIDs into the base.
     */
    public static class BssidComparator implements ChangeSet.ChangeComparator<Hotspot, String>
    {
        @Override
        public Set<String> getKeys (Hotspot element)
        {
            return splitBssids (element.getBssid ());
        }

        @Override
        public boolean same (Hotspot base, Hotspot update)
        {
            return splitBssids (base.getBssid ()).containsAll (splitBssids (update.getBssid ()));
        }

        @Override
        public void copyToBase (Hotspot base, Hotspot update)
        {
            base.setBssid (mergeBssids (base.getBssid (), update.getBssid ()));
        }
    }

    public static final BssidComparator bssidComparator = new BssidComparator ();

    public static MappingCursor createFollowMappingCursor (Cursor cursor)
    {
        return new MappingCursor (cursor)
        {
            @Override
            public String map (String name)
            {
                // Returns "hotspot_" + name for a name in remapColumns and the name unchanged
                // otherwise, so sync_state and shared_key are read from the hotspot's own columns.
                return remapColumns.contains (name) ? "hotspot_" + name : name;
            }
        };
    }

    /**
     * Turns a MAC address into the stored form: the SHA-1 of the lower-cased address as lower-case
     * hex. Only equality of fingerprints is ever used. A null address gives null.
     */
    public static String fingerprintMacAddress (String macAddress)
    throws NoSuchAlgorithmException
    {
        if (macAddress == null)
        {
            return null;
        }
        byte[] digest = MessageDigest.getInstance ("SHA-1")
                .digest (macAddress.toLowerCase (Locale.US).getBytes (Charset.forName ("UTF-8")));
        StringBuilder buf = new StringBuilder ();
        for (byte b : digest)
        {
            buf.append (String.format (Locale.US, "%02x", b & 0xff));
        }
        return buf.toString ();
    }

    /**
     * The fingerprints of a bssid column value, sorted and without duplicates. Null gives an empty
     * set.
     */
    public static Set<String> splitBssids (String bssids)
    {
        Set<String> set = new TreeSet<String> ();
        if (bssids != null)
        {
            for (String bssid : bssids.split (bssidSeparator))
            {
                if (!bssid.isEmpty ())
                {
                    set.add (bssid);
                }
            }
        }
        return set;
    }

    /**
     * Joins fingerprints in iteration order. An empty collection gives null.
     */
    public static String join (Collection<String> bssids)
    {
        StringBuilder buf = new StringBuilder ();
        for (String bssid : bssids)
        {
            if (buf.length () != 0)
            {
                buf.append (bssidSeparator);
            }
            buf.append (bssid);
        }
        return buf.length () == 0 ? null : buf.toString ();
    }

    /**
     * The sorted union of both lists; either may be null.
     */
    public static String mergeBssids (String bssids, String otherBssids)
    {
        Set<String> set = splitBssids (bssids);
        set.addAll (splitBssids (otherBssids));
        return join (set);
    }

    /**
     * Reads name, key and hidden flag from a configured network, removing the quotes around SSID
     * and preSharedKey. A set BSSID is fingerprinted.
     */
    public static Hotspot fromWifiConfiguration (WifiConfiguration config)
    {
        Hotspot hotspot = new Hotspot ();
        hotspot.setName (unquote (config.SSID));
        hotspot.setCachedKey (unquote (config.preSharedKey));
        hotspot.setHidden (config.hiddenSSID);
        try
        {
            hotspot.setBssid (fingerprintMacAddress (config.BSSID));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException (e);
        }
        return hotspot;
    }

    /**
     * Writes name, key and hidden flag into a network configuration as a WPA-PSK network. SSID and
     * preSharedKey are quoted, as WifiConfiguration expects for text values.
     */
    public static void toWifiConfiguration (Hotspot hotspot, WifiConfiguration config)
    {
        config.SSID = quote (hotspot.getName ());
        config.preSharedKey = quote (hotspot.getCachedKey ());
        config.hiddenSSID = Boolean.TRUE.equals (hotspot.isHidden ());
        config.allowedKeyManagement.set (WifiConfiguration.KeyMgmt.WPA_PSK);
    }

    private static String quote (String s)
    {
        return s == null ? null : "\"" + s + "\"";
    }

    private static String unquote (String s)
    {
        return s != null && s.length () >= 2 && s.startsWith ("\"") && s.endsWith ("\"")
                ? s.substring (1, s.length () - 1)
                : s;
    }

    public static Hotspot find (ContentProviderClient client, Long hotspotId, Contract.Hotspot.Column... columns)
    throws RemoteException
    {
        Hotspot hotspot = null;

        // See if we can find the record
        Cursor cursor =
                new QueryBuilder (
                        Contract.Hotspot.itemUri (hotspotId),
                        columns
                ).exec (client);
        try
        {
            // Only the first row is read; with no matching row the method returns null.
            if (cursor.moveToFirst ())
            {
                hotspot = fromCursor (cursor, columns);
            }
        }
        finally
        {
            cursor.close ();
        }
        return hotspot;
    }

    public static List<Hotspot> listFromCursor (Cursor cursor)
    {
        List<Hotspot> list = new ArrayList<Hotspot> ();
        while (cursor.moveToNext ())
        {
            list.add (fromCursor (cursor));
        }
        return list;
    }

    /**
     * Construct a new instance and populate it with the values from a given cursor.
     */
    public static Hotspot fromCursor (Cursor cursor, Contract.Hotspot.Column... columns)
    {
        return fromCursor (cursor, new Hotspot (), columns);
    }

    /**
     * Populate an existing instance with the values from a given cursor.
     */
    public static Hotspot fromCursor (Cursor cursor, Hotspot hotspot, Contract.Hotspot.Column... columns)
    {
        // An empty column list means every field is read. Otherwise only the listed columns are
        // copied, and the other fields keep whatever the instance already held.
        boolean all = columns.length == 0;
        Set<Contract.Hotspot.Column> set = all ? null : new HashSet<Contract.Hotspot.Column> (Arrays.asList (columns));

        for (Contract.Hotspot.Column column : Contract.Hotspot.Column.values ())
        {
            if (!all && !set.contains (column))
            {
                continue;
            }
            switch (column)
            {
                case _id:
                    hotspot.setId (getCursorInteger (cursor, column));
                    break;
                case sync_state:
                {
                    String s = getCursorString (cursor, column);
                    hotspot.setSyncState (s != null ? Contract.SyncState.valueOf (s) : null);
                    break;
                }
                case wifi_state:
                {
                    String s = getCursorString (cursor, column);
                    hotspot.setWifiState (s != null ? Contract.SyncState.valueOf (s) : null);
                    break;
                }
                case hotspot_id:
                    hotspot.setHotspotId (getCursorLong (cursor, column));
                    break;
                case name:
                    hotspot.setName (getCursorString (cursor, column));
                    break;
                case bssid:
                    hotspot.setBssid (getCursorString (cursor, column));
                    break;
                case hidden:
                    hotspot.setHidden (getCursorBoolean (cursor, column));
                    break;
                case shared_key:
                    hotspot.setSharedKey (getCursorString (cursor, column));
                    break;
                case cached_key:
                    hotspot.setCachedKey (getCursorString (cursor, column));
                    break;
                case user_id:
                    hotspot.setUserId (getCursorLong (cursor, column));
                    break;
                case last_updated:
                    hotspot.setLastUpdated (getCursorLong (cursor, column));
                    break;
            }
        }
        return hotspot;
    }

    public static ContentValues toContentValues (Hotspot hotspot)
    {
        ContentValues values = new ContentValues ();
        // Every column but _id is put, null values included.
        for (Contract.Hotspot.Column column : Contract.Hotspot.Column.values ())
        {
            switch (column)
            {
                case _id:
                    break; // Ignore _id
                case sync_state:
                    values.put (column.name (), hotspot.getSyncState () != null ? hotspot.getSyncState ().name () : null);
                    break;
                case wifi_state:
                    values.put (column.name (), hotspot.getWifiState () != null ? hotspot.getWifiState ().name () : null);
                    break;
                case hotspot_id:
                    values.put (column.name (), hotspot.getHotspotId ());
                    break;
                case name:
                    values.put (column.name (), hotspot.getName ());
                    break;
                case bssid:
                    values.put (column.name (), hotspot.getBssid ());
                    break;
                case hidden:
                    values.put (column.name (), hotspot.isHidden ());
                    break;
                case shared_key:
                    values.put (column.name (), hotspot.getSharedKey ());
                    break;
                case cached_key:
                    values.put (column.name (), hotspot.getCachedKey ());
                    break;
                case user_id:
                    values.put (column.name (), hotspot.getUserId ());
                    break;
                case last_updated:
                    values.put (column.name (), hotspot.getLastUpdated ());
                    break;
            }
        }
        return values;
    }

    public static Uri insert (ContentProviderClient client, Hotspot hotspot)
    throws RemoteException
    {
        Uri uri = client.insert (Contract.Hotspot.contentUri, toContentValues (hotspot));
        if (uri != null)
        {
            hotspot.setId (Integer.parseInt (uri.getLastPathSegment ()));
        }
        return uri;
    }

    public static int update (ContentProviderClient client, Hotspot hotspot)
    throws RemoteException
    {
        return client.update (getUri (hotspot), toContentValues (hotspot), null, null);
    }

    public static int delete (ContentProviderClient client, Hotspot hotspot)
    throws RemoteException
    {
        return client.delete (getUri (hotspot), null, null);
    }

    public static Uri getUri (Hotspot hotspot)
    {
        // The local _id is preferred; otherwise the server hotspot id addresses the row.
        return hotspot.getId () != null
                ? Contract.Hotspot.itemUri (hotspot.getId ().intValue ())
                : Contract.Hotspot.itemUri (hotspot.getHotspotId ().longValue ());
    }
}
