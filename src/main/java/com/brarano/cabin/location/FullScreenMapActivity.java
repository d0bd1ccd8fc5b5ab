/*
 * Builds an intent with coordinates, an optional label and a zoom level. On resume, once the map
 * fragment can supply its GoogleMap, it places one marker and moves the camera there. The fragment
 * is added only on first creation, since after recreation the fragment manager restores it.
 * mMapPlaced keeps later resumes from adding a second marker.
 */
package com.brarano.cabin.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A place on a map that fills the screen, marked and optionally labelled.
 */
public class FullScreenMapActivity extends CabinFragmentActivity {
    private static final String TAG = FullScreenMapActivity.class.getSimpleName();

    public static final String EXTRA_LATITUDE = "ExtraLatitude";
    public static final String EXTRA_LONGITUDE = "ExtraLongitude";
    public static final String EXTRA_LABEL = "ExtraLabel";
    public static final String EXTRA_ZOOM = "ExtraZoom";
    public static final int DEFAULT_ZOOM = 15;

    /**
     * Not saved with the instance state, so it starts false again after recreation.
     */
    protected boolean mMapPlaced;

    public static Intent openFullScreenMap(Context context, double latitude, double longitude) {
        // No label and zoom 15.
        return openFullScreenMap(context, latitude, longitude, null, DEFAULT_ZOOM);
    }

    /**
     * @param label title of the marker and of the screen; may be null
     */
    public static Intent openFullScreenMap(Context context, double latitude, double longitude, String label, int zoom) {
        Intent intent = new Intent(context, FullScreenMapActivity.class);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_LABEL, label);
        intent.putExtra(EXTRA_ZOOM, zoom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment_container);
        // The label also becomes the action bar title.
        useDarkSimpleActionBar(getIntent().getStringExtra(EXTRA_LABEL)).setBackAsLeftButton(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SupportMapFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The map can be used once the fragment has its view.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // getMap returns null until the map is ready; nothing is placed then, and the next resume
        // tries again.
        GoogleMap map = mapFragment != null ? mapFragment.getMap() : null;
        if (map != null && !mMapPlaced) {
            mMapPlaced = true;
            // Missing coordinates default to 0, 0.
            LatLng place = new LatLng(getIntent().getDoubleExtra(EXTRA_LATITUDE, 0),
                    getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0));
            map.addMarker(new MarkerOptions().position(place).title(getIntent().getStringExtra(EXTRA_LABEL)));
            // Zoom comes from the extra, or 15 when it is absent.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, getIntent().getIntExtra(EXTRA_ZOOM, DEFAULT_ZOOM)));
        }
    }
}
