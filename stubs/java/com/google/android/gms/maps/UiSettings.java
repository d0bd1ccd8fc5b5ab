// Stand-in for Google Maps Android API v2 (not served with this API by any registry): a value holder for the map's UI switches.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, compass = true, myLocationButton = true;
    boolean scrollGestures = true, zoomGestures = true, rotateGestures = true;

    UiSettings(GoogleMapOptions options) {
        if (options != null) {
            zoomControls = options.zoomControls;
            scrollGestures = options.scrollGestures;
            zoomGestures = options.zoomGestures;
            rotateGestures = options.rotateGestures;
        }
    }

    public void setAllGesturesEnabled(boolean enabled) { scrollGestures = zoomGestures = rotateGestures = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
}
