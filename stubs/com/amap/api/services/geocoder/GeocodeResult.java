// Stand-in for AMap's GeocodeResult: named by GeocodeSearch's listener; this code starts no
// forward geocode, so none is ever made.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
