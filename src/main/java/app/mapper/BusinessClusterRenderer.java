/*
 * Adds no behaviour of its own: it passes context, map and cluster manager to
 * DefaultClusterRenderer, which draws single items as markers and groups nearby ones into
 * clusters.
 */
package app.mapper;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws the map's businesses as markers: their name as title and description as snippet.
 */
public class BusinessClusterRenderer extends DefaultClusterRenderer<BusinessClusterItem> {

    public BusinessClusterRenderer(Context context, GoogleMap map, ClusterManager<BusinessClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }
}
