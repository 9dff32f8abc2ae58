/*
 * Holds a user record for the local store and for JSON. @JsonIgnore on their accessors keeps the
 * local id and sync state out of JSON. Every other field is serialized, including the public key
 * and the last-updated value required by Syncable. UserInfoFragment reads the first name, last
 * name and photo URL to fill its row.
 */
package com.mivatro.mobile.model;

import com.mivatro.mobile.provider.Contract;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class User implements Serializable, Syncable {

    /**
     * Local row id, kept apart from the server's userId and uid.
     */
    private Integer id;
    private Long userId;
    private String uid;
    private String firstName;
    private String lastName;
    private String provider;
    private String photoUrl;
    private String contact;
    private String publicKey;
    private Long lastUpdated;
    /**
     * Starts at none, so a new user has a sync state before any is set. setSyncState accepts null
     * and stores it as given.
     */
    private Contract.SyncState syncState = Contract.SyncState.none;

    public User() {
    }

    /**
     * Ignored on both the getter and the setter, so Jackson neither writes this field nor reads it
     * back.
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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * UserInfoFragment shows this in its header view and the last name in its subtext view.
     */
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * UserInfoFragment passes this to Picasso. The person icon stays in place while the image
     * loads, and again if the load fails.
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Serialized, unlike the sync state, so the value travels with the record.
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
