// Stand-in for Google Play services' fused location (play-services-location): Play services do not run
// here (no Google Play on this host or under Robolectric). Only the member the app calls; the client hands
// on to Android's own LocationManager, whose position a test sets through Robolectric's ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
