// Stand-in for Google Play services' fused location (play-services-location): Play services do not run
// here. Only the constant the app uses, with Play services' value.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
