// Stand-in for AMap's MarkerOptions: how a new marker starts (this code sets everything afterwards
// on the Marker itself).
package com.amap.api.maps2d.model;

public class MarkerOptions {
}
