// Stand-in for Google Maps Android API v2 (not served with this API by any registry): a polyline kept in its map's list; remove() takes it out.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    final PolylineOptions options;
    private final List<Polyline> owner;

    /** Called by GoogleMap.addPolyline; owner is the map's polyline list. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() { owner.remove(this); }
}
