// Stand-in for AMap's BitmapDescriptorFactory: images for markers from drawable resources.
package com.amap.api.maps2d.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Keeps only the id and loads no image, whereas the SDK's factory loads the resource's bitmap.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
