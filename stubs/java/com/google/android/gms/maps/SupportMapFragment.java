// Stand-in for Google Maps Android API v2 (not served with this API by any registry): a fragment whose view is a plain light-green placeholder and whose GoogleMap only keeps state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions options;
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xffc8e6c9);
        return view;
    }

    /** Never null: the map exists as soon as the fragment does. */
    public GoogleMap getMap() {
        // The real getMap may return null when no map is available; never here.
        if (map == null) map = new GoogleMap(this, options);
        return map;
    }
}
