/*
 * Stand-in for Play services location's FusedLocationProviderClient (play-services-location is
 * served but needs the Google Play services app, which no machine here has). It reads Android's
 * own LocationManager (which a Robolectric run sets through ShadowLocationManager):
 * getLastLocation() is the newest last-known location of the enabled providers;
 * requestLocationUpdates() tells the callback whether any provider is enabled, passes on the
 * newest last-known location at once, then each location that the GPS and network providers
 * report; removeLocationUpdates() stops them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(newestLastKnown());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Availability is sampled once, at request time, and sent once; the fused provider calls
        // onLocationAvailability again whenever it changes.
        final boolean available = !locationManager.getProviders(true).isEmpty();
        final Location last = newestLastKnown();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                // Only the interval and smallest displacement reach the providers; the request's
                // priority and fastest interval are ignored, while the fused provider uses them.
                locationManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), listener, looper);
            }
        }
        listeners.put(callback, listener);
        new Handler(looper).post(() -> {
            callback.onLocationAvailability(new LocationAvailability(available));
            if (available && last != null) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(last)));
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private Location newestLastKnown() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
