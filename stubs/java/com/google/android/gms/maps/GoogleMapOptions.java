// Stand-in for Google Maps Android API v2 (not served with this API by any registry): a value holder for the map's initial UI settings.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    boolean zoomControls = true, scrollGestures = true, zoomGestures = true, rotateGestures = true;

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { zoomControls = enabled; return this; }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; return this; }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; return this; }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; return this; }
}
