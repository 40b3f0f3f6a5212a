/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (the library needs Google Maps, which
 * needs the Google Play services app that no machine here has): puts each item of the clusters on
 * the map as a marker (position, title, snippet), through the onBeforeClusterItemRendered and
 * onClusterItemRendered hooks that a subclass may override, and replaces the markers of the
 * previous clustering.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, T> itemsByMarker = new LinkedHashMap<>();

    /**
     * context and clusterManager are unused here; android-maps-utils uses them for cluster icons
     * and for routing marker clicks.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    /**
     * Draws every item as its own marker at once, with no animation; android-maps-utils draws one
     * marker for a cluster of several items and animates the change.
     */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : itemsByMarker.keySet()) {
            marker.remove();
        }
        itemsByMarker.clear();
        for (Cluster<T> cluster : clusters) {
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition())
                        .title(item.getTitle()).snippet(item.getSnippet());
                onBeforeClusterItemRendered(item, options);
                Marker marker = map.addMarker(options);
                itemsByMarker.put(marker, item);
                onClusterItemRendered(item, marker);
            }
        }
    }

    public T getClusterItem(Marker marker) {
        return itemsByMarker.get(marker);
    }

    public Marker getMarker(T item) {
        for (Map.Entry<Marker, T> entry : itemsByMarker.entrySet()) {
            if (entry.getValue() == item) {
                return entry.getKey();
            }
        }
        return null;
    }
}
