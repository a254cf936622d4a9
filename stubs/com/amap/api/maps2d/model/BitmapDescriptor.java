// Stand-in for AMap's BitmapDescriptor: an image for a marker or the my-location icon.
package com.amap.api.maps2d.model;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
