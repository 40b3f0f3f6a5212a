/*
 * Stand-in for android-maps-utils' ClusterManager (the library needs Google Maps, which needs the
 * Google Play services app that no machine here has). Plain: it keeps the added items and, on
 * cluster(), hands them to its renderer (a DefaultClusterRenderer unless one is set), which puts
 * them on the GoogleMap stand-in as markers. It does not group nearby items into one marker
 * (that is display work), so each item is a cluster of its own. Used as the map's marker-click
 * listener, it passes a tap on an item's marker to the OnClusterItemClickListener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;
    private float renderedZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * Only swaps the field: the old renderer's markers stay on the map and nothing is drawn until
     * the next cluster(), whereas android-maps-utils removes the old renderer's markers and
     * reclusters.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public Collection<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Renders at once on the calling thread; android-maps-utils clusters in the background and
     * draws the markers later.
     */
    public void cluster() {
        renderedZoom = map.getCameraPosition().zoom;
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (final T item : items) {
            clusters.add(new Cluster<T>() {
                public LatLng getPosition() {
                    return item.getPosition();
                }

                public Collection<T> getItems() {
                    return Collections.singletonList(item);
                }

                public int getSize() {
                    return 1;
                }
            });
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        if (renderedZoom >= 0 && renderedZoom != map.getCameraPosition().zoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }
}
