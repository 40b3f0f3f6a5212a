/*
 * Stand-in for Play services location's LocationCallback (play-services-location is served but
 * needs the Google Play services app, which no machine here has).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
