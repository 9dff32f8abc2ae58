/*
 * Holds one share record as a mutable bean: the user and hotspot it links, its share and follow
 * states as strings, a shared key, and the sync bookkeeping that Syncable requires. Jackson skips
 * the local id and the sync state because their accessors are marked ignored, while the other
 * properties are serialized. Serializable and Cloneable let a record be passed on or duplicated.
 */
package com.mivatro.mobile.model;

import android.annotation.SuppressLint;

import com.mivatro.mobile.provider.Contract;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Share implements Serializable, Cloneable, Syncable {

    public static enum ShareState {
        unshared, shared, blocked
    }

    public static enum FollowState {
        ignored, followed
    }

    /**
     * Local row id, kept out of JSON by its ignored accessors and distinct from shareId.
     */
    private Integer id;
    private Long shareId;
    private Long hotspotId;
    private Long userId;
    private String followState;
    private String shareState;
    private String sharedKey;
    private Long lastUpdated;
    /**
     * Starts at none, so a freshly built share carries no pending sync mark until setSyncState is
     * called.
     */
    private Contract.SyncState syncState = Contract.SyncState.none;

    public Share() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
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

    public Long getShareId() {
        return shareId;
    }

    public void setShareId(Long shareId) {
        this.shareId = shareId;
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

    public String getFollowState() {
        return followState;
    }

    public void setFollowState(String state) {
        this.followState = state;
    }

    public String getShareState() {
        return shareState;
    }

    public void setShareState(String state) {
        this.shareState = state;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    @Override
    public Long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Prints id, hotspot, user, both states and timestamp separated by spaces, leaving out
        // shareId and sharedKey; a null field prints as null.
        return String.format("%d %d %d %s %s %s", id, hotspotId, userId, shareState, followState,
                lastUpdated);
    }
}
