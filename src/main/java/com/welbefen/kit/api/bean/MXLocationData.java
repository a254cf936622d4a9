/*
 * Serializable holder for a location: image string, latitude, longitude, name and address, each
 * behind a plain getter and setter.
 */
package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * Location info
 *
 */
public class MXLocationData implements Serializable {

    private static final long serialVersionUID = 6504437770959386634L;
    // image
    private String MXLocationImage;
    /**
     * @return the MXLocationImage
     */
    public String getMXLocationImage() {
        return MXLocationImage;
    }

    /**
     * @param MXLocationImage the MXLocationImage to set
     */
    public void setMXLocationImage(String MXLocationImage) {
        this.MXLocationImage = MXLocationImage;
    }
    // latitude
    private double MXLatitude;

    public double getMXLatitude() {
        return MXLatitude;
    }

    /**
     * The parameter named locationX is stored as the latitude.
     */
    public void setMXLatitude(double locationX) {
        this.MXLatitude = locationX;
    }

    // longitude

    private double MXLongitide;

    public double getMXLongitide() {
        return MXLongitide;
    }

    /**
     * The parameter named locationY is stored as the longitude.
     */
    public void setMXLongitide(double locationY) {
        this.MXLongitide = locationY;
    }

    // name
    private String MXLocationName;

    public String getMXLocationName() {
        return MXLocationName;
    }

    public void setMXLocationName(String name) {
        this.MXLocationName = name;
    }

    private String MXLocationAddress;

    public String getMXLocationAddress() {
        return MXLocationAddress;
    }

    public void setMXLocationAddress(String address) {
        this.MXLocationAddress = address;
    }

    /**
     * Includes only the two coordinates; image, name and address are left out.
     */
    @Override
    public String toString() {
        return "MXLocationData{" + "latitude=" + MXLatitude + ", longitude="
                + MXLongitide + '}';
    }

}
