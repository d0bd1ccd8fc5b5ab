/*
 * Shows one user's location and battery on a map screen, with a menu action that asks for a fresh
 * location. The displayed user id comes from the host activity's intent and the current user id
 * from CurrentUserHelper. onActivityCreated needs the controller built in onCreateView. It hooks
 * into the host's user and group stores, replays their cached data, restores saved state and
 * starts a cursor loader over last-location rows for both ids. The LocationStateController
 * receives every update and owns the map, while the fragment keeps the refresh menu item in step
 * with the requested state.
 */
package com.brarano.cabin.users.profile;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.CabinUserLocation;
import com.brarano.api.v2.model.UserDeviceData;
import com.brarano.api.v2.model.impl.CabinUserLocationImpl;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.Hashtable;

public class UserLocationFragment extends CabinFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Visible and Hidden change visibility only; as setRefreshLocationButtonState shows, Enabled
     * and Disabled also make a hidden item visible.
     */
    protected enum RefreshButtonState {
        Visible,
        Hidden,
        Enabled,
        Disabled,
    }

    private static final String TAG = UserLocationFragment.class.getSimpleName();

    protected static final int LOADER_CURRENT_USER_LOCATION = 1;
    protected static final int LOADER_DISPLAYED_USER_LOCATION = 2;

    protected String mGroupId;
    protected String mCurrentUserId;
    protected String mDisplayedUserId;
    /**
     * True only when the current user's id equals the displayed id; a null displayed id gives
     * false.
     */
    protected boolean mIsDisplayingSelf;
    protected LocationStateController mStateController;
    protected CabinUser mDisplayedUser;
    protected MenuItem mRefreshLocationMenuItem;

    /**
     * Returns a fresh fragment with an empty arguments bundle; the ids are read from the activity,
     * not from the arguments.
     */
    public UserLocationFragment newInstance() {
        UserLocationFragment fragment = new UserLocationFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the refresh item is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Both ids must be set before the controller below and the loader query use them.
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
        mDisplayedUserId = getActivity().getIntent().getStringExtra("com.lanrodex.profile.ProfileId");
        mIsDisplayingSelf = mCurrentUserId.equals(mDisplayedUserId);
        mGroupId = GroupsHelper.getGroupIdFrom(getActivity());

        View view = inflater.inflate(R.layout.fragment_user_location, null);

        mStateController = new LocationStateController(getActivity(), this, view, mDisplayedUserId);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast ties this fragment to a UserProfileActivity host; any other host throws
        // ClassCastException here.
        UserProfileActivity parentActivity = (UserProfileActivity) getActivity();

        // User Store
        UserStore userStore = parentActivity.getUserStore();
        // The adapter forwards only device updates. It is registered here, after onCreateView,
        // because the handler calls into mStateController.
        userStore.registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
            @Override
            public void onUserDevicesUpdated(Hashtable<String, CabinUser> allUsers) {
                UserLocationFragment.this.onUserDevicesUpdated(allUsers);
            }
        });
        // Cached data is applied at once so the screen fills without waiting for the next store
        // event.
        Hashtable<String, CabinUser> cachedUsers = parentActivity.getCachedUsers();
        if(cachedUsers != null) onUserDevicesUpdated(cachedUsers);

        // Group Store
        GroupStore groupStore = parentActivity.getGroupStore();
        groupStore.registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
            @Override
            public void onGroupMembersUpdated(Hashtable<String, CabinGroup> allGroups, Hashtable<String, CabinUser> allUsers) {
                // A group id missing from the table yields null, which onGroupDataUpdated ignores.
                CabinGroup group = allGroups.get(mGroupId);
                UserLocationFragment.this.onGroupDataUpdated(group);
            }
        });
        CabinGroup cachedGroup = parentActivity.getGroup();
        if(cachedGroup != null) onGroupDataUpdated(cachedGroup);

        // Restore instance state
        if(savedInstanceState != null){
            // Runs after the cached user and group reach the controller and before the map setup
            // below.
            mStateController.onRestoreInstanceState(savedInstanceState);
        }

        // Loader and map
        getLoaderManager().initLoader(0, null, this);
        mStateController.setupMap(getChildFragmentManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        mStateController.updateMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        mStateController.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_user_location, menu);

        // Maintain enabledness or visibility to match current value
        boolean isEnabled = true;
        boolean isVisible = true;
        if(mRefreshLocationMenuItem != null){
            isEnabled = mRefreshLocationMenuItem.isEnabled();
            isVisible = mRefreshLocationMenuItem.isVisible();
        }
        // Initialize (or reinitialize) the menu item
        mRefreshLocationMenuItem = menu.findItem(R.id.action_refresh_location);
        mRefreshLocationMenuItem.setEnabled(isEnabled);
        mRefreshLocationMenuItem.setVisible(isVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.action_refresh_location:

                // The controller receives the group id taken from the activity, and the press is
                // then logged to two analytics services.
                mStateController.onInitiateRefreshLocation(mGroupId);

                FlurryAgent.logEvent("Profile_RefreshLocation");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "location", "button_pressed", "refresh_location", null);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The controller exists only once onCreateView has run, so state may be saved before it is
        // set.
        if(mStateController != null){
            mStateController.onSaveInstanceState(outState);
        }
    }

    /**
     * A missing displayed user leaves the current state untouched. A known user always updates the
     * controller, but the battery level comes only from the first device record the collection
     * yields, cast to float, and is skipped when the user has no device data.
     */
    protected void onUserDevicesUpdated(Hashtable<String, CabinUser> allUsers) {
        CabinUser newDispalyedUser = allUsers.get(mDisplayedUserId);
        if(newDispalyedUser != null){
            mDisplayedUser = newDispalyedUser;
            mStateController.onUpdateUser(mDisplayedUser);
            if(!newDispalyedUser.getAllDeviceData().isEmpty()) {
                UserDeviceData userDeviceData = newDispalyedUser.getAllDeviceData().iterator().next();
                float batteryLevel = (float) userDeviceData.getBatteryLevel();
                mStateController.onUpdateBatteryLevel(batteryLevel);
            }
        }
    }

    protected void onGroupDataUpdated(CabinGroup group) {
        // Update refresh button state
        if(group != null) {
            // Passes the displayed user's entry within the group to the controller, which uses it
            // to update the refresh button.
            mStateController.onUpdateGroupData(group.getUserDataFor(mDisplayedUserId));
        }
    }

    /**
     * Changes a flag only when it differs from the request and invalidates the menu once if
     * anything changed. For example, Disabled on a hidden, enabled item shows it, disables it,
     * then invalidates. Nothing happens if the activity is gone or finishing or the menu item has
     * not been created.
     */
    protected void setRefreshLocationButtonState(RefreshButtonState state) {

        if (getActivity() == null || getActivity().isFinishing() || mRefreshLocationMenuItem == null) {
            return;
        }

        boolean needsToInvalidate = false;

        if (
                !mRefreshLocationMenuItem.isVisible() && (
                        state == RefreshButtonState.Visible ||
                                state == RefreshButtonState.Enabled ||
                                state == RefreshButtonState.Disabled)
                ) {
            needsToInvalidate = true;
            mRefreshLocationMenuItem.setVisible(true);
        }

        if (state == RefreshButtonState.Hidden && mRefreshLocationMenuItem.isVisible()) {
            needsToInvalidate = true;
            mRefreshLocationMenuItem.setVisible(false);
        }

        if (state == RefreshButtonState.Enabled && !mRefreshLocationMenuItem.isEnabled()) {
            needsToInvalidate = true;
            mRefreshLocationMenuItem.setEnabled(true);
        }

        if (state == RefreshButtonState.Disabled && mRefreshLocationMenuItem.isEnabled()) {
            needsToInvalidate = true;
            mRefreshLocationMenuItem.setEnabled(false);
        }

        if (needsToInvalidate) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;

        // Selects rows for either user, newest first, so the first valid row seen per user in
        // onLoadFinished is that user's latest location.
        String where = "user = ? OR user = ? ";
        String[] whereParams = new String[] { mDisplayedUserId, mCurrentUserId };
        String orderBy = "updatedAt DESC";

        loader = new CursorLoader(getActivity(), CircusContentContract.LastLocation.CONTENT_URI, null, where, whereParams, orderBy);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // An empty result leaves the controller's current locations in place.
        if (data == null || data.getCount() == 0 || !data.moveToFirst()) {
            return;
        }

        CabinUserLocation displayedUserLocation = null;
        CabinUserLocation myLocation = null;

        do {
            CabinUserLocation location = new CabinUserLocationImpl(data);

            if (location.isValid()) {

                // If displayed user location is not set and user id match is known, set location
                if (displayedUserLocation == null && location.getUserId().equals(mDisplayedUserId)) {
                    displayedUserLocation = location;
                }

                // If current user location is not set and user id match is known, set location
                if (myLocation == null && location.getUserId().equals(mCurrentUserId)) {
                    myLocation = location;
                }

                // Now if both fields are set, break out. Don't want to mess w/ more values than we need to.
                if (myLocation != null && displayedUserLocation != null) {
                    break;
                }

            }

        } while(data.moveToNext());

        // Update user state with locations
        if(myLocation != null && displayedUserLocation != null){
            mStateController.onUpdateLocation(myLocation, displayedUserLocation);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
