/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps is served but needs the Google Play
 * services app, which no machine here has). Nothing is drawn: the map keeps its markers, camera
 * and listeners. A run reads the markers with getMarkers() and taps one with clickMarker(marker),
 * which goes through the marker-click listener as a finger's tap would (when the listener does not
 * consume it, the map shows the marker's info window and centres on it, as the real map does).
 * The map counts as loaded as soon as a loaded-callback is set; each camera move ends with the
 * camera-idle listener.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2f;
    private boolean myLocationEnabled;
    private MapStyleOptions mapStyle;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** A tap on the marker (stand-in entry for a run). */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
        return false;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            cameraTarget = b.getCenter();
            double lngSpan = (b.northeast.longitude - b.southwest.longitude + 360.0) % 360.0;
            double span = Math.max(b.northeast.latitude - b.southwest.latitude, lngSpan);
            // Zoom comes from the degree span alone, log2(360/span) clamped to 0..21 (a 45-degree
            // span gives 3), whereas Google Maps fits the bounds to the map view's size in pixels.
            zoom = span <= 0 ? 21f : (float) Math.max(0, Math.min(21, Math.log(360.0 / span) / Math.log(2)));
        } else {
            cameraTarget = update.target;
            zoom = update.zoom;
        }
        if (cameraIdleListener != null) {
            handler.post(cameraIdleListener::onCameraIdle);
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once and posts camera-idle as moveCamera does; Google Maps animates the move
        // and reports idle when it ends.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, zoom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Only a leading '[' is checked here, so malformed JSON after it still counts as success;
        // Google Maps parses the style and returns false when it cannot apply it.
        return style == null || style.getJson().trim().startsWith("[");
    }
}
