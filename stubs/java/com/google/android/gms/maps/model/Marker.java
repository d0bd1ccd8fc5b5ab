// Stand-in for Google Maps Android API v2 (not served with this API by any registry): a marker kept in its map's list; remove() takes it out.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    boolean infoWindowShown;

    /** Called by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public String getTitle() { return options.title; }

    public void showInfoWindow() { infoWindowShown = true; }

    public void hideInfoWindow() { infoWindowShown = false; }

    public void remove() { owner.remove(this); }
}
