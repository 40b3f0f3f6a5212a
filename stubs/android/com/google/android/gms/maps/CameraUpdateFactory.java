/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps is served but needs the Google
 * Play services app, which no machine here has).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Padding is ignored here; Google Maps keeps that many pixels between the bounds and the
        // map's edges.
        return new CameraUpdate(null, 0, bounds);
    }
}
