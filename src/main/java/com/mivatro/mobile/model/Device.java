package com.mivatro.mobile.model;

import java.io.Serializable;

/**
 * This device as sent with hotspot and checkin syncs: the fingerprinted Wi-Fi MAC address and,
 * right after registration only, the push id.
 */
public class Device implements Serializable {

    private String address;
    private String pushId;

    public Device() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }
}
