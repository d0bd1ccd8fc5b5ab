// Stand-in for Google Maps Android API v2 (not served with this API by any registry): draws nothing; keeps the markers, polylines, listeners and camera it is given.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps map state in memory, and of the listeners set here only the camera-change one is ever
 * called, at once from moveCamera.
 */
public class GoogleMap {
    private final SupportMapFragment fragment;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition.Builder().build();
    boolean myLocationEnabled;
    OnMyLocationChangeListener onMyLocationChangeListener;
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMarkerClickListener onMarkerClickListener;
    OnCameraChangeListener onCameraChangeListener;

    GoogleMap(SupportMapFragment fragment, GoogleMapOptions options) {
        this.fragment = fragment;
        this.uiSettings = new UiSettings(options);
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    /** With the my-location layer on, the newest last-known fix of Android's LocationManager; otherwise null. */
    public Location getMyLocation() {
        if (!myLocationEnabled || fragment.getActivity() == null) return null;
        return new LocationClient(fragment.getActivity(), null, null).getLastLocation();
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            int width = width() - 2 * update.padding, height = height() - 2 * update.padding;
            // Before layout the view measures 0 wide, so the bounds only recenter the camera and
            // keep the old zoom, while the Maps API throws IllegalStateException for this call
            // when the map has no size yet.
            if (width > 0 && height > 0) {
                double lngZoom = Math.log(360.0 * width / (256.0 * Math.max(ne.longitude - sw.longitude, 1e-6))) / Math.log(2);
                double latZoom = Math.log(360.0 * height / (256.0 * Math.max(ne.latitude - sw.latitude, 1e-6))) / Math.log(2);
                zoom = (float) Math.max(2.0, Math.min(21.0, Math.min(lngZoom, latZoom)));
            }
        }
        camera = new CameraPosition.Builder().target(target).zoom(zoom).build();
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
    }

    /** No animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public Projection getProjection() { return new Projection(camera, width(), height()); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * This stub stores the listener but never calls it, while the Maps API calls it with each new
     * my-location fix.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { onMyLocationChangeListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { onCameraChangeListener = listener; }

    private int width() { View view = fragment.getView(); return view == null ? 0 : view.getMeasuredWidth(); }

    private int height() { View view = fragment.getView(); return view == null ? 0 : view.getMeasuredHeight(); }

    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
}
