/*
 * Drives the slide-out navigation menu: a fixed list of entries built from Item, with a footer
 * grid of profile pictures for users who are neither invited nor removed. Tapping a list entry
 * sends an analytics event and calls the host's onNavigationSelected. Tapping a filled profile
 * cell calls onLocationSelected with that user's id. onActivityCreated computes the column count
 * and minimum cell count before starting the profile loader, because that loader's onLoadFinished
 * divides by the column count. LocationLoaderCallbacks fills mConnectedUsersSet from recent
 * LastLocation rows and restarts the profile loader. A Handler walks that map every ten seconds
 * between onResume and onPause.
 */
package com.lanrodex.circus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.invite.InviteUsersActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.profile.ProfileImageLoadingListener;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.CursorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list fragment representing the navigation items for the slider menu.
 */
public class NavigationFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    public static final String TAG = NavigationFragment.class.getSimpleName();

    /**
     * Keys of each adapter row map. Text and icon are bound to views; value holds the Item name
     * read back in onListItemClick.
     */
    protected static final String FIELD_TEXT = "text";
    protected static final String FIELD_ICON = "icon";
    protected static final String FIELD_VALUE = "value";

    /**
     * Ten seconds, in milliseconds, between DisconnectedHandler runs.
     */
    private static final long DISCONNECT_DELAY = 10 * 1000l;

    private static final int LOADER_PROFILE = 0;
    private static final int LOADER_LOCATION = 1;

    // Horizontal profile icon rows
    private static final int MIN_PROFILE_ROWS = 2;
    /**
     * Together with MIN_PROFILE_ROWS, this sets how many grid cells are drawn even when there are
     * fewer users, capped at eight.
     */
    private static final int MIN_PROFILES = 8;
    private static final int MAX_COLUMNS = 4;

    // Menu items in display order
    public enum Item {
        /**
         * Each id equals the constant's declaration position. textId and iconId are the string and
         * drawable resources shown in its list row.
         */
        Activity(0, R.string.title_cards, R.drawable.navigation_dropdown_activity_icon),
        Reminders(1, R.string.title_tasks, R.drawable.slider_reminder_icon),
        Calendar(2, R.string.title_calendar, R.drawable.slider_calendar_icon),
        GroupManagement(3, R.string.title_group_management, R.drawable.slider_group_icon),
        Settings(4, R.string.menu_settings, R.drawable.slider_settings_icon),

        // Not in list
        Location(5, R.string.title_activity_user_location, -1);

        protected int id;
        protected int textId;
        protected int iconId;

        private Item(int id, int textId, int iconId) {
            this.id = id;
            this.textId = textId;
            this.iconId = iconId;
        }

        public int getId() {
            return id;
        }

        public int getTextId() {
            return textId;
        }

        public int getIconId() {
            return iconId;
        }
    }

    // Periodic check of the connected users' last update times.
    private static class DisconnectedHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the fragment reachable; once it is
         * collected nothing is re-posted and the chain ends.
         */
        private WeakReference<NavigationFragment> mRef;

        public DisconnectedHandler(NavigationFragment frag) {
            mRef = new WeakReference<NavigationFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            NavigationFragment frag = mRef.get();
            if (frag != null) {
                // Walks each user id with the last update time stored by LocationLoaderCallbacks.
                for (String key : frag.mConnectedUsersSet.keySet()) {
                    long last = frag.mConnectedUsersSet.get(key);
                }
                // Re-posting message 0 repeats the check every DISCONNECT_DELAY until onPause
                // removes the pending message.
                this.sendEmptyMessageDelayed(0, DISCONNECT_DELAY);
            }

        }
    }

    /**
     * A callback interface that all activities containing this fragment must implement.
     */
    public interface OnNavigationSelectedListener {
        /**
         * Callback invoked when a slider menu item is selected.
         */
        public void onNavigationSelected(Item id);

        /**
         * Callback invoked when a profile icon is selected for user location.
         */
        public void onLocationSelected(String id);
    }

    /**
     * Loads user and updatedAt from LastLocation rows newer than a cut-off, newest first, to
     * rebuild mConnectedUsersSet.
     */
    private class LocationLoaderCallbacks 
            implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final String[] projection = new String[]{
                    "user", 
                    "updatedAt"};
            // The cut-off is taken from the clock once, when the loader is created, so it stays
            // fixed until the loader is created again.
            final String selection = "updatedAt"
                    + " > ?";
            // Locations updated within the last 1.5 hours
            final String[] selectionArgs = new String[] { 
                    String.valueOf(System.currentTimeMillis() - 5400000L)};
            final String sortOrder = "updatedAt"
                    + " DESC";
            return new CursorLoader(getActivity(), CircusContentContract.LastLocation.CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        /**
         * The map is cleared first so users whose last update fell outside the window drop out. A
         * missing updatedAt is stored as 0. For a user with several rows, the later put wins,
         * which under the descending sort is their oldest row in the window.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Update "last online" date for each LastLocation
            mConnectedUsersSet.clear();
            if ((cursor != null) && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    mConnectedUsersSet.put(
                            CursorUtils.safeGetString(cursor, "user"), 
                            CursorUtils.safeGetLong(cursor, "updatedAt", 0));
                    cursor.moveToNext();
                }
            }
            // Restarting the profile loader, with the fragment itself as callbacks, rebuilds the
            // grid after the map changes.
            getLoaderManager().restartLoader(LOADER_PROFILE, null, NavigationFragment.this);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    DisconnectedHandler mDisconnectedHandler;

    private SimpleAdapter mNavigationAdapter;

    private OnNavigationSelectedListener mListener;

    // Profile icons
    TableLayout mTableLayout;
    ImageLoader mImageLoader;
    int mNumColumns;
    int mMinProfiles;
    LocationLoaderCallbacks mLocationLoaderCallbacks;

    /**
     * Maps a user id to that user's last updatedAt in milliseconds. LocationLoaderCallbacks writes
     * it and DisconnectedHandler reads it.
     */
    Map<String, Long> mConnectedUsersSet = new HashMap<String, Long>();

    // Add new member button
    TextView mAddNewMemberButton;
    View mAddNewMemberDivider;

    public NavigationFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mImageLoader = ImageLoader.getInstance();

        // Activities containing this fragment must implement its callbacks.
        try {
            mListener = (OnNavigationSelectedListener) activity;
        } catch (ClassCastException e) {
            // The rethrown exception names the host activity that lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnNavigationSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);

        // Add dynamic footer
        ListView lv = (ListView)view.findViewById(android.R.id.list);
        // The footer is inflated with the list as parent only for its layout params. Adding it
        // with isSelectable false keeps it out of item selection.
        View footer = inflater.inflate(R.layout.navigation_list_footer, lv, false);
        // When isPostGingerbread returns false, the footer gets the menu background and overscroll
        // is turned off. The adapter's getView applies the same background to each row.
        if (!BuildUtils.isPostGingerbread()) {
            footer.setBackgroundColor(getResources().getColor(R.color.slider_background));
            lv.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }
        lv.addFooterView(footer, null, false);

        // Use footer for dynamic content
        mTableLayout = (TableLayout)footer.findViewById(R.id.profiles_table);

        // Add new member button
        mAddNewMemberButton = (TextView) view.findViewById(R.id.invite);
        mAddNewMemberDivider = (View) view.findViewById(R.id.invite_divider);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This order is the on-screen order, and adapter positions index it. Location is left out.
        List<Item> navItems = new ArrayList<Item>();
        navItems.add(Item.Activity);
        navItems.add(Item.Reminders);
        navItems.add(Item.Calendar);
        navItems.add(Item.GroupManagement);
        navItems.add(Item.Settings);

        // Create list data.
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (Item item : navItems) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(FIELD_TEXT, getResources().getString(item.getTextId()));
            map.put(FIELD_ICON, item.getIconId());
            // Item does not override toString, so this stores the constant's name, which
            // Item.valueOf parses back on click.
            map.put(FIELD_VALUE, item.toString());
            data.add(map);
        }

        // Create adapter.
        mNavigationAdapter = new SimpleAdapter(getActivity(),
                data,
                R.layout.navigation_list_item,
                new String[] { FIELD_TEXT, FIELD_ICON },
                new int[] { R.id.text, R.id.icon }
        ) {

            // Only FIELD_TEXT and FIELD_ICON are bound to views; FIELD_VALUE stays in the map for
            // click lookup.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (!BuildUtils.isPostGingerbread()) {
                    view.setBackgroundResource(R.color.slider_background);
                }

                return view;
            }
        };
        setListAdapter(mNavigationAdapter);

        PreferenceManager.getDefaultSharedPreferences(getActivity());
        CircusUser user = CircusService.INSTANCE.getCurrentUser(getActivity());

        // Show add new member button when a user is logged in.
        if (mAddNewMemberButton != null && user != null) {
            mAddNewMemberButton.setVisibility(View.VISIBLE);
            mAddNewMemberDivider.setVisibility(View.VISIBLE);
            mAddNewMemberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), InviteUsersActivity.class);
                    startActivity(intent);
                    EasyTracker.getTracker().sendEvent("account_management",
                            "button_pressed", "add_member_slider", null);
                }
            });
        } else if (mAddNewMemberButton != null) {
            Log.d(TAG, "Not showing 'Add New Member' as user is not the admin.");
            mAddNewMemberButton.setVisibility(View.GONE);
            mAddNewMemberDivider.setVisibility(View.GONE);
        }

        // Calculate profile rows and columns
        int diameter = (int)getResources().getDimension(R.dimen.slider_profile_head_diameter);
        // Usable width is the menu width minus the start padding taken twice. For example, a
        // 248-pixel width with a 56-pixel diameter gives 248 / 56 = 4 columns (capped at
        // MAX_COLUMNS), so mMinProfiles = min(2 * 4, 8) = 8. Three columns would give 6.
        int dim = (int)getResources().getDimension(R.dimen.sliding_menu_width);
        dim -= 2.f * getResources().getDimension(R.dimen.navigation_item_padding_start);
        mNumColumns = Math.min(MAX_COLUMNS, dim / diameter);
        mMinProfiles = Math.min(MIN_PROFILE_ROWS * mNumColumns, MIN_PROFILES);

        // Started only after mNumColumns and mMinProfiles are set, since onLoadFinished relies on
        // them.
        getLoaderManager().initLoader(LOADER_PROFILE, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getTracker().sendView(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check for disconnected profiles
        if (mDisconnectedHandler == null) {
            // Created once and kept across pauses; only its pending message is removed.
            mDisconnectedHandler = new DisconnectedHandler(this);
        }
        // Message 0 is the only message used, so onPause's removeMessages(0) stops the whole
        // repost chain.
        mDisconnectedHandler.sendEmptyMessageDelayed(0, DISCONNECT_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop connection check
        if (mDisconnectedHandler != null) {
            mDisconnectedHandler.removeMessages(0);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Reads back the Item name stored under FIELD_VALUE for the row at this position.
        Item navItem = Item.valueOf(((Map<String, String>)mNavigationAdapter.getItem(position)).get(FIELD_VALUE));
        String metric = null;
        switch (navItem) {
        case Activity: 
            metric = "show_cards"; break;
        case Reminders:
            metric = "show_tasks"; break;
        case Calendar: 
            metric = "show_calendar"; break;
        case GroupManagement:
            metric = "show_group_management"; break;
        case Settings: 
            metric = "show_settings"; break;
        // Any value without a case here, such as Location, returns without an analytics event or
        // callback.
        default:
            return;
        }
        if (metric != null) {
            EasyTracker.getTracker().sendEvent("navigation",
                    "button_pressed", metric, null);
        }
        mListener.onNavigationSelected(navItem);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The current user's id is only used to sort that user first.
        CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
        final String[] projection = new String[]{
                "_id",
                "id", 
                "email",
                "nickName",
                "profilePhoto"
        };
        // Only rows with isInvited and isRemoved both 0 are loaded. With current id 42 the order
        // becomes "id = '42' DESC, LOWER(nickName) ASC", putting that user first and the rest by
        // case-insensitive nickname. With no current user the comparison is against '0'.
        return new CursorLoader(getActivity(), CircusContentContract.Users.CONTENT_URI,
                projection,
                "isInvited = ? AND isRemoved = ?",
                new String[]{String.valueOf(0), String.valueOf(0)},
                "id = '"
                        + (currentUser != null ? currentUser.getId() : 0)
                        + "' DESC, LOWER(nickName) ASC");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            mTableLayout.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Despite its name, rows holds the total number of cells: the user count rounded up to
            // a multiple of mNumColumns, then raised to mMinProfiles. With 5 users and 4 columns,
            // 5 % 4 = 1 gives (1 + 1) * 4 = 8 cells. With 8 users it stays 8.
            int rows = cursor.getCount() % mNumColumns == 0 ? cursor.getCount() : (cursor.getCount() / mNumColumns + 1) * mNumColumns;
            rows = Math.max(rows, mMinProfiles);
            // The first row has no top padding; each later row gets slider_profile_row_padding.
            TableRow row = new TableRow(getActivity());
            row.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            for (int i = 0; i < rows; i++) {
                // Every mNumColumns cells the filled row is added to the table and a new one
                // started. With 8 cells and 4 columns this happens at i = 4.
                if (i > 0 && i % mNumColumns == 0) {
                    mTableLayout.addView(row);
                    row = new TableRow(getActivity());
                    row.setPadding(0, (int)getResources().getDimension(R.dimen.slider_profile_row_padding), 0, 0);
                    row.setLayoutParams(new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }

                View profileView = inflater.inflate(R.layout.navigation_profile_head_item, row, false);
                profileView.setOnClickListener(this);

                ImageView profileImageView = (ImageView)profileView.findViewById(R.id.profile_image);
                // setLayerType exists only from API 11, which is why the method carries the
                // TargetApi annotation.
                if (Build.VERSION.SDK_INT >= 11) {
                    profileImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                // Cells past the last user become disabled fillers without a tag, keeping real
                // profiles packed to the left.
                if (!cursor.isAfterLast()) {
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("profilePhoto"));
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    profileImageView.setContentDescription(CursorUtils.safeGetString(cursor, "nickName"));
                    // The user id tag is what onClick passes to onLocationSelected.
                    profileView.setTag(id);

                    // Loads the picture from profilePhoto into the cell through ImageLoader, with
                    // a ProfileImageLoadingListener given the user's email.
                    mImageLoader.displayImage(url,
                            profileImageView, 
                            new ProfileImageLoadingListener(
                                    getActivity(), 
                                    CursorUtils.safeGetString(cursor, "email"), 
                                    false));
                } else {
                    // Disabled profile (to push to left side)
                    profileView.setEnabled(false);
                }
                profileView.findViewById(R.id.disconnected_indicator).setVisibility(View.GONE);
                row.addView(profileView);

                // Once past the last row, moveToNext just returns false, and isAfterLast then
                // marks the remaining cells as fillers.
                cursor.moveToNext();
            }

            // Add last row
            if (row.getChildCount() > 0) {
                // Adds the final row, which the loop never adds itself; the child-count check
                // skips an empty row.
                mTableLayout.addView(row);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onClick(View view) {
        // Only cells backed by a user carry an id tag, so taps on filler cells do nothing.
        if (view.getTag() != null) {
            String id = (String) view.getTag();
            if (!TextUtils.isEmpty(id)) {
                // User location
                mListener.onLocationSelected(id);
                EasyTracker.getTracker().sendEvent("navigation",
                        "button_pressed", "show_user_location", null);
            }
        }
    }
}
