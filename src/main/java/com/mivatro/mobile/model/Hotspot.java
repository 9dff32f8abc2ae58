/*
 * Models one hotspot as a local row, a JSON object and a Wi-Fi configuration. HotspotUtils copies
 * its fields to and from cursors, ContentValues and WifiConfiguration. BssidComparator matches and
 * merges hotspots by their bssid lists. @JsonIgnore on their accessors keeps the local id, sync
 * state and Wi-Fi state out of JSON.
 */
package com.mivatro.mobile.model;

import com.mivatro.mobile.provider.Contract;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Not final: IndexStrategy.conflictResult overrides the id, BSSID, name and user getters.
 * cachedKey holds the plain key and sharedKey the encrypted one; bssid holds the joined list of
 * fingerprinted BSSIDs (see HotspotUtils.splitBssids).
 */
public class Hotspot implements Serializable, Syncable {

    /**
     * Local _id. HotspotUtils.getUri addresses the row by this id when it is set and falls back to
     * hotspotId. HotspotUtils.insert fills it from the URI the insert returns.
     */
    private Integer id;
    private Long hotspotId;
    private String name;
    private String bssid;
    /**
     * Boxed, so it can be null; toWifiConfiguration treats null as not hidden.
     */
    private Boolean hidden;
    private String sharedKey;
    private String cachedKey;
    private Long userId;
    private Long lastUpdated;
    /**
     * Both states start at none, but fromCursor stores null when the column is null.
     */
    private Contract.SyncState syncState = Contract.SyncState.none;
    /**
     * Stored in its own wifi_state column, separate from sync_state.
     */
    private Contract.SyncState wifiState = Contract.SyncState.none;

    public Hotspot() {
    }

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

    @JsonIgnore
    public Contract.SyncState getWifiState() {
        return wifiState;
    }

    @JsonIgnore
    public void setWifiState(Contract.SyncState wifiState) {
        this.wifiState = wifiState;
    }

    public Long getHotspotId() {
        return hotspotId;
    }

    public void setHotspotId(Long hotspotId) {
        this.hotspotId = hotspotId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * The encrypted key. toWifiConfiguration never reads it; it uses cachedKey instead.
     */
    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public String getCachedKey() {
        return cachedKey;
    }

    public void setCachedKey(String cachedKey) {
        this.cachedKey = cachedKey;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Serialized, unlike the state accessors, so the value travels with the record.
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
