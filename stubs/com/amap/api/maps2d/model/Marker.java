// Stand-in for AMap's Marker: a marker the map keeps, at a map position or pinned to a view pixel.
package com.amap.api.maps2d.model;

import java.util.List;

public class Marker {

    private final List<Marker> owner;
    private LatLng position;
    private int pixelX = -1;
    private int pixelY = -1;
    private BitmapDescriptor icon;
    private boolean draggable;

    public Marker(List<Marker> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
        pixelX = -1;
        pixelY = -1;
    }

    /** Pins the marker to a pixel of the map view, so it stays there as the map moves. */
    public void setPositionByPixels(int x, int y) {
        pixelX = x;
        pixelY = y;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
