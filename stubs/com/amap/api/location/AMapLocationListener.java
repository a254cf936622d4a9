// Stand-in for AMap's AMapLocationListener: hears the fixes of an AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
