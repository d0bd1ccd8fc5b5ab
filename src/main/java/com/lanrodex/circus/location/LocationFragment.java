/*
 * Shows one user's last known location on a map, with a marker built from their profile photo,
 * plus their battery level, the time since the last update and actions on that user. Three cursor
 * loaders (location, profile row, user data) write shared fields, and each finished load calls
 * updateCurrentState. That method waits for both the profile and the location loaders, then
 * chooses the battery, disconnected-text and refresh-button states and one of the loading,
 * no-location or map layouts. A Handler re-runs it every TIME_UPDATE_DELAY ms while the fragment
 * is resumed. Your own profile gets a sharing toggle and can fall back to the Play Services last
 * location; another member gets a refresh button. Tapping the marker opens a popup whose buttons
 * start the card and task creation screens.
 */
package com.lanrodex.circus.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.cards.CreateCardActivity;
import com.lanrodex.circus.cards.decorator.DecoratorUtils;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.Location;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.models.provider.CircusMyLocationProvider;
import com.lanrodex.circus.profile.ProfileImageLoadingListener;
import com.lanrodex.circus.profile.UpdateUserService;
import com.lanrodex.circus.tasks.CreateTaskActivity;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.CircusAnimationUtils;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.DeviceUtils;
import com.lanrodex.circus.views.BatteryLevel;
import com.lanrodex.circus.views.LocationRefreshButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Expects the EXTRA_PROFILE_ID argument that newInstance sets. Most fields are written by the
 * loader callbacks and the location client and read back by updateCurrentState, so they must be
 * set before that method runs to have any effect.
 */
public class LocationFragment extends SherlockFragment {
	private static final String TAG = LocationFragment.class.getSimpleName();

	/**
	 * Argument key for the displayed user's id. onActivityCreated compares it with the logged-in
	 * user's id to pick the profile type.
	 */
	public static final String EXTRA_PROFILE_ID = "com.lanrodex.profile.ProfileId";
	/**
	 * Used only as a saved-state key for mProfileType, so the id comparison is not repeated after
	 * recreation.
	 */
	public static final String EXTRA_PROFILE_TYPE = "com.lanrodex.profile.ProfileType";
	/**
	 * Saved-state keys for the two epoch-millisecond timestamps that updateRefreshButton compares.
	 */
	private static final String EXTRA_LAST_FORCE_UPDATE_TIME = "ExtraLastForceUpdateTime";
	private static final String EXTRA_LAST_UPDATE_TIME = "ExtraLastUpdateTime";
	
	/**
	 * The two values mProfileType can hold. Each branch in updateCurrentState is keyed on one of
	 * them.
	 */
	public static final int EXTRA_MY_PROFILE = 1;
	public static final int EXTRA_IN_GROUP_PROFILE = 2;
    /**
     * Keys under which onSaveInstanceState stores mLastLocation so it can be rebuilt without a
     * query.
     */
    protected static final String BUNDLE_LOCATION_LATITUDE = "lat";
    protected static final String BUNDLE_LOCATION_LONGITUDE = "long";
    protected static final String BUNDLE_LOCATION_TIME = "locationTime";

    /**
     * Milliseconds between periodic UpdateTimeHandler ticks that refresh the relative time text
     * and the derived states.
     */
    public static final long TIME_UPDATE_DELAY = 10000;
    
    /**
     * Length in ms of the battery bar and counter animation, which run together.
     */
    private static final long STATS_ANIM_DURATION = 1500;
    /**
     * Scale duration in ms for each popup button. The second button starts (200 * 3) / 4 = 150 ms
     * after the first.
     */
    protected static final int POPUP_MENU_POP_DURATION = 200;

    // Location loader
    protected static final int MY_LOCATION_LOADER = 1;
    /**
     * Both location ids are served by LocationLoaderCallback, which switches on the id. Every
     * loader id must stay distinct within this fragment's LoaderManager.
     */
    protected static final int GROUP_LOCATION_LOADER = 2;

    /**
     * Filled with the user id and "0", so only rows not marked deleted match.
     */
    protected static final String GROUP_LOCATION_SELECTION = "user = ? AND isDeleted = ? ";
            
    /**
     * Leaves out providerType, which onLoadFinished reads with a default of the Unknown provider
     * id.
     */
    protected static final String[] GROUP_LOCATION_PROJECTION = { 
        "label", 
        "latitude",
        "longitude",
        "updatedAt"
    };

    // Profile data loader
    protected static final int PROFILE_DATA_LOADER = 3;
    
    /**
     * Selects the single Users row of the displayed user. ProfileDataLoaderCallback reads
     * lastForcedLocationTimestamp and isSharingData from it.
     */
    protected static final String PROFILE_DATA_SELECTION = "id = ?";    
    protected static final String[] PROFILE_DATA_PROJECTION = { 
        "email",
        "nickName",
        "profilePhoto",
        "lastForcedLocationTimestamp",
        "isSharingData"
    };
    
    /**
     * Loads the UserData row that carries the battery fraction.
     */
    protected static final int USER_DATA_LOADER = 4;
    
	/**
	 * Applied only when updateMap actually moves the camera.
	 */
	private static final float ZOOM_LEVEL = 15;
	
	protected static final int VIEW_FADE_ANIMATION_DURATION = 500 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

