/*
 * Debug screen that lists every known user as a tappable row and, for the selected one, loads
 * recent distance records from the content provider and shows them per interval with a total.
 * onCreate builds one row per user and keeps an id-to-row map so onUserClicked can move the
 * highlight. onUserClicked queries the provider on a background task and hands the resulting
 * adapter to the list. The menu toggle switches between distance and walking-time mode, and
 * onUserSync refreshes users; both then rerun onUserClicked for the selected user.
 */
package com.brarano.cabin.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.R;
import com.brarano.cabin.base.AsyncTaskWithDialog;
import com.brarano.cabin.base.CabinFragmentActivity;
import com.brarano.cabin.location.MovementSummary;
import com.brarano.cabin.models.impl.FamilyMovementMetadata;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.profile.ProfileImageLoadingListener;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.sync.DistanceDataRetriever;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.PreferenceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Lint checks for locale-free date formats and lowercasing are silenced; the formatters and
 * toLowerCase calls below use the default locale.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DistanceDataExplorerActivity extends CabinFragmentActivity {
    // Parsed with Color.parseColor in onUserClicked to highlight the selected user's row.
    protected static final String SELECTED_USER_BACKGROUND_COLOR = "#E6E6E6";
    protected static final String NORMAL_USER_BACKGROUND_COLOR = "#FFFFFF";

    // DATE gives month/day with a trailing space and TIME gives the hour of day (0-23) followed by
    // the AM/PM marker, so 14:00 on March 5 renders as "3/5 " plus "14PM", which callers lowercase
    // to "3/5 14pm".
    protected static final SimpleDateFormat DATE = new SimpleDateFormat("M/d ");
    protected static final SimpleDateFormat TIME = new SimpleDateFormat("Ha");
    private static final String TAG = DistanceDataExplorerActivity.class.getSimpleName();
    // True shows distance in miles and false shows walking time in minutes; it also picks the
    // query window in onUserClicked and the row text in the adapter.
    protected boolean mDisplayDistance = true;
    
    protected CircusUser mCurrentUser;
    protected List<CircusUser> mAllUsers;
    // Maps user id to user, as supplied by the application; onUserClicked reads nicknames from it
    // and loads nothing for ids missing here.
    protected HashMap<String, CircusUser> mUserIndex;
    protected ViewGroup mUserList;
    protected ImageLoader mImageLoader;
    protected ListView mDistanceDataList;
    protected TextView mLastRequestedData;
    protected TextView mTotalDistance;

    // Id of the user whose row is highlighted and whose data is shown; the menu toggle and sync
    // reuse it to reload.
    protected String mSelectedUser;
    // Maps user id to that user's inflated row view, used to clear the old highlight and set the
    // new one.
    protected Hashtable<String, View> mUserToViewMap;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDarkSimpleActionBar("Distance Data Explorer").setBackAsLeftButton(this);
        setContentView(R.layout.debug_distance_explorer);
        
        mUserToViewMap = new Hashtable<>();

        mLastRequestedData = (TextView)findViewById(R.id.debug_distance_last_requested);
        // Needs mLastRequestedData found first, since it writes into that view.
        updateLastRequestedString();
        
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);
        mUserIndex = ((CircusApplication)getApplicationContext()).getAllUsers(true);
        mAllUsers = new ArrayList<>();
        mAllUsers.addAll(mUserIndex.values());
        // Sorted case-insensitively by nickname so rows are added in alphabetical order.
        Collections.sort(mAllUsers, new Comparator<CircusUser>() {
            @Override
            public int compare(CircusUser lhs, CircusUser rhs) {
                return lhs.getNickname().compareToIgnoreCase(rhs.getNickname());
            }
        });
        
        // Content loading
        mImageLoader = ImageLoader.getInstance();
        mUserList = (ViewGroup)findViewById(R.id.debug_distance_members);
        mDistanceDataList = (ListView)findViewById(R.id.debug_distance_data);
        // When the adapter is null or empty, the list shows the android.R.id.empty view instead.
        mDistanceDataList.setEmptyView(findViewById(android.R.id.empty));
        
        mTotalDistance = (TextView)findViewById(R.id.distance_total);
        
        for (final CircusUser user : mAllUsers) {
            View addedView = addUser(user);
            // The row is mapped before performClick so that onUserClicked can find it and
            // highlight it.
            mUserToViewMap.put(user.getId(), addedView);
            
            if (user.getId().equals(mCurrentUser.getId())) {
                // Triggers onUserClicked for the signed-in user so their data loads as the screen
                // opens.
                addedView.performClick();
            }
        }
    }

    // Inflates one user row with nickname and profile photo, appends it to mUserList and wires its
    // click to onUserClicked; mImageLoader and mUserList must be set beforehand.
    protected View addUser(final CircusUser user) {
        View view = LayoutInflater.from(this).inflate(R.layout.debug_distance_user, null);
        
        ((TextView)view.findViewById(R.id.nickname)).setText(user.getNickname());
        mImageLoader.displayImage(
                user.getProfilePhotoUri().toString(),
                (ImageView)view.findViewById(R.id.profile_photo),
                new ProfileImageLoadingListener(this, user.getEmail(), false));
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClicked(user.getId());
            }
        });
        
        mUserList.addView(view);
        
        return view;
    }
    
    // Moves the highlight to userId, then loads that user's records since minimumTime on a
    // background task and shows them, with a summed total, in onPostExecute.
    protected void onUserClicked(final String userId) {
        if (mSelectedUser != null &&
                mUserToViewMap.containsKey(mSelectedUser)) {
            mUserToViewMap.get(mSelectedUser).setBackgroundColor(getResources().getColor(R.color.app_background));
        }
        mSelectedUser = userId;
        if (mUserToViewMap.containsKey(mSelectedUser)) {
            mUserToViewMap.get(mSelectedUser).setBackgroundColor(Color.parseColor(SELECTED_USER_BACKGROUND_COLOR));
        }
        
        // Distance mode looks back one week and walking mode looks back 25 hours, so at now = T
        // the walking query keeps rows with startTime >= T - 90,000,000 ms.
        final long minimumTime = (mDisplayDistance) ? (System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS) :
            (System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS));
        
        // Nothing is loaded when userId is not in mUserIndex, since the nickname lookup
        // dereferences the result directly.
        if (mUserIndex.get(userId) == null) {
            return;
        }
        new AsyncTaskWithDialog<Void, Void, DistanceDataAdapter>(this, "Loading data for " + mUserIndex.get(userId).getNickname() + "...") {
            @Override
            protected DistanceDataAdapter doInBackground(Void... params) {
                List<DistanceData> data = new ArrayList<>();
                
                Cursor result = null;
                try {
                    // Selects rows for this user since minimumTime, newest first, so the list
                    // starts with the latest interval.
                    result = getContentResolver().query(CircusContentContract.DistanceData.CONTENT_URI, null,
                                 "id = ? AND startTime >= ?",
                                 new String[] {userId, String.valueOf(minimumTime)},
                                 "startTime DESC");
                    // No cursor or no rows returns a null adapter, which onPostExecute treats as
                    // nothing to show.
                    if (result == null || !result.moveToFirst()) {
                        return null;
                    }
                    
                    do {
                        // Missing columns fall back to -1 for startTime and distance and to 0 for
                        // interval and walking time.
                        data.add(new DistanceData(
                                CursorUtils.safeGetLong(result, "startTime", -1),
                                CursorUtils.safeGetLong(result, "interval", 0),
                                CursorUtils.safeGetDouble(result, "distance", -1),
                                CursorUtils.safeGetDouble(result, "walkingDuration", 0)));
                    } while (result.moveToNext());
                } finally {
                    // Closes the cursor on every path, including the early null return.
                    CursorUtils.safeClose(result);
                }
                
                return new DistanceDataAdapter(DistanceDataExplorerActivity.this, data, mDisplayDistance);
            }
            
            @Override
            protected void onPostExecute(DistanceDataAdapter result) {
                super.onPostExecute(result);
                // A null result clears the list so the empty view appears, and the total line is
                // hidden.
                mDistanceDataList.setAdapter(result);
                
                if (result == null) {
                    mTotalDistance.setVisibility(View.GONE);
                } else {
                    mTotalDistance.setVisibility(View.VISIBLE);
                    
                    // Sums the current mode's metric over every row, in meters or milliseconds,
                    // before converting; for example, rows of 1,200 and 800 m give 2,000 m.
                    double aggregate = 0;
                    for (int i = 0; i < result.getCount(); i++) {
                        aggregate += (mDisplayDistance) ? result.getItem(i).distance : result.getItem(i).walkingTime;
                    }
                    
                    // The label's start time is the query window start, not the time of the oldest
                    // row.
                    Date date = new Date(minimumTime);
                    String distanceText;
                    if (mDisplayDistance) {
                        distanceText = "Distance from " + DATE.format(date) + TIME.format(date).toLowerCase() +
                                " til now is " + convertToMiles(aggregate) + " miles.";
                    } else {
                        distanceText = "Walking time from " + DATE.format(date) + TIME.format(date).toLowerCase() +
                                " til now is " + convertToMinutes(aggregate) + " minutes.";
                    }
                    
                    mTotalDistance.setText(distanceText);
                }
            }
        }.execute();
    }
    
    // Divides by the Miles unit divisor from FamilyMovementMetadata and keeps two decimals by
    // scaling by 100 before Math.round.
    protected static double convertToMiles(double meters) {
        // Rounded to two decimal places
        return Math.round(meters * 100 / FamilyMovementMetadata.MovementUnit.Miles.getDivisor()) / 100.0;
    }
    
    // For example, 3.14159 becomes 314.159, rounds to 314, then returns 3.14.
    protected static double round(double toRound) {
        // Rounds to two decimal places
        return Math.round(toRound * 100) / 100.0;
    }
    
    // Walking times are in milliseconds, so 90,000 ms gives 1.5 minutes.
    protected static double convertToMinutes(double milliseconds) {
        double minutes = milliseconds / 60000;
        return round(minutes);
    }
    
    // Renders each DistanceData as a time range plus either a distance sentence or a walking-time
    // sentence, chosen by the flag captured at construction.
    static class DistanceDataAdapter extends ArrayAdapter<DistanceData> {
        protected boolean mIsDistance;
        
        public DistanceDataAdapter(Context c, List<DistanceData> objects, boolean isDistance) {
            // The list never uses the -1 layout id, because getView below inflates its own row
            // layout.
            super(c, -1, objects);
            mIsDistance = isDistance;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows get a holder with their two TextViews cached in the tag; recycled rows
            // reuse the holder and skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.debug_distance_data_item, null);
                
                DistanceDataHolder holder = new DistanceDataHolder();
                holder.time = (TextView)convertView.findViewById(R.id.debug_distance_time);
                holder.result = (TextView)convertView.findViewById(R.id.debug_distance_result);
                
                convertView.setTag(holder);
            }
            
            DistanceDataHolder holder = (DistanceDataHolder)convertView.getTag();
            DistanceData item = getItem(position);
            
            Date date = new Date(item.startTime);
            // The end is start plus interval, and only its time is shown; a 3,600,000 ms interval
            // starting 3/5 at 14:00 reads "3/5 14pm - 15pm".
            Date endDate = new Date(item.startTime + item.interval);
            String timestamp = DATE.format(date) + TIME.format(date).toLowerCase() +
                    " - " + TIME.format(endDate).toLowerCase();
            holder.time.setText(timestamp);
            
            if (mIsDistance) {
                // Shows miles plus the raw meters to two decimals; for example, 1609.344 m prints
                // as "(1609.34m)".
                String result = "Distance traveled was " + convertToMiles(item.distance) + " miles" +
                        " (" + round(item.distance)  + "m).";
                holder.result.setText(result);
            } else {
                String result = "Time walked was " + convertToMinutes(item.walkingTime) + " minutes" + 
                        " (" + round(item.walkingTime / 1000) + " seconds).";
                holder.result.setText(result);
            }
            
            return convertView;
        }
        
        static class DistanceDataHolder {
            public TextView time;
            public TextView result;
        }
    }
    
    // One provider row: startTime and interval in milliseconds, distance in meters and walkingTime
    // in milliseconds, as the converters above read them.
    static class DistanceData {
        public long startTime;
        public long interval;
        public double distance;
        public double walkingTime;
        
        public DistanceData(long start, long interval, double distance, double walkingTime) {
            this.startTime = start;
            this.interval = interval;
            this.distance = distance;
            this.walkingTime = walkingTime;
        }
    }
    
    // Runs a REFRESH through CabinUserSynchronizer off the UI thread, then updates the
    // last-request text and reloads the selected user's rows.
    public void onUserSync(View v) {
        new AsyncTaskWithDialog<Void, Void, Void>(this, "Running user synchronizer and retrieving all users data") {
            @Override
            protected Void doInBackground(Void... params) {
                CabinUserSynchronizer synchronizer = new CabinUserSynchronizer(DistanceDataExplorerActivity.this);
                synchronizer.synchronize(SynchronizeAction.REFRESH);
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                updateLastRequestedString();
                onUserClicked(mSelectedUser);
            }
        }.execute();
    }
    
    // Reads the retriever's last request time from multi-process-aware preferences, using the
    // retriever's own file and key; the default of 0 means no request has been stored.
    protected void updateLastRequestedString() {
        DistanceDataRetriever retriever = new DistanceDataRetriever(this);
        long lastDistanceRequest = PreferenceUtils.getMultiProcessAwarePreferences(this,
                retriever.getLastRequestTimestampPreferenceFile())
                .getLong(retriever.getLastRequestTimestampPreferenceKey(), 0);
        
        if (lastDistanceRequest == 0) {
            mLastRequestedData.setText("Distance data has never been requested.");
        } else {
            mLastRequestedData.setText("Data updated on " + MovementSummary.DEBUG_DATE_OUTPUT.format(new Date(lastDistanceRequest)));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug_distance_explorer, menu);
        return true;
    }

    // The toggle flips the mode and reloads the selected user so the window, rows and total switch
    // together; other items return false so normal menu handling continues.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
        case R.id.debug_toggle_distance_data_type:
            mDisplayDistance = (mDisplayDistance) ? false : true;
            onUserClicked(mSelectedUser);
            break;
        default:
            isHandled = false;
        }
        
        return isHandled;
    }
}
