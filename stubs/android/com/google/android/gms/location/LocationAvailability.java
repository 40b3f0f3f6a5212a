/*
 * Stand-in for Play services location's LocationAvailability (play-services-location is served
 * but needs the Google Play services app, which no machine here has): whether locations can be
 * had now.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
