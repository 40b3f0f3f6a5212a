/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is served but needs the Google
 * Play services app, which no machine here has).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
