package com.mivatro.mobile.sync;

import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.HotspotUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fallback strategy for case where no id is assigned (i.e. new local entities) and remote update
 * matching is needed.
 * 
 */
public class NameBssidIndexStrategy extends IndexStrategy {

    /**
     * Return key set with weak matching.
     */
    @Override
    public Set<String> getKeys(Hotspot d) {
        // Each BSSID yields a plain key and, when a user id is set, a user-scoped key, and the
        // name does the same. BSSID keys come first, so find prefers them. User 3, BSSID "x" and
        // name "n" give "bssid:x", "bssid:x:user:3", "name:n" and "name:n:user:3".
        Set<String> keys = new LinkedHashSet<String>();
        if (d.getBssid() != null)
            for (String bssid : HotspotUtils.splitBssids(d.getBssid())) {
                final String bssidKey = bssidKey(bssid);
                keys.add(bssidKey);
                if (d.getUserId() != null)
                    keys.add(userKey(d.getUserId(), bssidKey));
            }
        if (d.getName() != null) {
            final String nameKey = nameKey(d.getName());
            keys.add(nameKey); // map to conflict until assigned
            if (d.getUserId() != null)
                keys.add(userKey(d.getUserId(), nameKey)); // e.g. remote ID match
        }
        return keys;
    }

}
