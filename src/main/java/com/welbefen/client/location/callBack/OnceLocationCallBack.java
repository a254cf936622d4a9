package com.welbefen.client.location.callBack;

import com.amap.api.location.AMapLocation;

/**
 * Receives the one location fix LocationHelp delivers per request.
 */
public interface OnceLocationCallBack {

    /**
     * Called once per request, with the fix as the location library gives it.
     */
    void onLocationChanged(AMapLocation aMapLocation);
}
