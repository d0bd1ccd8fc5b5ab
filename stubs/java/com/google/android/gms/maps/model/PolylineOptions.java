// Stand-in for Google Maps Android API v2 (not served with this API by any registry): a value holder for a polyline's points, width and color.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    float width = 10f;
    int color = 0xff000000;

    public PolylineOptions add(LatLng... points) { this.points.addAll(Arrays.asList(points)); return this; }

    public PolylineOptions width(float width) { this.width = width; return this; }

    public PolylineOptions color(int color) { this.color = color; return this; }
}