    protected SupportMapFragment mMapFragment;
	protected GoogleMap mMap;
	protected TextView mDisconnectedText;
	protected CircusUser mDisplayedUser;
	/**
	 * Epoch ms of the last forced location request, taken from the profile row. 0 means none.
	 */
	private long mLastForceUpdateTime = 0;
	/**
	 * Epoch ms of the newest location shown. 0 makes updateCurrentState show the no-update-time
	 * text.
	 */
	private long mLastUpdateTime = 0;
	/**
	 * Set by their loader callbacks. updateCurrentState keeps the loading layout until both the
	 * profile and location flags are true.
	 */
	protected boolean mProfileLoaderFinished;
	protected boolean mLocationLoaderFinished;
	protected boolean mUserDataLoaderFinished;

	/**
	 * Position of the last location drawn. updateMap sets it, and addMarker and the marker click
	 * listener read it.
	 */
	LatLng mPosition;
	
	TextView mBatteryLevelText;

	/**
	 * Set once the battery animation starts. After that, updateCurrentState sets the bar and text
	 * directly instead of animating again.
	 */
	private boolean mHasRunBatteryAnimation = false;
	/**
	 * Battery as a fraction from 0 to 1. -1 means unknown, and any value outside 0..1 hides the
	 * battery display.
	 */
	float mBatteryPercent = -1;
	protected View mBatteryHolder;
	protected View mBatteryDivider;
	BatteryLevel mBatteryLevel;
	/**
	 * Kept so onPause can cancel a running animation.
	 */
	AnimatorSet mBatteryAnimationSet;
	
	protected LocationRefreshButton mRefreshButton;
    protected ViewGroup mLocationOverlay;
    protected ImageView mNoLocationImage;
    protected TextView mLocationUpdateTime;
    protected TextView mLocationOverlayStatus;
    protected ProgressBar mLocationLoadingSpinner;
    protected ImageView mProfilePhotoImageView;
    /**
     * For your own profile this starts from the preference. For others it starts from the cached
     * user, and the profile row then overwrites it.
     */
    protected boolean mIsSharingLocation;
    protected ToggleButton mShareLocation;
    /**
     * Newest known location. null selects the no-location layout.
     */
    protected Location mLastLocation;
    protected Marker mLocationMarker;
    protected int mProfileType;
    /**
     * Layout holding the profile photo. addMarker draws it into a bitmap to use as the map marker
     * icon.
     */
    protected View mMarkerView;

    /**
     * Popup content, inflated once and reused for every marker tap.
     */
    View mPopupMenuView;
    View mSendMessageButton;
    View mAddTodoButton;

    UpdateTimeHandler mUpdateTimeHandler;
    
    /**
     * A new client is created on every getCurrentLocation call.
     */
    LocationClient mLocationClient;
    
	/**
	 * Currently shown popup. onPause dismisses it and sets it to null.
	 */
	ButtonPopupWindow mPopupMenu;
	
	protected LatLng mOldPosition = null;  // Used to check if the position has changed and is new.
	
	/**
	 * Builds the fragment with the profile id argument that onActivityCreated and
	 * onRefreshButtonClick read.
	 */
	public static LocationFragment newInstance(String profileId) {
		LocationFragment frag = new LocationFragment();
			
		// Add argument bundle
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_PROFILE_ID, profileId);
		frag.setArguments(bundle);
		
