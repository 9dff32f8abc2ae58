/*
 * Maps hotspots to string keys in a shared index and looks them up again, marking keys held by
 * more than one hotspot. Subclasses choose the keys. insert stores a hotspot under each key, and
 * put maps a repeated key to null. find tries the keys in order and returns conflictResult for
 * such a key.
 */
package com.mivatro.mobile.sync;

import com.mivatro.mobile.model.Hotspot;

import java.util.Map;
import java.util.Set;

/**
 * Indexing uses composite keys to avoid conflating different resource types.
 */
public abstract class IndexStrategy {
    
    public abstract Set<String> getKeys(Hotspot d);

    public Hotspot find(Map<String, Hotspot> index, Hotspot key) {
        Hotspot hotspot = null;
        for (String k : getKeys(key))
            if ((hotspot = findHotspot(index, k, key.getUserId())) != null)
                break;
        return hotspot;
    }

    protected boolean put(Map<String, Hotspot> map, String key, Hotspot entity) {
        boolean found = false;
        if (map.containsKey(key)) {
            found = true;
            map.put(key, null);
        } else {
            map.put(key, entity);
        }
        return found;
    }

    public void insert(Map<String, Hotspot> index, Hotspot d) {
        for (String k : getKeys(d)) {
            put(index, k, d);
        }
    }

    /**
     * A non-null user id tries the user-scoped key first, then the plain key; a null user id falls
     * back to the user 0 key. E.g. two rows with BSSID A leave "bssid:A" mapped to null, so a
     * lookup by A returns conflictResult.
     */
    protected Hotspot findHotspot(Map<String, Hotspot> index, String key, Long userId) {
        Hotspot hotspot = null;
        if (userId != null)
            hotspot = index.get(userKey(userId, key));
        if (hotspot == null && (hotspot = index.get(key)) == null)
            if ((userId == null)
                    && (hotspot = index.get(userKey(0L, key))) != null) {
                return hotspot;
            } else if (index.containsKey(key)) {
                // index entry has been cleaned up meaning
                // two or more hotspots have same key
                // e.g. BSSID
                hotspot = conflictResult; // so flag as conflict
            }
        return hotspot;
    }

    /**
     * Marks an ambiguous key; its getters for ids, BSSID, name and user throw
     * UnsupportedOperationException, so it is recognised by reference.
     */
    public static final Hotspot conflictResult = new Hotspot() {

        @Override
        public Long getHotspotId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Integer getId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getBssid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Long getUserId() {
            throw new UnsupportedOperationException();
        }
    };

    public static final String userPrefix = "user:";

    public static final String idPrefix = "id:";

    public static final String bssidPrefix = "bssid:";

    public static final String namePrefix = "name:";

    public static String bssidKey(final String bssid) {
        return bssidPrefix + bssid;
    }

    public static String nameKey(final String name) {
        return namePrefix + name;
    }

    public static String idKey(final long id) {
        return idPrefix + id;
    }

    /**
     * Appends the user scope to a key: userKey(5L, "bssid:A") gives "bssid:A:user:5".
     */
    public static String userKey(Long userId, final String key) {
        return key + ":" + userPrefix + userId.toString();
    }
}
