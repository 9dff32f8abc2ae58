/*
 * Adds a server id key to the name and BSSID keys, placed first so that find tries the id before
 * BSSID or name. E.g. hotspot id 7 gives "id:7".
 */
package com.mivatro.mobile.sync;

import com.mivatro.mobile.model.Hotspot;

import java.util.LinkedHashSet;
import java.util.Set;

public class IdBssidNameIndexStrategy extends NameBssidIndexStrategy {

    @Override
    public Set<String> getKeys(Hotspot d) {
        Set<String> keys = new LinkedHashSet<String>();
        if (d.getHotspotId() != null)
            keys.add(idKey(d.getHotspotId()));
        keys.addAll(super.getKeys(d));
        return keys;
    }
}
