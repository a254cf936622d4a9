// Stand-in for AMap's GeocodeSearch. A reverse geocode answers, on the main thread, with the
// address of the nearest place of the stand-in's places data file within the query's radius, or
// with no result when none is that near.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

public class GeocodeSearch {

    /** Coordinates in AMap's system. */
    public static final String AMAP = "autonavi";

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_NO_RESULT = 1901;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        // The lookup runs on the calling thread, unlike AMap's background request; only the
        // listener call is posted.
        LatLonPoint point = query.point;
        Places.Place place = Places.nearest(point.getLatitude(), point.getLongitude(), query.radius);
        final RegeocodeResult result = place == null ? null : new RegeocodeResult(new RegeocodeAddress(place.address));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, result == null ? CODE_NO_RESULT : CODE_SUCCESS);
                }
            }
        });
    }
}
