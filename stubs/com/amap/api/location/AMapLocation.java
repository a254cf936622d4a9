// Stand-in for AMap's AMapLocation (the AMap SDK is not served by any registry): a fix from the
// location stand-in, or the reason there is none (non-zero error code).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private int errorCode;
    private String errorInfo = "success";
    private String address = "";

    AMapLocation(double latitude, double longitude, String address) {
        super("amap");
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(System.currentTimeMillis());
        this.address = address;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("amap");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "AMapLocation{latitude=" + getLatitude() + ", longitude=" + getLongitude() + ", address=" + address
                + ", errorCode=" + errorCode + ", errorInfo=" + errorInfo + "}";
    }
}
