// Stand-in for Google Play services' fused location (play-services-location): Play services do not run
// here. Only the member the app overrides.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
