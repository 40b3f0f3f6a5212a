/*
 * Stand-in for android-maps-utils' ClusterItem (com.google.maps.android:android-maps-utils needs
 * Google Maps, which needs the Google Play services app that no machine here has): an item that a
 * ClusterManager places on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
