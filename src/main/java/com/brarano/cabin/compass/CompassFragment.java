/*
 * Shows a compass dial whose markers point from the current user toward the other group members
 * who share their location, and lists the members who are close by. The user store loads first,
 * then the group store; its callback limits users to the current group and starts the location
 * loader. handleLocations turns the cursor into per-user locations, splits off members within 100
 * meters, groups the rest by bearing into dial markers, and only then lets startCompass register
 * the sensors. Each magnetic-field event averages the recent accelerometer and compass samples,
 * derives and smooths the device bearing, and counter-rotates the dial. Tapping a group marker
 * toggles a sliding distance list, and a delayed handler warns once about low sensor accuracy.
 */
package com.brarano.cabin.compass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.groups.GroupStore;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.models.impl.FamilyMovementMetadata;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.profile.ProfileImageLoadingListener;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusUserUtils;
import com.brarano.utils.BuildUtils;
import com.brarano.utils.CursorUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for both sensors and as the callback for its own location cursor loader, so
 * the sensor and loader callbacks all run through this one instance.
 */
public class CompassFragment extends CabinFragment implements  SensorEventListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = CompassFragment.class.getSimpleName();

    protected static final int LOCATION_LOADER = 1;

    private static final boolean DISABLE_TARGET_DISTANCE_DISPLAY = true;

    /**
     * In degrees: two members whose bearings from the current user differ by less than this share
     * one dial marker; the same window limits findUserAtNearestBearingTo.
     */
    private static final Float MAX_BEARING_RANGE = 10f;
    /**
     * Meters: members closer than this go in the close-by row instead of getting a dial marker.
     */
    private static final Float CLOSEBY_METERS = 100f;
    private static final Float CLOSEBY_ANGLES = 2f;
    /**
     * Weight of each new sample in FilteredAverageVectors.filtered(); 0.03 moves the smoothed
     * value 3% of the way toward the newest reading.
     */
    private static final float FILTERED_SMOOTHING_INDEX = 0.03f;
    /**
     * Number of recent readings each sensor buffer keeps and averages.
     */
    private static final int AVERAGE_SMOOTHING_INDEX = 6;

    protected CompassView mCompassView;
    private boolean mCompassStarted;

    protected View mCloseByMembersTitle;
    protected LinearLayout mCloseByMembers;
    protected View mGroupedViewHolder;
    protected View mGroupedCloseButton;
    protected ListView mGroupedListView;
    protected View mAllTogetherIndicatorView;
    protected View mNearbyMemberListHolder;
    protected int mMarkerPadding;
    protected int mMarkerDiameter;
    protected int mSideMarginsOnMarker;
    protected int mGroupListMarkerDiameter;
    protected int mCompassMarkerPhotoDiameter;

    private TextView mGroupedViewTitle;

    protected CabinUser mCurrentUser;
    protected UserStore mUserStore;
    protected GroupStore mGroupStore;
    protected Hashtable<String, CabinUser> mUsersInGroupMap;
    protected String mGroupId;
    /**
     * Created in onActivityCreated and first triggered in onResume, one second after the compass
     * is started.
     */
    protected CompassAccuracyHandler mAccuracyHandler;

    protected UserLocation currentUserLocation;
    protected SensorManager sensors = null;
    protected Sensor compassSensor;
    protected boolean isCompassAvailable = false;
    protected Sensor accelerometerSensor;
    protected boolean isAccelerometerAvailable = false;
    /**
     * Sharing members other than the current user, keyed by user id; cleared and refilled on every
     * location load.
     */
    protected Map<String, UserLocation> otherUsersLocation = new HashMap<String, UserLocation>();
    /**
     * Subset of otherUsersLocation within CLOSEBY_METERS; these get no dial marker.
     */
    protected Map<String, UserLocation> closeByUsersLocation = new HashMap<String, UserLocation>();
    /**
     * The remaining members split into bearing groups; each map becomes one dial marker and is the
     * tag handed back when that marker is tapped.
     */
    protected List<Map<String, UserLocation>> userGroupings = new ArrayList<Map<String, UserLocation>>();

    FilteredAverageVectors accelerometerData = new FilteredAverageVectors(FILTERED_SMOOTHING_INDEX, AVERAGE_SMOOTHING_INDEX);
    FilteredAverageVectors compassData = new FilteredAverageVectors(FILTERED_SMOOTHING_INDEX, AVERAGE_SMOOTHING_INDEX);
    /**
     * Keeps the last smoothed bearing between calls, so one instance must serve the whole stream
     * of updates.
     */
    LPFCompass compassFilter = new LPFCompass();

    private int[] mColorPalette;
    /**
     * Next palette index; reset to 0 at each location load so colors follow cursor order.
     */
    private int mCurrentColor = 0;

    /**
     * Gates startCompass, so the sensors are only registered once a location load has produced
     * markers.
     */
    private boolean mLocationLoadComplete = false;
    /**
     * Shared by marker taps and the close button so both agree on whether the distance panel is
     * open.
     */
    private boolean mDistanceListShowing = false;

    /**
     * The chosen value's name is appended to the error dialog text in showError.
     */
    private enum ErrorReason {
        ErrUnknown,
        ErrNoLocation,
        ErrNoAccelerometer,
        ErrNoCompass,
        ErrSharingOff
    }

	public CompassFragment() {}

    public static CompassFragment newInstance() {
		return new CompassFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Chain of loads: the user store callback records the current user, and the group store
		// callback restricts users to this group and then starts LOCATION_LOADER; calling
		// initLoader again on later group updates reuses the existing loader.
		mGroupId = GroupsHelper.getGroupIdFrom(getActivity());
        final String currentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
        mUserStore = new UserStore(getActivity(), getLoaderManager()).registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
            @Override
            public void onUsersUpdated(Hashtable<String, CabinUser> allUsers) {
                mCurrentUser = allUsers.get(currentUserId);
            }
        });
        mGroupStore = new GroupStore(getActivity(), getLoaderManager()).registerCallbacks(new GroupStore.GroupStoreCallbacksAdapter() {
            @Override
            public void onGroupMembersUpdated(Hashtable<String, CabinGroup> groups, Hashtable<String, CabinUser> usersInGroupMap) {
                mUsersInGroupMap = GroupsHelper.restrictUserMapToGroup(groups.get(mGroupId), usersInGroupMap);
                getLoaderManager().initLoader(LOCATION_LOADER, null, CompassFragment.this);
            }
        }).load(mUserStore);

        mMarkerDiameter = getResources().getDimensionPixelSize(R.dimen.compass_closeby_marker_size);
        mMarkerPadding = getResources().getDimensionPixelSize(R.dimen.compass_closeby_marker_padding);
        mSideMarginsOnMarker = getResources().getDimensionPixelSize(R.dimen.compass_closeby_spacing);
        mGroupListMarkerDiameter = getResources().getDimensionPixelSize(R.dimen.compass_distance_list_marker_diameter);
        // Photo diameter for single-member dial markers, twice the marker size minus its stroke;
        // e.g. a 40 px marker with a 4 px stroke gives (40 - 4) * 2 = 72 px.
        mCompassMarkerPhotoDiameter = (getResources().getDimensionPixelSize(R.dimen.compass_marker_size) - getResources().getDimensionPixelSize(R.dimen.compass_group_marker_stroke_width)) * 2;

        // mCompassView is already set because onCreateView runs before onActivityCreated.
        mAccuracyHandler = new CompassAccuracyHandler(this, mCompassView);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_compass, container, false);

        mCompassView = (CompassView)v.findViewById(R.id.compass_dial);
		mCompassView.setMarkerSize(getResources().getDimension(R.dimen.compass_marker_size));
        mCompassView.setSelectedMarkerListener(new CompassView.SelectedMarkerListener() {
            @Override
            public void onMarkerSelected(Object tag) {
                // Only group markers carry a map tag; any tap on one toggles the panel, so tapping
                // a second group while the panel is open closes it instead of switching.
                if (tag instanceof HashMap<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, UserLocation> group = (Map<String, UserLocation>)tag;
                    if (!mDistanceListShowing) {
                        showAndUpdateGroupedDistanceList(group);
                        mDistanceListShowing = true;
                    } else {
                        handleGroupDistanceViewCloseButton();
                        mDistanceListShowing = false;
                    }
                }
            }
        });

        mNearbyMemberListHolder = v.findViewById(R.id.compass_nearby_list_holder);
        mCloseByMembers = (LinearLayout)v.findViewById(R.id.compass_nearby_nameless_legend);
        mCloseByMembersTitle = v.findViewById(R.id.compass_nearby_list_label);
        mAllTogetherIndicatorView = v.findViewById(R.id.compass_all_together_indicator);
        mGroupedViewHolder = v.findViewById(R.id.compass_grouped_distance_details);
        mGroupedViewHolder.setVisibility(View.GONE);
        if (BuildUtils.isHoneycombOrGreater()) {
            mGroupedViewHolder.setTranslationY(mGroupedViewHolder.getHeight());
        }
        mGroupedListView = (ListView)v.findViewById(R.id.compass_grouped_distance_listview);

        mGroupedCloseButton = v.findViewById(R.id.compass_grouped_distance_details_close_button);
        mGroupedCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGroupDistanceViewCloseButton();
                mDistanceListShowing = false;
            }
        });

        mGroupedViewTitle = (TextView) mGroupedViewHolder.findViewById(R.id.compass_grouped_distance_details_title);

		return v;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void showAndUpdateGroupedDistanceList(Map<String, UserLocation> group) {
        ArrayList<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
        // One row per member, holding the nickname, formatted distance, marker color and the
        // UserLocation itself for the icon binder.
        for (String userId : group.keySet()) {
            UserLocation userInfo = group.get(userId);
            Map<String, Object> userData = new HashMap<String, Object>();
            userData.put("name", userInfo.user.getNickname());
            // Rounded to a whole number in the unit of the Miles divisor, e.g. 1234.56 becomes
            // "1235".
            userData.put("distance", String.format("%.0f", userInfo.getDistanceFrom(currentUserLocation)));
            data.add(userData);
            userData.put("color", userInfo.color);
            userData.put("user", userInfo);
        }
        // "name" and "color" both target the name TextView; SimpleAdapter binds in array order,
        // and the binder consumes the Integer color so it does not overwrite the nickname.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.compass_list_item, new String[]{"name", "distance", "color", "user"}, new int[]{R.id.compass_tap_list_name, R.id.compass_tap_list_distance, R.id.compass_tap_list_name, R.id.compass_tap_list_icon});
        adapter.setViewBinder(new GroupedListViewBinder(mGroupListMarkerDiameter));
        mGroupedListView.setAdapter(adapter);

        mGroupedViewHolder.setVisibility(View.VISIBLE);
        if (BuildUtils.isHoneycombMR1OrGreater()) {
            mGroupedViewHolder.setAlpha(0f);
            mGroupedViewHolder.setTranslationY(mGroupedViewHolder.getHeight());
            // The panel starts transparent and shifted down by its own height, then slides up;
            // clearing the listener stops a leftover close-animation listener from hiding it when
            // this animation ends.
            mGroupedViewHolder.animate().translationY(0f).alpha(1f).setListener(null).setInterpolator(new DecelerateInterpolator(1.2f));
        }

        // A single-member marker gets the plain distance title, larger groups the grouped one.
        if (group.size() == 1) {
            mGroupedViewTitle.setText(R.string.compass_distance_title);
        } else {
            mGroupedViewTitle.setText(R.string.compass_grouped_distance_title);
        }
        
        FlurryAgent.logEvent("Compass_ShowGroupedDistance");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "map_list", "button_pressed", "show_grouped_distance", null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void handleGroupDistanceViewCloseButton() {
        if (BuildUtils.isHoneycombMR1OrGreater()) {
            final float y = mGroupedViewHolder.getHeight();
            // The view is hidden only when the slide-out ends, and the listener then removes
            // itself so a later show animation does not hide the panel.
            mGroupedViewHolder.animate().alpha(0f).translationY(y).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mGroupedViewHolder.setVisibility(View.GONE);
                    mGroupedViewHolder.animate().setListener(null);
                }
            });
        } else {
            mGroupedViewHolder.setVisibility(View.GONE);
        }
        FlurryAgent.logEvent("Compass_CloseGroupedDistance");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "map_list", "button_pressed", "close_grouped_distance", null);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only the service is fetched here; sensors are looked up and registered in startCompass.
        sensors = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);

        TypedArray colorArray = getResources().obtainTypedArray(R.array.compass_full_colors);
        mColorPalette = new int[colorArray.length()];
        for (int i = 0; i < colorArray.length(); i++) {
            // A palette entry that is not a color falls back to 0.
            mColorPalette[i] = colorArray.getColor(i, 0);
        }
        // TypedArray must be recycled after use so the framework can reuse it.
        colorArray.recycle();
	}

	@Override
	public void onPause() {
        // Unregisters the sensors before the fragment pauses so no readings arrive while it is off
        // screen.
        stopCompass();
        super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Does nothing until the first location load has completed; handleLocations calls
		// startCompass itself when it finishes.
		startCompass();
        mAccuracyHandler.sendEmptyMessageDelayed(0, 1000);
	}

	private void startCompass() {
	    // The started flag prevents registering this listener twice when both onResume and
	    // handleLocations call in.
	    if (mLocationLoadComplete && !mCompassStarted) {
	        compassSensor = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	        accelerometerSensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

	        // The returned booleans record whether each registration succeeded; updateDisplay
	        // treats false as an error.
	        isCompassAvailable = sensors.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_FASTEST);
	        isAccelerometerAvailable = sensors.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
	        mCompassStarted = true;
	    }
	}

    private void stopCompass() {
        mCompassStarted = false;
        // Removes this listener from every sensor it was registered for.
        sensors.unregisterListener(this);
        isCompassAvailable = false;
        isAccelerometerAvailable = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the magnetic sensor's accuracy is forwarded; the view keeps it, and
		// CompassAccuracyHandler reads it back.
		switch(sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			updateAccuracy(accuracy);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			handleAccelerometerUpdate(event.values, event.timestamp);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			handleCompassUpdate(event.values, event.timestamp);
			break;
		default:
			break;
		}
	}

	// TODO: add code to track current compass accuracy and display graphical indicator alerting
	//		 user an accuracy update is needed
    // TODO: track last time sensor was active - start timer to warn about compass/geoloc inaccuracy
	private void updateAccuracy(int accuracy) {
		mCompassView.setCompassAccuracy(accuracy);
		Log.d(TAG, "Accuracy: ["+accuracy+"]");
	}

    private void handleAccelerometerUpdate(float[] data, long timeStamp) {
        // Cloned so each buffered sample keeps its own values instead of sharing the event's
        // array.
        accelerometerData.add(data.clone());
    }

    private void handleCompassUpdate(float[] data, long timeStamp) {
        compassData.add(data.clone());
        // Only magnetic events redraw the dial; accelerometer events just fill their buffer.
        updateDisplay();
    }

    private void updateDisplay() {
        updateDisplay(null);
    }

    private void updateDisplay(Map<String, UserLocation> group) {
        // Readings that arrive after stopCompass are ignored because the started flag is then
        // false.
        if (mCompassStarted) {
            // If we don't have an accelerometer, no compass, or we're not sharing our location
            // then we don't do anything and we'll watch for the compass.
            if (!isAccelerometerAvailable || !isCompassAvailable
                    || currentUserLocation == null || !currentUserLocation.isSharingData(mGroupId)) {
                // showError also stops the compass, so this dialog appears once instead of on
                // every following sensor event.
                showError(ErrorReason.ErrUnknown);
            } else if (accelerometerData.size() > 0 && compassData.size() > 0) {
                float deviceBearingDegrees = calculateDeviceBearing(accelerometerData.average(), compassData.average());
                deviceBearingDegrees = compassFilter.getNextValue(deviceBearingDegrees);

                // The dial turns opposite to the device heading so markers stay on their real
                // bearings, e.g. facing 90 degrees rotates the dial to -90.
                mCompassView.setDialRotation(0 - deviceBearingDegrees);

                if (isEveryoneTogether()) { 
                    mAllTogetherIndicatorView.setVisibility(View.VISIBLE);
                } else {
                    // if this shows between two groups, hide it
                    mAllTogetherIndicatorView.setVisibility(View.GONE);
                    
                    // however, the grouped view takes precedence over auto showing
                    if (group != null) {
                        mAllTogetherIndicatorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void showError(ErrorReason reason) {
        String message = getResources().getString(R.string.compass_error_message);
        // Resolves the generic reason in the same order updateDisplay checks its conditions, and
        // the message gains the enum name, such as " [ErrNoCompass]".
        if (reason == ErrorReason.ErrUnknown) {
            if (!isAccelerometerAvailable) {
                reason = ErrorReason.ErrNoAccelerometer;
            } else if (!isCompassAvailable) {
                reason = ErrorReason.ErrNoCompass;
            } else if (currentUserLocation == null) {
                reason = ErrorReason.ErrNoLocation;
            } else if (!currentUserLocation.isSharingData(mGroupId)) {
                reason = ErrorReason.ErrSharingOff;
            }
        }
        message += " [" + reason.toString() + "]";
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.compass_error_title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling leaves the screen entirely by finishing the host activity.
                    getActivity().finish();
                }
            })
            .show();
        stopCompass();
    }

	private boolean isEveryoneTogether() {
		// True when every sharing member is within CLOSEBY_METERS, since the close-by map is a
		// subset of the other-users map.
		return otherUsersLocation.size() == closeByUsersLocation.size();
	}

	private UserLocation findUserAtNearestBearingTo(float deviceBearingDegrees) {
		UserLocation nearestUser = null;
		if (currentUserLocation != null) {
			float closestBearingDifference = Float.MAX_VALUE;
			// Close-by members are skipped; a candidate must lie less than MAX_BEARING_RANGE
			// degrees from the device bearing, measured without wrapping at 0/360.
			for (String userId : otherUsersLocation.keySet()) {
                if (closeByUsersLocation.containsKey(userId)) {
				    continue;
                }

				UserLocation user = otherUsersLocation.get(userId);

				float bearing = user.getBearingFrom(currentUserLocation);
				
				float degreesFromDevice = Math.abs(bearing - deviceBearingDegrees);

				if ((degreesFromDevice < closestBearingDifference) && degreesFromDevice < MAX_BEARING_RANGE) {
					closestBearingDifference = bearing;
					nearestUser = user;
				}
			}
		}
		return nearestUser;
	}

	/**
	 * Computes the device azimuth in degrees, [0:360), from accelerometer and magnetic field
	 * readings. Returns 0 if no rotation matrix can be computed.
	 */
	private float calculateDeviceBearing(float[] accelerometer, float[] compass) {
		float[] rotationMatrix = new float[9];
		float[] inclinationMatrix = new float[9];
		Double bearingDegrees = 0.0;

		// getRotationMatrix returns false when the readings cannot yield a rotation, for example
		// during free fall, and the bearing then stays 0.
		boolean goodRotation = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
				accelerometer, compass);
		if (goodRotation) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotationMatrix, orientation);
			// Azimuth comes back in radians from -pi to pi; after conversion a negative value is
			// shifted, e.g. -30 degrees becomes 330.
			bearingDegrees = Math.toDegrees(orientation[0]);
			if (bearingDegrees < 0) {
				bearingDegrees += 360;
			}
		}
		return bearingDegrees.floatValue();
	}


    private void handleLocations(Cursor data) {
        // Rebuilt from scratch on each load; currentUserLocation is not cleared here, so if the
        // current user has no row this load, the previous load's position is kept.
        otherUsersLocation.clear();

        mCurrentColor = 0;
        data.moveToFirst();
        while (!data.isAfterLast()) {
            // A latitude or longitude that is not numeric text makes parseDouble throw.
            final double latitude = Double.parseDouble(CursorUtils.safeGetString(data, "latitude"));
            final double longitude = Double.parseDouble(CursorUtils.safeGetString(data, "longitude"));
            final String id = CursorUtils.safeGetString(data, "user");

            // Rows for users outside this group are skipped; mCurrentUser must already be set by
            // the user store callback before this comparison.
            final CabinUser user = mUsersInGroupMap.get(id);
            if (user == null) {
                data.moveToNext();
                continue;
            }
            if (user.getId().equals(mCurrentUser.getId())) {
                currentUserLocation = new UserLocation(mCurrentUser, latitude, longitude, 0);
            }
            else {
                // Other members are kept only if sharing in this group, and each gets the next
                // palette color; the current user's color is 0.
                if (user.getGroupDataFor(mGroupId).isSharingLocation()) {
                    otherUsersLocation.put(id, new UserLocation(user, latitude, longitude, getNextColor()));
                }
            }
            data.moveToNext();
        }

        // With nobody else to point at, the dialog offers exit, and mLocationLoadComplete stays
        // false so the sensors never start.
        if (otherUsersLocation.size() < 1) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.compass_no_locations_message)
                    .setPositiveButton(R.string.compass_no_locations_exit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            }).show();
        }
        else {
            if (currentUserLocation != null) {
                mCompassView.clearAllMarkers();

                closeByUsersLocation.clear();
                userGroupings.clear();
                
                for (String userId : otherUsersLocation.keySet()) {
                    final UserLocation user = otherUsersLocation.get(userId);
                    float distance = user.getDistanceFrom(currentUserLocation);
                    // Both sides are divided by the same divisor, so this compares raw meters
                    // against 100; e.g. 80 m is close by, 150 m goes to grouping.
                    if (distance < (CLOSEBY_METERS / FamilyMovementMetadata.MovementUnit.Miles.getDivisor())) {
                        closeByUsersLocation.put(userId, user);
                    } else {
                        addToGroupIfClose(user);
                    }
                }

                for (Map<String, UserLocation> group : userGroupings) {
                    // the first member of the group represents it on the dial
                    UserLocation user = null;
                    // HashMap order is unspecified, so which member represents a multi-member
                    // group is arbitrary.
                    for (String key : group.keySet()) {
                        user = group.get(key);
                        break;
                    }
                    if (user == null) {
                        continue;
                    }

                    final float bearing = user.getBearingFrom(currentUserLocation);
                    // Groups of two or more get a plain colored marker labelled with the member
                    // count; a single member gets its profile photo instead.
                    if (group.size() != 1) {
                        mCompassView.addMarker(bearing, user.color, 0, group.size() > 1 ? "" + group.size() : null, group, null);
                    } else {
                        Log.d(TAG, "Adding marker for " + user.user.getNickname() + " in group size " + group.size());
                        final Map<String, UserLocation> finalGroup = group;
                        final UserLocation finalUser = user;
                        // This ImageView is never attached to a window, so it is laid out by hand
                        // at the photo diameter and drawn onto a bitmap once the image load
                        // succeeds or fails.
                        final ImageView transientView = new ImageView(getActivity());
                        transientView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        transientView.setLayoutParams(new ViewGroup.LayoutParams(mCompassMarkerPhotoDiameter, mCompassMarkerPhotoDiameter));
                        ImageLoader.getInstance().displayImage(user.user.getProfilePhotoUri() != null ? user.user.getProfilePhotoUri().toString() : null, transientView, new ProfileImageLoadingListener(getActivity(), user.user.getEmail(), false) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                retrieveBitmap();
                            }
                            
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                retrieveBitmap();
                            }
                            
                            protected void retrieveBitmap() {
                                Bitmap profilePhoto = Bitmap.createBitmap(transientView.getLayoutParams().width, transientView.getLayoutParams().height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(profilePhoto);
                                transientView.layout(0, 0, transientView.getLayoutParams().width, transientView.getLayoutParams().height);
                                transientView.draw(canvas);
                                // Single-member markers are added from the image callback, after
                                // the invalidate below may already have run.
                                mCompassView.addMarker(bearing, finalUser.color, 0, finalGroup.size() > 1 ? "" + finalGroup.size() : null, finalGroup, profilePhoto);
                            }
                        });
                    }
                }

                mCompassView.invalidate();

                updateCloseByMembers();

            }
            else {
                showError(ErrorReason.ErrNoLocation);
            }
            // Marking the load complete before startCompass lets it register the sensors now even
            // though onResume came earlier.
            mLocationLoadComplete = true;
            startCompass();
        }
    }

    private int getNextColor() {
        // Wraps around the palette, e.g. with three colors the indices go 0, 1, 2, 0.
        if (mCurrentColor >= mColorPalette.length) {
            mCurrentColor = 0;
        }
        return mColorPalette[mCurrentColor++];
    }

    private void addToGroupIfClose(UserLocation user) {
        // userGroupings is cleared in handleLocations, so each load builds its groups from
        // scratch.
        if (userGroupings.size() == 0) {
            Map<String, UserLocation> group = new HashMap<String, CompassFragment.UserLocation>();
            group.put(user.user.getId(), user);
            userGroupings.add(group);
        }
        else {
            boolean foundGroup = false;
            // First fit: the user joins the first group containing anyone within MAX_BEARING_RANGE
            // degrees, so groups can chain, e.g. bearings 5, 12 and 20 all land together because
            // 20 is 8 degrees from 12.
            for (Map<String, UserLocation> group : userGroupings) {
                for (String userId : group.keySet()) {
                    UserLocation userOther = group.get(userId);
                    float bearing1 = user.getBearingFrom(currentUserLocation);
                    float bearing2 = userOther.getBearingFrom(currentUserLocation);
                    // The difference is not wrapped, so bearings 359 and 1 differ by 358 and stay
                    // in separate groups.
                    if (Math.abs(bearing2 - bearing1) < MAX_BEARING_RANGE) {
                        group.put(user.user.getId(), user);
                        foundGroup = true;
                        break;
                    }
                }
                if (foundGroup) {
                    break;
                }
            }
            if (!foundGroup) {
                Map<String, UserLocation> group = new HashMap<String, CompassFragment.UserLocation>();
                group.put(user.user.getId(), user);
                userGroupings.add(group);
            }
        }
    }

    private void updateCloseByMembers() {
        // Each close-by member becomes a colored circle background with the profile photo padded
        // inside it, rebuilt from scratch on every load.
        if (closeByUsersLocation.size() > 0) {
            mCloseByMembers.setVisibility(View.VISIBLE);
            mCloseByMembersTitle.setVisibility(View.VISIBLE);
            mCloseByMembers.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    mMarkerDiameter, mMarkerDiameter);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(mSideMarginsOnMarker, 0, mSideMarginsOnMarker, 0);
            for (String userId : closeByUsersLocation.keySet()) {
                UserLocation user = closeByUsersLocation.get(userId);
                Drawable marker = getMarkerDrawable(user, Float.valueOf(mMarkerDiameter));
                ImageView markerView = new ImageView(getActivity());
                markerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                markerView.setBackgroundDrawable(marker);
                markerView.setPadding(mMarkerPadding, mMarkerPadding, mMarkerPadding, mMarkerPadding);
                ImageLoader.getInstance().displayImage(user.user.getProfilePhotoUri() != null ? user.user.getProfilePhotoUri().toString() : null, markerView, new ProfileImageLoadingListener(getActivity(), user.user.getEmail(), false));
                mCloseByMembers.addView(markerView, params);
            }
        } else {
            // INVISIBLE keeps the row's space in the layout, so the dial does not shift when
            // nobody is close.
            mCloseByMembers.setVisibility(View.INVISIBLE);
            mCloseByMembersTitle.setVisibility(View.INVISIBLE);
        }
    }

    private ShapeDrawable getMarkerDrawable(UserLocation user, Float circleSize) {
        return getMarkerDrawable(user.color, circleSize);
    }

    /**
     * Intrinsic size and bounds are both set so the circle has the requested size whether used as
     * a background or drawn directly.
     */
    private ShapeDrawable getMarkerDrawable(int color, Float circleSize) {
        Shape circle = new OvalShape();
        ShapeDrawable circleDrawable = new ShapeDrawable(circle);
        circleDrawable.getPaint().setColor(color);
        circleDrawable.setIntrinsicHeight(circleSize.intValue());
        circleDrawable.setIntrinsicWidth(circleSize.intValue());
        circleDrawable.setBounds(0, 0, circleSize.intValue(), circleSize.intValue());
        return circleDrawable;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "Looking for locations after " + CircusUserUtils.getEarliestConnectedTime());
        CursorLoader loader = null;
        switch (id) {
            case LOCATION_LOADER:
                // Only locations updated at or after the earliest connected time are loaded; any
                // other loader id yields null.
                return new CursorLoader(getActivity(), CircusContentContract.LastLocation.CONTENT_URI, null, "updatedAt >= ?", new String[] {String.valueOf(CircusUserUtils.getEarliestConnectedTime())}, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOCATION_LOADER:
                handleLocations(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // unused
    }

    /**
     * Bounded window of 3-component sensor readings: add() drops the oldest once full, and
     * average() gives the component-wise mean.
     */
    protected static class FilteredAverageVectors extends ArrayDeque<float[]> {

        private static final long serialVersionUID = 1L;
        private final int maxSize;
        private final float filterValue;
        private float[] lastNewValue;
        private float[] lastSmoothed;
        
        public FilteredAverageVectors(float filter, int size) {
            super(size);
            maxSize = size;
            filterValue = filter;
        }
        
        // Drops the oldest sample once the maximum size is reached
        @Override
        public boolean add(float[] object) {
            // remove() takes the head, which is the oldest sample because add() appends at the
            // tail; e.g. with size 6, the seventh sample evicts the first.
            if (this.size() + 1 > maxSize) {
                this.remove();
            }
            return super.add(object);
        }
        
        public float[] average() {
            float[] sum = new float[3];
            if (size() > 0) {
                for (float[] entry : this) {
                    sum[0] += entry[0];
                    sum[1] += entry[1];
                    sum[2] += entry[2];
                }
                // Divides each component sum by the sample count, e.g. x values 1, 2, 3 average to
                // 2.
                return new float[]{sum[0] / (float)size(), sum[1] / (float)size(), sum[2] / (float)size()};
            } else {
                // Callers must check size() first; updateDisplay does.
                throw new ArithmeticException("Size is 0!");
            }
        }
        
        /**
         * Exponential smoothing toward the head sample, recomputed only when the head array has
         * changed; e.g. smoothed 10, new 20 and weight 0.03 give 10.3.
         */
        public float[] filtered() {
            if (lastSmoothed == null) {
                // The first call returns the head array itself, so later smoothing steps write
                // into that same array.
                lastSmoothed = this.peek();
            } else {
                if (lastNewValue != this.peek()) {
                    lastNewValue = this.peek();
                    lastSmoothed[0] = lastSmoothed[0] + filterValue * (lastNewValue[0] - lastSmoothed[0]); 
                    lastSmoothed[1] = lastSmoothed[1] + filterValue * (lastNewValue[1] - lastSmoothed[1]); 
                    lastSmoothed[2] = lastSmoothed[2] + filterValue * (lastNewValue[2] - lastSmoothed[2]); 
                }
            }
            return lastSmoothed;
        }
    }
    
    /**
     * Smooths a bearing in degrees by moving 3% of the way toward each new reading along the
     * shorter way around the circle, starting from 0.
     */
    protected static class LPFCompass {
        private final float smooth = 0.03f;
        private final float threshold = 180f;
        private float lastValue;
        
        protected LPFCompass() { }
        
        public float getNextValue(float rawAngleDegrees) {
            // Normal case: e.g. last 10, raw 20 gives 10 + 10 * 0.03 = 10.3.
            if (Math.abs(rawAngleDegrees - lastValue) < threshold) {
                if (Math.abs(rawAngleDegrees - lastValue) > threshold) {
                    lastValue = rawAngleDegrees;
                } else {
                    lastValue += (rawAngleDegrees - lastValue) * smooth;
                }
            } else {
                // diff of ranges is >= 180 before adjustment
                if (360f - Math.abs(rawAngleDegrees - lastValue) > threshold) {
                    lastValue = rawAngleDegrees;
                } else {
                    // Crossing north: last 359, raw 1 gives ((361 - 359) % 360) * 0.03 = 0.06, so
                    // the result is 359.06 instead of sweeping back through 180.
                    if (lastValue > rawAngleDegrees) {
                        // e.g. last is 359, raw is 1
                        lastValue = (lastValue + ((((360f + rawAngleDegrees) - lastValue) % 360f) * smooth) + 360f) % 360f;
                    } else {
                        // e.g. last is 1, raw is 359
                        lastValue = (lastValue - (((((360f - rawAngleDegrees) + lastValue) % 360f) * smooth)) + 360f ) % 360f;
                    }
                }
            }
            return lastValue;
        }

    }
    
    /**
     * A group member's position paired with the marker color assigned in handleLocations.
     */
    protected static class UserLocation {
        CabinUser user;
        Location location;
        int color;

        public UserLocation(CabinUser user, double latitude, double longitude, int color) {
            this.user = user;
            this.location = new Location("manual");
            this.location.setLatitude(latitude);
            this.location.setLongitude(longitude);
            this.color = color;
        }

        public float getBearingFrom(UserLocation other) {
            // note: this does not take into effect altitude
            float bearing = other.location.bearingTo(location);

            // Normalizes to 0 through 360, e.g. -45 becomes 315.
            if (bearing < 0) {
                bearing += 360;
            }

            return bearing;
        }
        
        public float getDistanceFrom(UserLocation other) {
            // Meters from the other location divided by the Miles divisor; the close-by check and
            // distance list rely on this unit.
            return other.location.distanceTo(location) / (float)FamilyMovementMetadata.MovementUnit.Miles.getDivisor();
        }

        /**
         * False when there is no user or no group data for the group id.
         */
        public boolean isSharingData(String groupId) {
            boolean isSharing = false;
            if (user != null) {
                UserGroupData userGroupData = user.getGroupDataFor(groupId);
                if (userGroupData != null) {
                    isSharing = userGroupData.isSharingLocation();
                }
            }
            return isSharing;
        }
    }
    
    /**
     * Checks sensor accuracy once after each resume and shows a one-time warning; weak references
     * let the fragment and view be released while a delayed message is pending.
     */
    public static class CompassAccuracyHandler extends Handler {
        
        protected static final int ACCURACY_CHECK_DELAY = 1000; // milliseconds
        
        protected WeakReference<CompassView> mCompassReference;
        protected WeakReference<CompassFragment> mFragmentReference;
        protected boolean mHasDisplayedMessage;
        
        public CompassAccuracyHandler(CompassFragment fragment, CompassView compass) {
            mCompassReference = new WeakReference<CompassView>(compass);
            mFragmentReference = new WeakReference<CompassFragment>(fragment);
            mHasDisplayedMessage = false;
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CompassView compass = mCompassReference.get();
            // Returns quietly if the view or fragment has been released before the message ran.
            if (compass == null) {
                return;
            }
            Context context = compass.getContext();
            if (context == null) {
                return;
            }
            CompassFragment fragment = mFragmentReference.get();
            if (fragment == null) {
                return;
            }
            // TODO: persist "don't show again"
            if (fragment.otherUsersLocation.size() > 1 && !mHasDisplayedMessage && compass.getCompassAccuracy() != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                new AlertDialog.Builder(context)
                    .setMessage(R.string.compass_sensor_inaccurate_message)
                    .setPositiveButton(R.string.compass_sensor_inaccurate_message_ok, null)
                    .show();
                mHasDisplayedMessage = true;
            }
        }
    }
    
    /**
     * Custom binding for the distance list rows; returning false hands a view back to
     * SimpleAdapter's default binding.
     */
    private class GroupedListViewBinder implements SimpleAdapter.ViewBinder {

        private float size;

        public GroupedListViewBinder(float size) {
            this.size = size;
        }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            switch (view.getId()) {
                case R.id.compass_tap_list_icon:
                    // The icon gets the member's colored circle as background with the profile
                    // photo on top.
                    if (data instanceof UserLocation && view instanceof ImageView) {
                        final ImageView iv = (ImageView) view;
                        final UserLocation user = (UserLocation) data;
                        view.setBackgroundDrawable(getMarkerDrawable(user.color, size));
                        ImageLoader.getInstance().displayImage(user.user.getProfilePhotoUri() != null ? user.user.getProfilePhotoUri().toString() : null, iv, new ProfileImageLoadingListener(getActivity(), user.user.getEmail(), false));
                        return true;
                    }
                    break;
                case R.id.compass_tap_list_name:
                    if (data instanceof Integer && view instanceof TextView) {
                        // Consumes the Integer color bound to the name view so the nickname text
                        // stays.
                        return true;
                    }
                    break;
                default:
                    break;
            }

            return false;
        }

    }
}
