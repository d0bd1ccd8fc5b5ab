package com.brarano.cabin.location;

import android.os.Bundle;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;

/**
 * Debug screen: every known user, of all groups, on one map with the time each was last located.
 */
public class LocationOverviewActivity extends CabinFragmentActivity {
    private static final String TAG = LocationOverviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment_container);
        // The title is a fixed string, not a resource.
        useDarkSimpleActionBar("All members on map").setBackAsLeftButton(this);

        // Added only on a fresh start; on recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MapListFragment.newInstance(null)).commit();
        }
    }
}
