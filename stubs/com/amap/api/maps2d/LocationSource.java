// Stand-in for AMap's LocationSource: what feeds the map's my-location layer. The map activates it
// when the layer is enabled and deactivates it when the layer is turned off.
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
