/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps is served but needs the Google
 * Play services app, which no machine here has): a fragment that shows a plain grey view and hands
 * its GoogleMap stand-in (see GoogleMap) to getMapAsync callbacks on the main thread.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // The callback is posted on the next main-looper turn even before the fragment has a view;
        // Google Maps waits until the map has been created.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
