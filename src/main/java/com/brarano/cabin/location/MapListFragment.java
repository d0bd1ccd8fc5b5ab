/*
 * Shows a group's members as markers on a child Google map and as a name-sorted list below it. Two
 * sources feed it asynchronously: UserStore callbacks replace mUsers, and the location
 * CursorLoader rebuilds mLocations. Both then call refresh, which refills the adapter and, if the
 * map is ready, redraws every marker and moves the camera. getShownLocation is the one rule for
 * what location a user shows, so the list text, the markers and the row click always agree.
 * onResume refreshes again because the map may come up after both sources have delivered.
 */
package com.brarano.cabin.location;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.CabinUserLocation;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.CabinUserLocationImpl;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The members of a group on a map, with a list below it telling when each was last located. A
 * member in the list opens that member's place full screen. Without a group every known user is
 * shown.
 */
public class MapListFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = MapListFragment.class.getSimpleName();

    /**
     * Key of the group id argument; a missing or empty id turns off the group filter, so every
     * known user is shown.
     */
    protected static final String ARGUMENT_GROUP_ID = "ArgumentGroupId";
    /**
     * Tag under which the child map fragment is added in onCreateView and looked up again in
     * refresh.
     */
    protected static final String TAG_MAP = "MapListMap";
    protected static final int LOADER_LOCATIONS = 0;
    /**
     * Zoom used both for a single marker and for the full-screen map opened from a row.
     */
    protected static final int MAP_ZOOM_DEFAULT = 15;

    /**
     * Null or empty means no group, so isShown accepts everyone and getShownLocation skips the
     * sharing check.
     */
    protected String mGroupId;
    protected UserStore mUserStore;
    /**
     * Replaced whole by each UserStore callback; refresh reads only its values.
     */
    protected Hashtable<String, CabinUser> mUsers = new Hashtable<String, CabinUser>();
    /**
     * At most one location per user id, the newest valid row; replaced whole after each load.
     */
    protected HashMap<String, CabinUserLocation> mLocations = new HashMap<String, CabinUserLocation>();
    protected ListView mMemberList;
    protected MemberAdapter mAdapter;

    public static MapListFragment newInstance(String groupId) {
        MapListFragment fragment = new MapListFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are null when the fragment was built without newInstance, which leaves the
        // group filter off.
        mGroupId = getArguments() != null ? getArguments().getString(ARGUMENT_GROUP_ID) : null;
        View rootView = inflater.inflate(R.layout.fragment_location_map_list, container, false);
        mMemberList = (ListView) rootView.findViewById(R.id.location_map_list_members);
        // The empty view is shown while the adapter has no rows, e.g. before users load or when
        // nobody in the group is a member.
        mMemberList.setEmptyView(rootView.findViewById(R.id.location_map_list_empty));
        mAdapter = new MemberAdapter();
        mMemberList.setAdapter(mAdapter);
        mMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CabinUser user = mAdapter.getItem(position);
                // A member without a shown location (none stored, or not sharing with the group)
                // makes the click do nothing, and no event is sent.
                CabinUserLocation location = getShownLocation(user);
                if (location != null) {
                    Intent intent = FullScreenMapActivity.openFullScreenMap(getActivity(),
                            location.getLatitude(), location.getLongitude(), user.getNickname(), MAP_ZOOM_DEFAULT);
                    startActivity(intent);
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "location", "button_pressed", "map_list_open_member", null);
                }
            }
        });

        // After recreation the child fragment manager has already restored the map under TAG_MAP,
        // so adding another would stack a second map.
        if (getChildFragmentManager().findFragmentByTag(TAG_MAP) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.location_map_list_map, SupportMapFragment.newInstance(), TAG_MAP).commit();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both callbacks do the same thing: swap in the new user table and redraw.
        mUserStore = new UserStore(getActivity(), getLoaderManager())
                .registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
                    @Override
                    public void onUsersUpdated(Hashtable<String, CabinUser> allUsers) {
                        mUsers = allUsers;
                        refresh();
                    }

                    @Override
                    public void onUserGroupDataUpdated(Hashtable<String, CabinUser> allUsers) {
                        mUsers = allUsers;
                        refresh();
                    }
                }).load();
        // initLoader reuses a loader that already has this id, so its last cursor is handed to
        // onLoadFinished again rather than queried anew.
        getLoaderManager().initLoader(LOADER_LOCATIONS, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map exists once its view does, which may be after the data arrived.
        refresh();
    }

    /**
     * @return true if the user is shown: a member (not only invited) of the group, when there is one
     */
    protected boolean isShown(CabinUser user) {
        // Without a group, every user passes.
        if (TextUtils.isEmpty(mGroupId)) {
            return true;
        }
        UserGroupData groupData = user.getGroupDataFor(mGroupId);
        // Users with no data for this group are left out, as are those who are only invited.
        return groupData != null && !groupData.isInvited();
    }

    /**
     * @return the user's last location, or null if there is none or the user hides it from the group
     */
    protected CabinUserLocation getShownLocation(CabinUser user) {
        // Without a group there is no sharing flag to check, so any stored location is shown.
        UserGroupData groupData = TextUtils.isEmpty(mGroupId) ? null : user.getGroupDataFor(mGroupId);
        // Only an explicit "not sharing" hides the location; a user with no data for this group
        // still shows one.
        if (groupData != null && !groupData.isSharingLocation()) {
            return null;
        }
        return mLocations.get(user.getId());
    }

    protected void refresh() {
        // Callbacks can arrive before onCreateView has built the adapter; they are dropped here,
        // and onResume redraws later.
        if (mAdapter == null) {
            return;
        }
        List<CabinUser> members = new ArrayList<CabinUser>();
        for (CabinUser user : mUsers.values()) {
            if (isShown(user)) {
                members.add(user);
            }
        }
        // String.valueOf turns a null nickname into "null", so sorting never throws; "anna" sorts
        // before "Bob" because case is ignored.
        Collections.sort(members, new Comparator<CabinUser>() {
            @Override
            public int compare(CabinUser lhs, CabinUser rhs) {
                return String.valueOf(lhs.getNickname()).compareToIgnoreCase(String.valueOf(rhs.getNickname()));
            }
        });
        // Without this, clear and each add would each notify the list; the single
        // notifyDataSetChanged below redraws once.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (CabinUser member : members) {
            mAdapter.add(member);
        }
        mAdapter.notifyDataSetChanged();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(TAG_MAP);
        // The map fragment or its map can still be missing; then only the list is updated and
        // markers wait for a later refresh such as onResume.
        GoogleMap map = mapFragment != null ? mapFragment.getMap() : null;
        if (map == null) {
            return;
        }
        // Clearing first removes markers of members who left or stopped sharing.
        map.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Holds the last marker placed in sort order; the camera falls back to it when bounds
        // cannot be used.
        LatLng last = null;
        int count = 0;
        for (CabinUser member : members) {
            CabinUserLocation location = getShownLocation(member);
            if (location != null) {
                last = new LatLng(location.getLatitude(), location.getLongitude());
                map.addMarker(new MarkerOptions().position(last).title(member.getNickname()));
                bounds.include(last);
                count++;
            }
        }
        View mapView = mapFragment.getView();
        // Bounds with padding need a laid-out map view. Two or more markers on a sized view are
        // fitted together; one marker, or an unsized view, centres on last at MAP_ZOOM_DEFAULT;
        // with no markers the camera stays put.
        if (count > 1 && mapView != null && mapView.getWidth() > 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                    getResources().getDimensionPixelSize(R.dimen.location_map_list_padding)));
        } else if (last != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(last, MAP_ZOOM_DEFAULT));
        }
    }

    /**
     * Queries every row of the last-location table, with no projection or selection.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Newest first, so the first valid row of a user is that user's last location.
        return new CursorLoader(getActivity(), CircusContentContract.LastLocation.CONTENT_URI, null, null, null,
                "updatedAt DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Filled separately and swapped in at the end, so refresh never reads a half-built table.
        HashMap<String, CabinUserLocation> locations = new HashMap<String, CabinUserLocation>();
        if (data != null && data.moveToFirst()) {
            do {
                CabinUserLocation location = new CabinUserLocationImpl(data);
                // With rows sorted newest first, the first valid row per user wins; invalid rows
                // are skipped, so an older valid row can stand in for a newer invalid one.
                if (location.isValid() && !locations.containsKey(location.getUserId())) {
                    locations.put(location.getUserId(), location);
                }
            } while (data.moveToNext());
        }
        // A null or empty cursor leaves an empty table, which removes every marker on refresh.
        mLocations = locations;
        refresh();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * A member's name, and when the member was last located.
     */
    protected class MemberAdapter extends ArrayAdapter<CabinUser> {

        /**
         * Row layout and the TextView that ArrayAdapter fills by default.
         */
        public MemberAdapter() {
            super(getActivity(), R.layout.location_map_list_item, R.id.location_map_list_name);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and writes the item's toString into the
            // name view, which the next line overwrites with the nickname.
            View view = super.getView(position, convertView, parent);
            CabinUser user = getItem(position);
            ((TextView) view.findViewById(R.id.location_map_list_name)).setText(user.getNickname());
            // Uses the same rule as the markers; the status line shows a relative time such as "5
            // minutes ago" or a "no location" text.
            CabinUserLocation location = getShownLocation(user);
            ((TextView) view.findViewById(R.id.location_map_list_status)).setText(location == null
                    ? getString(R.string.location_map_list_no_location)
                    : getString(R.string.location_map_list_located,
                            DateUtils.getRelativeTimeSpanString(location.getUpdatedAt())));
            return view;
        }
    }
}
