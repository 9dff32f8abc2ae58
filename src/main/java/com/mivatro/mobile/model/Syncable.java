/*
 * Lets sync code read and set an object's sync state and last-updated timestamp.
 */
package com.mivatro.mobile.model;

import com.mivatro.mobile.provider.Contract;

public interface Syncable {

    void setSyncState(Contract.SyncState syncState);

    void setLastUpdated(Long lastUpdated);

    Long getLastUpdated();

    Contract.SyncState getSyncState();

}
