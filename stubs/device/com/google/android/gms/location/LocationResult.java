// Stand-in for Google Play services' fused location (play-services-location): Play services do not run
// here. Only the member the app reads; the stand-in client makes one result per Android location.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) { this.location = location; }

    public Location getLastLocation() { return location; }
}
