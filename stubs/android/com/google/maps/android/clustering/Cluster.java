/*
 * Stand-in for android-maps-utils' Cluster (the library needs Google Maps, which needs the Google
 * Play services app that no machine here has): items shown together at one position.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
