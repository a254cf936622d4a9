/*
 * Holds a picked place's app id, name and address text through plain accessors. Being
 * Serializable, a place can be passed whole between components.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * A place picked on the map to be sent in a chat.
 */
public class LocationInfo implements Serializable {

    /**
     * Stored as text and never checked here.
     */
    private String appID;
    private String locationName;
    private String locationAddress;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }
}
