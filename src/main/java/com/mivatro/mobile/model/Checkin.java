/*
 * Holds one checkin both as a local row and as a JSON object. @JsonIgnore on the accessors of the
 * local id and sync state keeps those two fields out of JSON. The server id, hotspot, user,
 * timestamp, data and last-updated fields are serialized. The class meets Syncable through its
 * sync-state and last-updated accessors.
 */
package com.mivatro.mobile.model;

import com.mivatro.mobile.provider.Contract;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Checkin implements Serializable, Syncable {

    /**
     * Local row id, kept apart from the server's checkinId.
     */
    private Integer id;
    private Long checkinId;
    private Long hotspotId;
    private Long userId;
    private Long timestamp;
    private String data;
    private Long lastUpdated;
    /**
     * Starts at none, so a new checkin has a sync state before any is set. setSyncState accepts
     * null and stores it as given.
     */
    private Contract.SyncState syncState = Contract.SyncState.none;

    public Checkin() {
    }

    /**
     * Because both the getter and the setter are ignored, Jackson neither writes this field nor
     * reads it back.
     */
    @JsonIgnore
    public Integer getId() {
        return id;
    }

    @JsonIgnore
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    @JsonIgnore
    public Contract.SyncState getSyncState() {
        return syncState;
    }

    @Override
    @JsonIgnore
    public void setSyncState(Contract.SyncState syncState) {
        this.syncState = syncState;
    }

    public Long getCheckinId() {
        return checkinId;
    }

    public void setCheckinId(Long checkinId) {
        this.checkinId = checkinId;
    }

    public Long getHotspotId() {
        return hotspotId;
    }

    public void setHotspotId(Long hotspotId) {
        this.hotspotId = hotspotId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Plain "mac,ip" text locally; encrypted for the hotspot owner before upload.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Part of Syncable, and unlike the state accessors it is serialized, so the value travels with
     * the record.
     */
    @Override
    public Long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
