/*
 * Picks the group once, on first creation, and hands it to a MapListFragment; after recreation the
 * restored fragment keeps its own argument. The id comes from GroupsHelper.getGroupIdFrom, and
 * otherwise from the saved current-group preference. If both are empty, null reaches the fragment,
 * the same argument LocationOverviewActivity passes.
 */
package com.brarano.cabin.location;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.groups.GroupsHelper;

/**
 * The members of a group on a map (see {@link MapListFragment}): the group of the "ExtraGroupId"
 * extra, else the group last shown.
 */
public class MapListActivity extends CabinFragmentActivity {
    private static final String TAG = MapListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment_container);
        useDarkSimpleActionBar(getString(R.string.map_list)).setBackAsLeftButton(this);

        if (savedInstanceState == null) {
            String groupId = GroupsHelper.getGroupIdFrom(this);
            if (TextUtils.isEmpty(groupId)) {
                // Falls back to the group last stored in the default shared preferences, or null
                // when none was stored.
                groupId = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(Constants.Prefs.STATE_CURRENT_GROUP_ID, null);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MapListFragment.newInstance(groupId)).commit();
        }
    }
}
