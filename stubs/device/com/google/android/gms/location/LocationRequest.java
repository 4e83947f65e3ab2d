// Stand-in for Google Play services' fused location (play-services-location): Play services do not run
// here. Only the builder members the app calls, and the two values the stand-in client hands on to
// LocationManager; the priority is accepted and not used.
package com.google.android.gms.location;

public final class LocationRequest {
    private final long minUpdateIntervalMillis;
    private final float minUpdateDistanceMeters;

    private LocationRequest(long minUpdateIntervalMillis, float minUpdateDistanceMeters) {
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
    }

    public long getMinUpdateIntervalMillis() { return minUpdateIntervalMillis; }
    public float getMinUpdateDistanceMeters() { return minUpdateDistanceMeters; }

    public static final class Builder {
        // As in Play services, the fastest interval defaults to the interval itself.
        private long minUpdateIntervalMillis;
        private float minUpdateDistanceMeters;

        public Builder(int priority, long intervalMillis) { minUpdateIntervalMillis = intervalMillis; }

        public Builder setMinUpdateIntervalMillis(long millis) { minUpdateIntervalMillis = millis; return this; }
        public Builder setMinUpdateDistanceMeters(float meters) { minUpdateDistanceMeters = meters; return this; }
        public LocationRequest build() { return new LocationRequest(minUpdateIntervalMillis, minUpdateDistanceMeters); }
    }
}
