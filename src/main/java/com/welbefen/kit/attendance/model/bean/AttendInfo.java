/*
 * Holds one punch to upload, with each value kept as the string form that
 * AttendModel.uploadAttendance puts straight into its POST parameters.
 */
package com.welbefen.kit.attendance.model.bean;

import java.io.Serializable;

public class AttendInfo implements Serializable {

    private static final long serialVersionUID = 636096921991159591L;

    /**
     * The coordinates are stored as strings: setLongitude(116.4) keeps "116.4", which is sent
     * unchanged.
     */
    private String longitude;//经度
    private String latitude;//纬度
    private String wifiMacAddress;//WIFI地址
    /**
     * The flag is stored as an int but read through isAutomatic(), which returns its string form
     * for the request.
     */
    private int isAutomatic;//0-不是自动打卡，1-自动打卡

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = String.valueOf(longitude);
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = String.valueOf(latitude);
    }

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress;
    }

    /**
     * Returns "1" after setAutomatic(true) and "0" after setAutomatic(false) or when never set.
     */
    public String isAutomatic() {
        return isAutomatic + "";
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic ? 1 : 0;
    }

    @Override
    public String toString() {
        return "Attendance{" +
                "longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", wifiMacAddress='" + wifiMacAddress + '\'' +
                ", isAutomatic='" + isAutomatic + '\'' +
                '}';
    }
}
