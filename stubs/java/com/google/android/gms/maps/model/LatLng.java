// Stand-in for Google Maps Android API v2 (not served with this API by any registry): an immutable latitude/longitude pair in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /** Latitude is clamped to [-90, 90]; longitude is wrapped into [-180, 180). */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0) ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