		return frag;
	}
	
    @Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_location, container, false);

		mBatteryHolder = view.findViewById(R.id.battery_holder);
		mBatteryLevelText = (TextView) view.findViewById(R.id.battery_level_text);
		// Stays invisible until animateBatteryLevel first runs, so no placeholder text shows while
		// loading.
		mBatteryLevelText.setVisibility(View.INVISIBLE);
		mBatteryDivider = view.findViewById(R.id.battery_divider);
		mBatteryLevel = (BatteryLevel) view.findViewById(R.id.battery_level);
        mDisconnectedText = (TextView) view.findViewById(R.id.disconnected_text);
		mShareLocation = (ToggleButton) view.findViewById(R.id.locationToggle);
		
		// Update user location tracking
        mIsSharingLocation  = PreferenceManager.getDefaultSharedPreferences(getActivity()).
        		getBoolean("LocationTracking", true);
		mShareLocation.setChecked(mIsSharingLocation);
		mShareLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener can fire after the fragment is detached, and preferences and the
				// content resolver both need the activity.
				Activity activity = getActivity();
                if (activity == null) {
                    Log.w(TAG, "Could not change share location state as activity no longer exists.");
                    return;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				editor.putBoolean("LocationTracking", isChecked);
				Log.i(TAG, "Setting track location value to " + isChecked);
				editor.commit();

                mIsSharingLocation = isChecked;

				// Turning sharing off removes the stored last location for this user.
				// updateCurrentState then shows the no-location layout, because own profile with
				// sharing off is handled first.
				if (!isChecked) {
					// Clear the last user location
					int rows = activity.getContentResolver().delete(CircusContentContract.LastLocation.CONTENT_URI,
												         "user = ? ",
												         new String[] { mDisplayedUser.getId() });
					Log.d(TAG, "Deleted location data, rows: " + rows);
					
					updateCurrentState();
				} else {
					// Turning sharing on reads a fresh fix from Play Services instead of waiting
					// for stored data.
					getCurrentLocation();
				}

				// Sync the user settings with backend
        		Intent updateDatabase = new Intent(activity, UpdateUserService.class);
        		updateDatabase.setAction("com.lanrodex.circus.user.update_share_data");
        		updateDatabase.putExtra("ExtraShareData", isChecked);
        		activity.startService(updateDatabase);
        		
        		// The event value is 1 for on and 0 for off.
        		EasyTracker.getTracker().sendEvent("settings", "button_pressed", 
        				"share_on_location", isChecked ? 1L : 0L);
			}
		});
        mRefreshButton = (LocationRefreshButton) view.findViewById(R.id.location_refresh_button);
        mRefreshButton.setOnRefreshButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshButtonClick(v);
            }
        });
        
        mLocationOverlay = (ViewGroup) view.findViewById(R.id.loadLocationStatus);
		mLocationLoadingSpinner = (ProgressBar) view.findViewById(R.id.locationProgressBar);
        mNoLocationImage = (ImageView) view.findViewById(R.id.no_location_image);
		mLocationOverlayStatus = (TextView) view.findViewById(R.id.loadLocationStatusText);
        mLocationUpdateTime = (TextView) view.findViewById(R.id.lastUpdate);

        // Initialize the popup menu
        mPopupMenuView = layoutInflater.inflate(R.layout.location_profile_pop_menu, null);
        mSendMessageButton = mPopupMenuView.findViewById(R.id.location_send_message);
        mAddTodoButton = mPopupMenuView.findViewById(R.id.location_create_todo);
        // Dismisses the popup first, then opens card creation with the displayed user as the
        // single preselected assignee.
        mSendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    mPopupMenu.dismiss();
			    if(LocationFragment.this.getActivity() != null) {
			    	ArrayList<String> targetAssignee = new ArrayList<String>();
			    	targetAssignee.add(mDisplayedUser.getId());
			        Intent createCardActivity = new Intent(LocationFragment.this.getActivity(),CreateCardActivity.class);       
			        createCardActivity.putExtra("PreselectedAssignees",targetAssignee);
				    startActivity(createCardActivity);    
			    }			    
			}
		});
		
        // Same flow as the message button, but it opens task creation.
        mAddTodoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    mPopupMenu.dismiss();

			    if(LocationFragment.this.getActivity() != null) {
			    	ArrayList<String> targetAssignee = new ArrayList<String>();
			    	targetAssignee.add(mDisplayedUser.getId());
			    	 
			        Intent createCardActivity = new Intent(LocationFragment.this.getActivity(), CreateTaskActivity.class);       
			        createCardActivity.putExtra("PreselectedAssignees", targetAssignee);
				    startActivity(createCardActivity);    
			    }
			}
		});
        
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Compared with the argument id to decide whether this is your own profile.
		CircusUser loggedInUser = CircusService.INSTANCE.getCurrentUser(getActivity());
		
		// Inflated here rather than in onCreateView. The photo view inside it is the target of the
		// image load in updateMap.
		mMarkerView = LayoutInflater.from(getActivity()).inflate(R.layout.location_user_image_marker, null);
        mProfilePhotoImageView = (ImageView) mMarkerView.findViewById(R.id.profile_image);

        mUpdateTimeHandler = new UpdateTimeHandler(this);
		// Reuses an existing map fragment after recreation, so a second map is not added over the
		// restored one.
		FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, mMapFragment).commit();
		}
		
		// After recreation the saved profile type and last location are used, so the screen can be
		// filled before the loaders return.
		if (savedInstanceState != null) {
			mProfileType = savedInstanceState.getInt(EXTRA_PROFILE_TYPE);
			
			// Set the data so that we don't have to query it again
			if (savedInstanceState.containsKey(BUNDLE_LOCATION_TIME)) {
				// Rebuilds the location from the saved latitude, longitude and time. Only present
				// if a location existed when state was saved.
				Date updateTime = new Date(); 
				updateTime.setTime(savedInstanceState.getLong(BUNDLE_LOCATION_TIME));
				mLastLocation = ModelFactory.INSTANCE.createLocation(savedInstanceState.getDouble(BUNDLE_LOCATION_LATITUDE), 
															   	     savedInstanceState.getDouble(BUNDLE_LOCATION_LONGITUDE), 
															   updateTime);
			}

			mLastForceUpdateTime = savedInstanceState.getLong(EXTRA_LAST_FORCE_UPDATE_TIME, 0);
			mLastUpdateTime = savedInstanceState.getLong(EXTRA_LAST_UPDATE_TIME, 0);
		} else {
			 // For example, a logged-in id equal to the argument id gives EXTRA_MY_PROFILE, and
			 // any other id gives EXTRA_IN_GROUP_PROFILE.
			 mProfileType = loggedInUser.getId().equals(getArguments().
					 						getString(EXTRA_PROFILE_ID)) ? EXTRA_MY_PROFILE : EXTRA_IN_GROUP_PROFILE;
		}
		

		// Own profile shows the sharing toggle and hides the refresh button, and its location
		// comes from the dedicated my-location provider.
		if (mProfileType == EXTRA_MY_PROFILE) {
			Log.d(TAG, "Viewing own (editable) profile");
			mDisplayedUser = loggedInUser;
			mShareLocation.setVisibility(View.VISIBLE);
			mRefreshButton.setVisibility(View.GONE);

			getLoaderManager().initLoader(MY_LOCATION_LOADER, null, new LocationLoaderCallback());
		} else if (mProfileType == EXTRA_IN_GROUP_PROFILE) {
			// Another member gets no toggle and no toggle label, only the refresh button. Their
			// location comes from the last-location table.
			String id = getArguments().getString(EXTRA_PROFILE_ID);
			getView().findViewById(R.id.locationToggleLabel).setVisibility(View.GONE);
			mShareLocation.setVisibility(View.GONE);
            mRefreshButton.setVisibility(View.VISIBLE);

			// Looked up in the application's user cache. When it returns null, no loaders start
			// here and the fragment stays in its initial views.
			mDisplayedUser = ((CircusApplication) getActivity().getApplication()).getUserById(id);
			
			if (mDisplayedUser != null) {
				Log.d(TAG, "Viewing group member's profile: " + mDisplayedUser);				
				getLoaderManager().initLoader(GROUP_LOCATION_LOADER, null, new LocationLoaderCallback());
				// Temporary value until ProfileDataLoaderCallback reads isSharingData from the
				// database.
				mIsSharingLocation = mDisplayedUser.isSharingData();
			} else {
				Log.e(TAG, "Group member has empty ID!");
			}
		}
		
		// The battery and profile loaders filter on mDisplayedUser's id, so they start only when a
		// user was found.
		if (mDisplayedUser != null) {
			setDisconnectedTextVisible(!mIsSharingLocation);

            String contentDescriptionBatteryLevel = getString(R.string.battery_level,
                    mDisplayedUser.getNickname(), 0);
			// initLoader reuses loaders that already exist after a configuration change, and
			// delivers their last data to these new callbacks.
			getLoaderManager().initLoader(USER_DATA_LOADER, null, new UserDataLoader());
			getLoaderManager().initLoader(PROFILE_DATA_LOADER, null, new ProfileDataLoaderCallback());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Track
		EasyTracker.getTracker().sendView(TAG);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        // The map is fetched on each resume. It can be null, and updateMap fetches it again before
        // use.
        mMap = mMapFragment.getMap();
        // Starts the periodic tick that re-runs updateCurrentState until onPause removes it.
        mUpdateTimeHandler.sendEmptyMessageDelayed(0, TIME_UPDATE_DELAY);
        updateCurrentState();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the tick, cancels the battery animation and closes the popup, so none of them
		// touch views while the fragment is paused.
		mUpdateTimeHandler.removeMessages(0);
		if (mBatteryAnimationSet != null) {
			mBatteryAnimationSet.cancel();
		}
		if (mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
	}

	/**
	 * Recomputes all visible state from the fields. It does nothing unless resumed and attached,
	 * so callbacks arriving while paused are picked up by the call in onResume.
	 */
	private void updateCurrentState() {
        if (!isResumed() || isDetached()) {
            return;
        }

        // Until both the profile and the location loaders report, only the loading layout is
        // shown. The user-data loader is not waited for.
        if (!mProfileLoaderFinished || !mLocationLoaderFinished) {
            showLoadingLocationLayout();
            return;
        }

        boolean isRecentLastUpdate = false;

        // Show update time first, while the location loads
        if (mLastUpdateTime <= 0) {
            mLocationUpdateTime.setText(R.string.location_no_update_time);
        } else {
            isRecentLastUpdate = updateLastUpdateTime(mLastUpdateTime);
        }

        // The battery animates only for a valid fraction with a recent location. For example, 0.57
        // with an update 10 minutes old animates to 57; the same value with an update 2 hours old
        // shows the unavailable text.
        if (mProfileType == EXTRA_IN_GROUP_PROFILE && !mIsSharingLocation) {
            animateBatteryLevel(false);
        } else if (mLastLocation == null || mBatteryPercent < 0 || mBatteryPercent > 1 
                || !isRecentLastUpdate) {
            animateBatteryLevel(false);
        } else {
            animateBatteryLevel(true);
        }

        // The text is shown for a member who is not sharing and for a stale or missing location.
        // It is hidden when you are not sharing your own location, and when the location is
        // recent.
        if (mProfileType == EXTRA_IN_GROUP_PROFILE && !mIsSharingLocation) {
            setDisconnectedTextVisible(true);
        } else if (mProfileType == EXTRA_MY_PROFILE && !mIsSharingLocation) {
            setDisconnectedTextVisible(false);
        } else if (mLastLocation == null || !isRecentLastUpdate) {
            setDisconnectedTextVisible(true);
        } else {
            setDisconnectedTextVisible(false);
        }

        // A member who is not sharing gets a stopped, disabled button. Everyone else goes through
        // the force-update timing check.
        if (mProfileType == EXTRA_IN_GROUP_PROFILE && !mIsSharingLocation) {
            mRefreshButton.setRefreshing(false);
            mRefreshButton.setEnabled(false);
        } else {
            updateRefreshButton();
        }

        // At last show the correct view
        if (mProfileType == EXTRA_MY_PROFILE && !mIsSharingLocation) {
            showNoLocationLayout();
        } else if (mLastLocation == null) {
            showNoLocationLayout();
        } else {
            if (!updateMap()) {
                showNoLocationLayout();
            }
        }
	}

    /**
     * With animate false, it shows the unavailable text and hides the bar. With animate true, it
     * runs the 0-to-value animation the first time and jumps straight to the value afterwards.
     */
    private void animateBatteryLevel(boolean animate) {
        mBatteryLevelText.setVisibility(View.VISIBLE);
        if(!animate) {
            mBatteryLevelText.setText(getString(R.string.battery_level_unavailable,
                    DecoratorUtils.createPossessiveOfName(mDisplayedUser.getNickname())));
            mBatteryHolder.setVisibility(View.GONE);
            mBatteryDivider.setVisibility(View.GONE);
            mBatteryLevel.setBatteryPercent(0);
        } else {
            mBatteryHolder.setVisibility(View.VISIBLE);
            mBatteryDivider.setVisibility(View.VISIBLE);
            if (mHasRunBatteryAnimation) {
                mBatteryLevel.setBatteryPercent(mBatteryPercent);
                int batteryPercentInPass = (int) (mBatteryPercent * 100);
                setBatteryText(batteryPercentInPass);
            } else {
                // The animator calls the view's setBatteryPercent setter, found by the property
                // name.
                ObjectAnimator batteryBarAnim = ObjectAnimator.ofFloat(mBatteryLevel, 
                        "batteryPercent", 0, mBatteryPercent);
                
                ValueAnimator batteryTextAnim = ValueAnimator.ofInt(0, (int) (mBatteryPercent * 100));

                batteryTextAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Skipped once paused, since setBatteryText needs resources and the
                        // fragment may no longer be attached.
                        if (isResumed()) {
                            int batteryPercent = (Integer) animation.getAnimatedValue();
                            setBatteryText(batteryPercent);
                        }
                    }
                });
                
                mBatteryAnimationSet = new AnimatorSet();
                mBatteryAnimationSet.playTogether(batteryBarAnim, batteryTextAnim);
                mBatteryAnimationSet.setDuration(STATS_ANIM_DURATION);
                // The flag is set when the animation starts, so an animation cancelled in onPause
                // still counts as run, and the next update sets the value directly.
                mBatteryAnimationSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mHasRunBatteryAnimation = true;
                    }
                });
                mBatteryAnimationSet.start();
            }
        }
    }

    /**
     * Formats the battery sentence and colors its tail with the bar's current color. The tail is
     * one character longer than the digit count: 100 gives 4, 57 gives 3 and 5 gives 2.
     */
    private void setBatteryText(int batteryPercentInPass) {
        String batteryLevelText = getString(R.string.battery_level, 
                DecoratorUtils.createPossessiveOfName(mDisplayedUser.getNickname()), 
                batteryPercentInPass);
        SpannableString coloredText = new SpannableString(batteryLevelText);
        int minusSpan;
        if (batteryPercentInPass > 99) {
            minusSpan = 4;
        } else if (batteryPercentInPass > 9) {
            minusSpan = 3;
        } else {
            minusSpan = 2;
        }
        coloredText.setSpan(new ForegroundColorSpan(mBatteryLevel.getColor()), 
                batteryLevelText.length() - minusSpan, 
                batteryLevelText.length(), 
                0);
        mBatteryLevelText.setText(coloredText);
    }

    /**
     * Asks ForceLocationUpdateService to request the displayed user's location and starts the
     * spinner. updateRefreshButton later stops it based on the stored timestamps.
     */
    public void onRefreshButtonClick(View view) {
        Intent forceUpdateIntent = new Intent(getActivity(), ForceLocationUpdateService.class);
        forceUpdateIntent.setAction("ActionRequestLocation");

        forceUpdateIntent.putExtra("ExtraUserId", 
                getArguments().getString(EXTRA_PROFILE_ID));
        getActivity().startService(forceUpdateIntent);
        
        // Track
        EasyTracker.getTracker().sendEvent("location", 
        		"button_pressed", "refresh_location", null);

        mRefreshButton.setRefreshing(true);
    }
    
    /**
     * The spinner keeps running while a forced request is under 30 seconds old and no newer
     * location has arrived. For example, forced at T with the last update before T: at T+10s it
     * spins, and at T+35s it stops and shows the error toast if no newer update came.
     */
    private void updateRefreshButton() {
        mRefreshButton.setEnabled(true);
        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastForceUpdateTime < 30000 && mLastUpdateTime < mLastForceUpdateTime) {
            mRefreshButton.setRefreshing(true);
        } else {
            if (mRefreshButton.isRefreshing()) {
                mRefreshButton.setRefreshing(false);
                if (mLastUpdateTime < mLastForceUpdateTime) {
                    Toast.makeText(getActivity(),
                                   getString(R.string.profile_location_error),
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }
        }
    }

    /**
     * Draws the marker layout into a bitmap, limited to the maximum profile diameter, and sets it
     * as the only marker at mPosition. It is called when the profile image finishes loading.
     */
    private void addMarker() {
        if (getActivity() != null) {
            // Create the marker bitmap to add to the map
            int width = (int) getResources().getDimension(R.dimen.location_user_profile_max_diameter);
            int widthMode = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            mMarkerView.measure(widthMode, widthMode);
            Bitmap bmp = Bitmap.createBitmap(mMarkerView.getMeasuredWidth(),
                                             mMarkerView.getMeasuredHeight(),
                                             Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
            mMarkerView.draw(canvas);

            // Remove any existing markers (we only ever need one)
            MarkerOptions markerOptions = new MarkerOptions().position(mPosition);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
            // Clearing first keeps exactly one marker when images load repeatedly.
            mMap.clear();
            mLocationMarker = mMap.addMarker(markerOptions);
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onMarkerClick(Marker marker) {
					boolean isPopMenuNotPresent = true;
					boolean onMarkerClickResult = false;
					if (mPopupMenuView == null) {
						return false;
					}
					
					// The menu counts as present if it is attached somewhere or a popup object
					// still exists from an earlier tap.
					if (mPopupMenuView.getParent() != null || mPopupMenu != null) {
						isPopMenuNotPresent = false;
					}
					
					// Temporarily attach the menu so it can be measured
					if (isPopMenuNotPresent) {
						// A detached view cannot be measured against its layout params, so it is
						// added to the overlay, measured, then removed.
						mLocationOverlay.addView(mPopupMenuView);
					}
			        mPopupMenuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
			                               View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			        // If an earlier popup still holds the view, it is taken out of that parent,
			        // because a view can have only one parent and the new PopupWindow needs it.
			        if (isPopMenuNotPresent) {
			            mLocationOverlay.removeView(mPopupMenuView);
			        } else if (mPopupMenuView.getParent() != null) {
			            ((ViewGroup) mPopupMenuView.getParent()).removeView(mPopupMenuView);
			        }
			        
			        // Places the popup centered above the marker and clamps it to the screen
			        // edges. For example, a marker at (300, 800) with a 200×100 menu gives x = 200
			        // and y = 700 minus the bottom padding.
			        Projection proj = mMap.getProjection();
			        Point loc = proj.toScreenLocation(mPosition);
			        int x = loc.x - (mPopupMenuView.getMeasuredWidth() / 2);
                    if (x < 0) {
                        x = 0;
                    }
			        int y = loc.y - mPopupMenuView.getMeasuredHeight() - getResources()
			        			.getDimensionPixelSize(R.dimen.location_popup_menu_bottom_padding);
			        if (y < 0) {
			            y = 0;
			        }
			        // A new window is created for each tap, sized to the measured menu.
			        mPopupMenu = new ButtonPopupWindow(mPopupMenuView, 
			        					               mPopupMenuView.getMeasuredWidth(), 
			        					               mPopupMenuView.getMeasuredHeight());
			        mPopupMenu.setButtons(mSendMessageButton, mAddTodoButton);
			        mPopupMenu.setOutsideTouchable(true);
			        mPopupMenu.setFocusable(true);
			        mPopupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			        mPopupMenu.showAtLocation(getView(), Gravity.NO_GRAVITY, x, y);
	                CircusUser user = CircusService.INSTANCE.getCurrentUser(getActivity());
	                // Messaging yourself is not offered, so that button is hidden when the marker
	                // is your own.
	                if (mDisplayedUser.equals(user)) {
	                    mSendMessageButton.setVisibility(View.INVISIBLE);
	                }
	                
	                if (BuildUtils.isPostGingerbread()) {
	                    mSendMessageButton.setScaleX(0);
	                    mSendMessageButton.setScaleY(0);
	                    mSendMessageButton.animate().scaleX(1).scaleY(1)
	                                                .setInterpolator(new OvershootInterpolator())
	                                                .setDuration(POPUP_MENU_POP_DURATION).start();
	                    mAddTodoButton.setScaleX(0);
	                    mAddTodoButton.setScaleY(0);
	                    mAddTodoButton.animate().scaleX(1).scaleY(1)
                            				    .setInterpolator(new OvershootInterpolator())
                            				    .setDuration(POPUP_MENU_POP_DURATION)
                            				    .setStartDelay((POPUP_MENU_POP_DURATION * 3) / 4)
                            				    .start();
	                }
			        // Returning true consumes the tap, so the map skips its default camera move
			        // and info window.
			        onMarkerClickResult = true;
					return onMarkerClickResult;
				}
			});
        }
    }

	/**
	 * Returns true only when both the map and a location exist. It then starts the photo load
	 * (which adds the marker), moves the camera if needed and fades the map in.
	 */
	protected boolean updateMap() {
        boolean mapAvailable = false;
        mMap = mMapFragment.getMap();
        if (mMap != null && mLastLocation != null) {
            LatLng position = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mPosition = position;
            
            // The marker is added only when this image load completes, through
            // MarkerImageLoadingListener.
            ImageLoader.getInstance().displayImage(mDisplayedUser.getProfilePhotoUri() == null ? null :
                    mDisplayedUser.getProfilePhotoUri().toString(), mProfilePhotoImageView,
                    new MarkerImageLoadingListener(getActivity(), mDisplayedUser.getEmail()));

            // Either the projection or the region may be missing. bounds then stays null, which is
            // treated as the position not being visible.
            Projection proj = mMap.getProjection();
            VisibleRegion region = null;
            if (proj != null) {
                region = proj.getVisibleRegion();
            }
            
            LatLngBounds bounds = null;
            if (region != null) {
                bounds = region.latLngBounds;
            }
            
            // Only move the camera if the position is new and not already visible
            if (!mPosition.equals(mOldPosition)
                    && (bounds == null || !bounds.contains(mPosition))) {
                CameraPosition cameraPosition = 
                        new CameraPosition.Builder().target(position).zoom(ZOOM_LEVEL).build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            mOldPosition = mPosition;
            showMap(true);
            mapAvailable = true;
        }
        return mapAvailable;
	}

	@SuppressWarnings("deprecation")
    protected void showNoLocationLayout() {
        showMap(false);
		mLocationLoadingSpinner.setVisibility(View.GONE);
		mNoLocationImage.setVisibility(View.VISIBLE);
		mLocationOverlayStatus.setText(R.string.profile_no_location);
		// Solid overlay background behind the no-location image and text.
		mLocationOverlay.setBackgroundColor(0xffb2b2b2);
		mLocationOverlayStatus.setTextColor(getResources().getColor(android.R.color.white));
	}

	/**
	 * Clears mOldPosition so the next updateMap treats the position as new and recenters the
	 * camera if it is off screen.
	 */
	protected void showLoadingLocationLayout() {
        mOldPosition = null;
	    mLocationLoadingSpinner.setVisibility(View.VISIBLE);
        mNoLocationImage.setVisibility(View.GONE);
		mLocationOverlayStatus.setText(R.string.status_load_location);
		mLocationOverlay.setBackgroundColor(getResources().getColor(
		        android.R.color.transparent));
        mLocationOverlayStatus.setTextColor(getResources().
                getColor(android.R.color.primary_text_light));
	}
	
	/**
	 * Shows the relative age of updateTime and returns whether it is at most 90 minutes old. A
	 * future timestamp is clamped to now, so clock skew reads as just updated.
	 */
	protected boolean updateLastUpdateTime(long updateTime) {
	        long currentTime = System.currentTimeMillis();
	        mLocationUpdateTime.setVisibility(View.VISIBLE);
	        if (updateTime > currentTime) {
	            updateTime = currentTime;
	        }
	        CharSequence timeSinceUpdate = 
	                DateUtils.getRelativeTimeSpanString(updateTime, currentTime, 0, DateUtils.FORMAT_ABBREV_RELATIVE);
	        mLocationUpdateTime.setText(timeSinceUpdate);
        // Within an hour and a half
        if (currentTime - updateTime > 5400000L) {
            Log.d(TAG, "time: " + (currentTime - updateTime));
            return false;
        }
        return true;
    }

    /**
     * When shown, the wording depends on mIsSharingLocation: a sharing user reads as disconnected,
     * and a non-sharing user as having disabled sharing.
     */
    protected void setDisconnectedTextVisible(boolean visible) {
		if (visible) {
	        mDisconnectedText.setVisibility(View.VISIBLE);
	        mDisconnectedText.setText(getResources().getString(
	                        mIsSharingLocation ? R.string.user_disconnected_from_cabin :
	                     R.string.user_disabled_location_sharing, mDisplayedUser.getNickname()));
		} else {
	        mDisconnectedText.setVisibility(View.GONE);
		}
    }

	/**
	 * Cross-fades between the status overlay and the map. It is skipped when the fragment has no
	 * view.
	 */
	protected void showMap(boolean showMap) {
		View root = getView();
		if (root != null){
			if (showMap) {
				CircusAnimationUtils.fadeInOutViews(mLocationOverlay, root.findViewById(R.id.map));
			} else {
				CircusAnimationUtils.fadeInOutViews(root.findViewById(R.id.map), mLocationOverlay);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mLastLocation != null) {
			outState.putDouble(BUNDLE_LOCATION_LONGITUDE, mLastLocation.getLongitude());
			outState.putDouble(BUNDLE_LOCATION_LATITUDE, mLastLocation.getLatitude());
			if (mLastLocation.getUpdateTime() != null) {
				outState.putLong(BUNDLE_LOCATION_TIME, mLastLocation.getUpdateTime().getTime());
			}
		}
		outState.putInt(EXTRA_PROFILE_TYPE, mProfileType);
		outState.putLong(EXTRA_LAST_UPDATE_TIME, mLastUpdateTime);
		outState.putLong(EXTRA_LAST_FORCE_UPDATE_TIME, mLastForceUpdateTime);
	}
	
    /**
     * Connects a Play Services location client, then on connect stores its last fix as
     * mLastLocation and refreshes the screen. A null fix or a client that is not connected leaves
     * all fields unchanged.
     */
    private void getCurrentLocation(){
        mLocationClient = new LocationClient(getActivity(), new GooglePlayServicesClient.ConnectionCallbacks() {			
			@Override
			public void onDisconnected() {
	          Log.d(TAG, "LocationClient disconnected");
			}
			
			@Override
			public void onConnected(Bundle connectionHint) {
	          Log.d(TAG, "LocationClient connected, getting last location");
	          
	          android.location.Location location;
	          try {
	        	  location = mLocationClient.getLastLocation();
	        	  if(location == null){
	        		  //if location is null, don't update any values
	        		  return;
	        	  }
	          } catch (IllegalStateException ex) {
	        	  Log.e(TAG, "IllegalStateException: ", ex);
	        	  return;
	          }

	          // Stamped with the current time rather than the fix time, so the result always
	          // counts as a recent update.
	          Location lastOSLocation = ModelFactory.INSTANCE.createLocation(
	                  location.getLatitude(), location.getLongitude(), new Date(System.currentTimeMillis()),
	                  Location.CircusLocationProvider.PlayServices);
	          mLastLocation = lastOSLocation;
	          mLastUpdateTime = mLastLocation.getUpdateTime().getTime();
	          
	          updateCurrentState();
			}
		}, new GooglePlayServicesClient.OnConnectionFailedListener() {
			
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Log.d(TAG, "LocationClient connection failed");
			}
		});
                
        mLocationClient.connect();
	}
    
    /**
     * Loads the newest location row for the displayed user. The id decides whether it comes from
     * the own-location provider or the shared last-location table.
     */
    protected class LocationLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            Loader<Cursor> loader = null;
            switch (id) {
                case MY_LOCATION_LOADER:
                    // Passes the user id in selectionArgs with no selection string.
                    // CircusMyLocationProvider decides how it is applied.
                    loader = new CursorLoader(getActivity(), 
                            CircusMyLocationProvider.Contract.CONTENT_URI, null, null,
                            new String[] { mDisplayedUser.getId() }, null);
                    break;
                case GROUP_LOCATION_LOADER:
                    String[] selectionArgs = new String[] { mDisplayedUser.getId(), String.valueOf(0) };
                    loader = new CursorLoader(getActivity(), 
                            CircusContentContract.LastLocation.CONTENT_URI,
                            GROUP_LOCATION_PROJECTION, GROUP_LOCATION_SELECTION, selectionArgs, 
                            "updatedAt DESC LIMIT 1");
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Set even for an empty cursor, so updateCurrentState can leave the loading layout.
            mLocationLoaderFinished = true;
            switch(loader.getId()) {
                case MY_LOCATION_LOADER:
                case GROUP_LOCATION_LOADER:
                    // Cleared first, so a reload with no rows removes a previously shown location.
                    mLastLocation = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        double latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
                        double longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));
                        
                        mLastUpdateTime = CursorUtils.safeGetLong(cursor, "updatedAt", 0);
                        int providerType = CursorUtils.safeGetInt(cursor, "providerType",
                                Location.CircusLocationProvider.Unknown.getDbId());
                    
                    	Location lastLocation = ModelFactory.INSTANCE.createLocation(latitude, longitude, 
                    	                                                new Date(mLastUpdateTime), 
                    	                                                Location.CircusLocationProvider.getFromDbId(providerType));
                    	mLastLocation = lastLocation;
                    	
                        updateCurrentState();

                        // Restarts the tick so the next refresh comes a full interval after new
                        // data.
                        if (lastLocation != null) {
                        	mUpdateTimeHandler.removeMessages(0);
                        	mUpdateTimeHandler.sendEmptyMessageDelayed(0, TIME_UPDATE_DELAY);
                        }
                    }
                    // We don't have location data for this user in DB but sharing location info
                    if (mProfileType == EXTRA_MY_PROFILE && mLastLocation == null && mIsSharingLocation) {
                        getCurrentLocation();
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    }
 
    /**
     * Reads the displayed user's forced-update time and sharing flag.
     */
    protected class ProfileDataLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getActivity(), CircusContentContract.Users.CONTENT_URI, PROFILE_DATA_PROJECTION,
                    PROFILE_DATA_SELECTION, new String[] { mDisplayedUser.getId()}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mProfileLoaderFinished = true;
            // With no row, only the flag is set. The screen is refreshed by the next call from
            // another loader or the tick.
            if (!data.moveToFirst()) {
                Log.d(TAG, "No profile returned by cursor.");
                return;
            }

            mLastForceUpdateTime = CursorUtils.safeGetLong(data, 
                    "lastForcedLocationTimestamp", 0);
            // The sharing flag defaults to true when the column holds no value.
            mIsSharingLocation = CursorUtils.safeGetIntBackedBoolean(data, 
                    "isSharingData", true);

            updateCurrentState();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    }
    
    /**
     * Supplies the battery fraction for the displayed user.
     */
    protected class UserDataLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getActivity(), CircusContentContract.UserData.CONTENT_URI, 
                    new String[] {
                            "_id",
                            "BatteryPercent",
                            "WeeklyDistance"
                    }, 
                    "user = ?", 
                    new String[] { mDisplayedUser.getId() }, null); 
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mUserDataLoaderFinished = true;
            float batteryPercent;
            // A fraction is read only when exactly one row matches. Otherwise it is -1, which
            // means unknown.
            if (data != null && data.getCount() == 1 && data.moveToFirst()) {
                batteryPercent = (float) CursorUtils.safeGetDouble(data, 
                        "BatteryPercent", -1d);
            } else {
                batteryPercent = -1;
            }
            
            // For your own profile the device's live battery level replaces the stored value.
            if (mProfileType == EXTRA_MY_PROFILE) {
                batteryPercent = DeviceUtils.getCurrentBatteryLevel(getActivity());
            }
            
            // Refreshes only on a change, so repeated identical loads do not re-run the state
            // update.
            if (batteryPercent != mBatteryPercent) {
                mBatteryPercent = batteryPercent; 
                updateCurrentState();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
        
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep it alive. Each tick refreshes the
     * state and schedules the next one.
     */
    private static class UpdateTimeHandler extends Handler {
    	WeakReference<LocationFragment> mRef;
    	
		public UpdateTimeHandler(LocationFragment activity) {
			super();
			mRef = new WeakReference<LocationFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
        	LocationFragment activity = mRef.get();
            if (activity != null) {
            	activity.updateCurrentState();
                activity.mUpdateTimeHandler.sendEmptyMessageDelayed(0, TIME_UPDATE_DELAY);
            }
        }
	}

    /**
     * Delays the real dismiss until both buttons have scaled out. setButtons must be called before
     * dismiss on post-Gingerbread devices.
     */
    private static class ButtonPopupWindow extends PopupWindow {
    	View sendMessageButton;
    	View addTodoButton;
    	
		public ButtonPopupWindow(View viewMenuView, int width, int height) {
			super(viewMenuView, width, height);
		}

		public void setButtons(View send, View todo) {
			sendMessageButton = send;
			addTodoButton = todo;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void dismiss() {
            if (BuildUtils.isPostGingerbread()) {
                sendMessageButton.setScaleX(1);
                sendMessageButton.setScaleY(1);
                sendMessageButton.animate().scaleX(0).scaleY(0)
                                           .setInterpolator(new AnticipateInterpolator())
                                           .setDuration(POPUP_MENU_POP_DURATION).start();

                addTodoButton.setScaleX(1);
                addTodoButton.setScaleY(1);
                addTodoButton.animate().scaleX(0).scaleY(0)
                                           .setInterpolator(new AnticipateInterpolator())
                                           .setDuration(POPUP_MENU_POP_DURATION)
                                           .setStartDelay((POPUP_MENU_POP_DURATION * 3) / 4)
                                           .setListener(new android.animation.AnimatorListenerAdapter() {
                                               @Override
                                               public void onAnimationEnd(
                                                       android.animation.Animator animation) {
                                                   // The listener stays on the button's animator, so it
                                                   // is cleared. Otherwise the next pop-in animation on
                                                   // the same reused button would dismiss a window
                                                   // again when it ends.
                                                   addTodoButton.animate().setListener(null);
                                                   ButtonPopupWindow.super.dismiss();
                                               }
                                           }).start();
            } else {
                super.dismiss();
            }
		}
    }
    
    /**
     * Adds the map marker once the profile photo has loaded into the marker view, so the bitmap
     * includes the image.
     */
    private class MarkerImageLoadingListener extends ProfileImageLoadingListener {

        public MarkerImageLoadingListener(Context context, String email) {
            super(context, email, false);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            addMarker();
        }
    }    
}
