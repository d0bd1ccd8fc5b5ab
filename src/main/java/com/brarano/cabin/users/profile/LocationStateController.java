/*
 * Drives a profile's location area: the map and its overlays, the distance-and-bearing status
 * line, the battery level, the share-location toggle and a refresh-location flow. onUpdateUser,
 * onUpdateGroupData and onUpdateLocation lead into updateMap or showNoLocation, which choose the
 * web-user overlay, the no-location overlay or the live map from the stored user, group data and
 * last location. onInitiateRefreshLocation asks ForceLocationUpdateService for a fix and posts a
 * 30 second timeout to the inner handler; a location stamped at or after the refresh start ends
 * it, else the timeout shows an error for five seconds. While a shared location shows, updateMap
 * reposts itself every ten seconds until onPause removes it.
 */
package com.brarano.cabin.users.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.CabinUserLocation;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.UserGroupDataImpl;
import com.brarano.cabin.R;
import com.brarano.cabin.location.ForceLocationUpdateService;
import com.brarano.cabin.location.FullScreenMapActivity;
import com.brarano.cabin.models.impl.FamilyMovementMetadata;
import com.brarano.cabin.settings.UpdateGroupSettingsService;
import com.brarano.cabin.settings.UserUpdatableGroupData;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.cabin.views.BatteryLevelView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Manages the UI for a user's location, including location update messaging and
 * refresh location states.
 */
public class LocationStateController {

    /**
     * Bundle key under which onSaveInstanceState stores mForceLocationRefreshStartTime and
     * onRestoreInstanceState reads it back.
     */
    private static final String BUNDLE_FORCE_LOCATION_REFRESH_START_TIME = "ExtraForceLocationRefreshTime";
    private static final String TAG = LocationStateController.class.getSimpleName();

    protected static final boolean DEBUG_FORCE_WEB_USER = false;
    protected static final boolean DEBUG_FORCE_DISCONNECTED = false;
    protected static final boolean DEBUG_FORCE_NO_LOCATION = false;
    protected static final boolean DEBUG_FORCE_LOCATION_SHARING_OFF = false;
    protected static final boolean DEBUG_FORCE_REFRESHING_LOCATION = false;
    /**
     * Durations in milliseconds: 250 for each overlay, button and panel transition, 1500 for the
     * first battery fill, and 5000 for how long the refresh error text stays before updateMap
     * takes over again.
     */
    protected static final long LOCATION_UNAVAILABLE_INFO_DIALOG_TOGGLE_DURATION = 250L;
    protected static final long FULL_SCREEN_MAP_BUTTON_TOGGLE_DURATION = 250L;
    protected static final long BATTERY_ANIMATION_DURATION = 1500L;
    protected static final long MAP_TRANSITION_DURATION = 250L;
    protected static final long REFRESH_LOCATION_OVERLAY_FADE_IN_DURATION = 250;
    protected static final long REFRESH_LOCATION_SUCCESS_FADE_DURATION = 250L;
    protected static final long REFRESH_LOCATION_FAILURE_MESSAGE_DISPLAY_DURATION = 5000;
    /**
     * Marker passed to updateLocationTimestamp; any value at or below zero shows the
     * no-update-time text instead of a relative time.
     */
    protected static final long NO_TIMESTAMP = -1L;
    /**
     * Zoom level for the small map's camera, also handed to the full-screen map.
     */
    protected static final int MAP_ZOOM_DEFAULT = 15;

    /**
     * Carries the periodic map redraw and the refresh timeout back to the controller. It holds the
     * controller only weakly, so a delayed message still queued does not keep a discarded
     * controller reachable, and messages arriving after it has been collected are dropped.
     */
    protected static class LocationUpdateHandler extends Handler {

        /**
         * Codes read from msg.what below; any other code is ignored.
         */
        public static final int MESSAGE_UPDATE_MAP = 0;
        public static final int MESSAGE_TIMEOUT_REFRESH = 1;

        /**
         * Delay in milliseconds between the self-scheduled updateMap runs, which keep the relative
         * timestamp and the connected check current while the map shows.
         */
        protected static final long MAP_UPDATE_INTERVAL = 10000L;

        protected WeakReference<LocationStateController> mLocationStateControllerReference;

        public LocationUpdateHandler(LocationStateController locationStateController) {
            // The no-argument Handler constructor binds to the looper of the calling thread, so
            // the controller must be built on a thread with a looper, and handleMessage then runs
            // on that thread.
            super();
            mLocationStateControllerReference = new WeakReference<>(locationStateController);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocationStateController handlerOwner = mLocationStateControllerReference.get();
            if (handlerOwner != null) {

                switch (msg.what) {
                    case MESSAGE_UPDATE_MAP:
                        handlerOwner.updateMap();
                        break;

                    case MESSAGE_TIMEOUT_REFRESH:
                        handlerOwner.onRefreshLocationTimeout();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Caches the resources used for the disconnected and distance status styles, decides once
     * whether the profile is the signed-in member's own, then looks up the views and applies the
     * starting state. userId must not be null, since equals is called on it.
     */
    public LocationStateController(FragmentActivity activity, UserLocationFragment parentFragment,
                                   View rootView, String userId) {
        mActivityReference = new WeakReference<>(activity);
        mParentFragment = parentFragment;
        mLocationUpdateHandler = new LocationUpdateHandler(this);
        mLocationUnavailableDrawable = activity.getResources().getDrawable(R.drawable.disconnect_notice_sm);
        mLocationUnavailableColor = activity.getResources().getColor(R.color.profile_map_status_location_unavailable_text);
        mDistanceColor = activity.getResources().getColor(R.color.profile_map_status_distance_text);
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(activity);
        mDisplayedUserId = userId;
        // Fixed for the controller's life; it switches off the battery, the disconnected styling,
        // the status line and the refresh button on one's own profile.
        mIsDisplayingSelf = mDisplayedUserId.equals(mCurrentUserId);

        init(rootView);
    }

    /**
     * Looks up each view the controller touches and wires the toggle, full-screen and info-panel
     * listeners, then ends with resetState so the views show the loading state until data arrives.
     */
    protected void init(View rootView) {
        mShareLocation = (ToggleButton) rootView.findViewById(R.id.location_toggle);
        mShareLocationToggleHolder = rootView.findViewById(R.id.location_toggle_holder);
        mBatteryHolder = rootView.findViewById(R.id.battery_level_holder);
        mBatteryLevelView = (BatteryLevelView) rootView.findViewById(R.id.battery_level);
        mLocationUpdateTime = (TextView) rootView.findViewById(R.id.lastUpdate);
        // Skips the update while no group data has arrived, because the request is built from
        // mCurrentUserGroupData, and while onUpdateGroupData shows the loaded value.
        mShareLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Activity activity = mActivityReference.get();
                if (!mIsShowingGroupData && mCurrentUserGroupData != null && activity != null && !activity.isFinishing()) {
                    // The service gets a copy of the group data with only the sharing flag
                    // changed; the cast requires the stored group data to be a UserGroupDataImpl.
                    Intent intent = new Intent(activity, UpdateGroupSettingsService.class);
                    intent.putExtra("ExtraUserGroupData",
                        new UserUpdatableGroupData((UserGroupDataImpl) mCurrentUserGroupData)
                            .setIsSharingLocation(isChecked));
                    activity.startService(intent);

                    AnalyticsHelper.sendEvent(activity, "settings", "button_pressed",
                        "share_on_location", isChecked ? 1L : 0L);

                    // Turning sharing on while the device has location services off prompts the
                    // member to enable them.
                    if (isChecked && !LocationUtils.hasLocationServices(activity)) {
                        LocationUtils.showLocationServicesDialog(activity);
                    }
                }
            }
        });
        mMapShade = rootView.findViewById(R.id.map_shade);
        mOpenMapInFullScreenButton = rootView.findViewById(R.id.open_fullscreen_map);
        mOpenMapInFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = mActivityReference.get();
                // Does nothing until a location has arrived, since the full-screen map needs its
                // coordinates.
                if (activity != null && !activity.isFinishing() && mLastLocation != null) {
                    Intent intent = FullScreenMapActivity.openFullScreenMap(activity,
                        mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                        mDisplayedUser.getNickname(), MAP_ZOOM_DEFAULT);
                    // A null intent skips the launch while the analytics events below still fire;
                    // a launch that throws is reported as a short toast instead of ending the
                    // activity.
                    if (intent != null) {
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, "No mapping application.",
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                    FlurryAgent.logEvent("Profile_ViewFullscreenMap");
                    AnalyticsHelper.sendEvent(activity, "profile", "button_pressed",
                        "map_launch_attempt_via_button", null);
                }
            }
        });
        mNoMapOverlay = rootView.findViewById(R.id.profile_no_map_overlay);
        mNoMapReason = (TextView) rootView.findViewById(R.id.profile_no_map_status);
        mRefreshLocationOverlay = rootView.findViewById(R.id.profile_location_refresh_overlay);
        mRefreshLocationStatus = (TextView) rootView.findViewById(R.id.profile_location_refresh_label);
        mRefreshLocationSpinner = rootView.findViewById(R.id.profile_location_refresh_indicator);
        mLocationUnavailableMoreInfo = rootView.findViewById(R.id.profile_location_unavailable_info);
        // Tapping the open info panel closes it.
        mLocationUnavailableMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLocationUnavailableInfoDialog(false);
            }
        });
        TextView locationUnavailableTitle = (TextView) rootView.findViewById(R.id.profile_location_unavailable_info_title);
        // The title string resource holds HTML markup, so it is parsed before display.
        locationUnavailableTitle.setText(Html.fromHtml(
            locationUnavailableTitle.getContext().getString(R.string.profile_location_unavailable_info_title)));
        mWebUserOverlay = rootView.findViewById(R.id.profile_web_user_overlay);
        mMapStatusHolder = rootView.findViewById(R.id.profile_map_status_holder);
        mMapStatus = (TextView) rootView.findViewById(R.id.profile_map_status);
        mMapStatusButton = (Button) rootView.findViewById(R.id.profile_map_status_action);
        // Built once here and attached to the status button only in the disconnected branch of
        // updateMap. It opens or closes the info panel depending on its current visibility, and
        // ignores taps while the web-user overlay covers the map.
        mLocationUnavailableMoreInfoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = mActivityReference.get();
                if (activity != null && !activity.isFinishing() && mWebUserOverlay.getVisibility() != View.VISIBLE) {
                    toggleLocationUnavailableInfoDialog(mLocationUnavailableMoreInfo.getVisibility() != View.VISIBLE);
                    FlurryAgent.logEvent("Profile_ViewLocationUnavailableInfo");
                    AnalyticsHelper.sendEvent(activity, "profile", "button_pressed",
                        "location_unavailable_more_info", null);
                }
            }
        };

        resetState();
    }

    /**
     * Puts the views into the loading state: one's own profile gets the share toggle and no
     * battery, refresh button or status line, others get the battery and a visible refresh button,
     * and every cover but the no-map overlay with its loading text is hidden.
     */
    @SuppressWarnings("deprecation")
    protected void resetState() {
        if (mIsDisplayingSelf) {
            mBatteryHolder.setVisibility(View.GONE);
            mShareLocationToggleHolder.setVisibility(View.VISIBLE);
            mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Hidden);
            mMapStatusHolder.setVisibility(View.GONE);
        } else {
            mBatteryHolder.setVisibility(View.VISIBLE);
            mShareLocationToggleHolder.setVisibility(View.GONE);
            mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Visible);
        }
        updateLocationTimestamp(NO_TIMESTAMP);
        mWebUserOverlay.setVisibility(View.GONE);
        // Null leaves the refresh button state set just above untouched.
        hideRefreshLocationOverlay(null);
        mMapShade.setVisibility(View.GONE);
        mNoMapOverlay.setVisibility(View.VISIBLE);
        mNoMapReason.setText(R.string.status_load_location);
        mMapStatusButton.setVisibility(View.GONE);
    }

    /**
     * Stops the battery animation and the periodic map redraw; a pending refresh timeout stays
     * queued. The cycle restarts only when new data next reaches the live-map path of updateMap.
     */
    public void onPause() {
        if (mBatteryAnimator != null) {
            mBatteryAnimator.cancel();
        }
        mLocationUpdateHandler.removeMessages(LocationUpdateHandler.MESSAGE_UPDATE_MAP);
    }

    /**
     * Stores the displayed user and redraws; a null user is ignored and the previous one kept.
     * Web-only users never show a battery.
     */
    protected void onUpdateUser(CabinUser user) {
        if (user != null) {
            mDisplayedUser = user;
            if (isWebUser()) {
                mBatteryHolder.setVisibility(View.GONE);
            }
            updateMap();
        }
    }

    /**
     * False until onUpdateUser has supplied a user.
     */
    protected boolean isWebUser() {
        return mDisplayedUser != null && mDisplayedUser.isWebOnlyUser();
    }

    /**
     * False until onUpdateGroupData has supplied group data, so missing group data is drawn like
     * sharing off.
     */
    protected boolean isSharingLocation() {
        return mCurrentUserGroupData != null && mCurrentUserGroupData.isSharingLocation();
    }

    /**
     * Updates the battery level for the displayed user if the battery level is different
     *
     * @param newBatteryLevel battery level between 0 and 1
     */
    protected void onUpdateBatteryLevel(float newBatteryLevel) {
        // Ignores levels outside 0 to 1, an unchanged level and one's own profile. The first
        // accepted level animates the bar up from 0 over 1.5 seconds; once mBatteryAnimator
        // exists, later levels are set directly, so 0.8 then 0.5 fills to 0.8 and then jumps to
        // 0.5.
        if (newBatteryLevel != mBatteryLevelView.getBatteryPercent()
            && !(newBatteryLevel < 0 || newBatteryLevel > 1.0f) && !mIsDisplayingSelf) {
            if (mBatteryAnimator != null) {
                mBatteryLevelView.setBatteryPercent(newBatteryLevel);
            } else {
                // ObjectAnimator drives the property by name, so BatteryLevelView needs a
                // setBatteryPercent(float) setter.
                mBatteryAnimator = ObjectAnimator.ofFloat(mBatteryLevelView,
                    "batteryPercent", 0.0f, newBatteryLevel).setDuration(BATTERY_ANIMATION_DURATION);
                // The start is posted to the view's queue, so it runs in a later pass of the UI
                // thread rather than inside this call.
                mBatteryLevelView.post(new Runnable() {
                    @Override
                    public void run() {
                        mBatteryAnimator.start();
                    }
                });
            }
        }
    }

    /**
     * Applies the displayed user's group data and updates the location UI.
     */
    public void onUpdateGroupData(UserGroupData userGroupData) {
        // A null argument is ignored and the previous group data kept.
        if (userGroupData != null) {
            mCurrentUserGroupData = userGroupData;
            boolean userIsSharingLocation = isSharingLocation();
            // Only writes the toggle when it disagrees. The checked listener leaves this alone, so
            // a value loaded before the member's own change is not sent back to the server.
            if (mIsDisplayingSelf && mShareLocation.isChecked() != userIsSharingLocation) {
                mIsShowingGroupData = true;
                mShareLocation.setChecked(userIsSharingLocation);
                mIsShowingGroupData = false;
                // Once the loaded value has changed the toggle, a member whose sharing is on but
                // whose location services are off gets the settings prompt.
                checkThatLocationServicesAreEnabled();
            }
            // Without sharing, the battery is hidden along with the map.
            if (userIsSharingLocation) {
                updateMap();
            } else {
                mBatteryHolder.setVisibility(View.GONE);
                showNoLocation();
            }

            // During a refresh, a last-forced-location timestamp of -1 in the group data brings up
            // a toast naming the displayed user; the refresh itself keeps running.
            if (isRefreshingLocation()) {
                Activity activity = mActivityReference.get();
                if (activity != null
                    && mDisplayedUser != null
                    && mCurrentUserGroupData.getLastForceLocationTimestamp() == -1L) {
                    Toast.makeText(activity,
                            activity.getString(R.string.profile_location_logged_out, mDisplayedUser.getNickname()),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Central redraw: picks the cover or the live map from mLastLocation, the web-only flag, the
     * sharing flag and whether the last update counts as connected, then sets status line,
     * timestamp, camera, refresh overlay and refresh button to match. Only the live-map path
     * schedules another run ten seconds later; when a location exists but the group data or user
     * is still missing, nothing changes.
     */
    @SuppressWarnings("deprecation")
    protected void updateMap() {
        if (mLastLocation == null) {
            if (isWebUser()) {
                showWebUserOverlay();
            } else {
                showNoLocation();
            }
        } else {
            // Connection state comes from the location's update time via UserHelper; one's own
            // profile is never treated as disconnected.
            boolean isDisconnected = !UserHelper.isUserConnected(mLastLocation.getUpdatedAt())
                && !mIsDisplayingSelf;

            // A web-only user whose last location is not connected gets the web overlay instead of
            // the map.
            if ((isDisconnected && isWebUser())) {
                showWebUserOverlay();
            } else if (mCurrentUserGroupData != null && mDisplayedUser != null) {
                if (!isSharingLocation()) {
                    showNoLocation();
                } else {
                    if (isDisconnected) {
                        // Disconnected: the map is shaded, the battery hidden, and the status line
                        // shows the unavailable text and icon with a button that opens the info
                        // panel.
                        mMapShade.setVisibility(View.VISIBLE);
                        mBatteryHolder.setVisibility(View.GONE);
                        mMapStatus.setTextColor(mLocationUnavailableColor);
                        mMapStatus.setText(R.string.profile_member_status_disconnected);
                        mMapStatus.setCompoundDrawablesWithIntrinsicBounds(
                            mLocationUnavailableDrawable, null, null, null);
                        mMapStatusButton.setText(R.string.profile_status_location_unavailable_more_info);
                        mMapStatusButton.setOnClickListener(mLocationUnavailableMoreInfoClickListener);
                        mMapStatusButton.setVisibility(View.VISIBLE);
                        mMapStatusHolder.setVisibility(View.VISIBLE);
                    } else {
                        // Connected: battery and status line are shown only for other members, and
                        // the status line gets the distance text.
                        if (!mIsDisplayingSelf) {
                            mBatteryHolder.setVisibility(View.VISIBLE);
                            mMapStatusHolder.setVisibility(View.VISIBLE);
                        }
                        mMapShade.setVisibility(View.GONE);
                        mMapStatusButton.setVisibility(View.GONE);
                        setDistanceApartText();
                    }
                    updateLocationTimestamp(mLastLocation.getUpdatedAt());
                    // mMap is filled in asynchronously by setupMap's posted runnable and stays
                    // null until then; data can arrive first.
                    if (mMap != null) mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(
                        new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude())).zoom(MAP_ZOOM_DEFAULT).build()));

                    // A running refresh keeps its overlay. Otherwise a visible overlay not showing
                    // the error fades out and then enables the button, and in any other case the
                    // overlay is hidden without touching the button.
                    if (isRefreshingLocation()) {
                        showAndAnimateRefreshLocation();
                    } else {
                        if (mRefreshLocationOverlay.getVisibility() == View.VISIBLE && !mIsShowingRefreshLocationFailState) {
                            mRefreshLocationOverlay.animate().alpha(0.0f).setDuration(REFRESH_LOCATION_SUCCESS_FADE_DURATION)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        hideRefreshLocationOverlay(UserLocationFragment.RefreshButtonState.Enabled);
                                    }
                                });
                        } else {
                            hideRefreshLocationOverlay(null);
                        }

                        // Button state for the map being shown: hidden for web-only users and
                        // one's own profile, enabled for other members.
                        if (isWebUser() || mIsDisplayingSelf) {
                            mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Hidden);
                        } else {
                            mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Enabled);
                        }
                    }

                    // Whichever cover is up fades out; its alpha is restored to 1 after it is
                    // gone, so its next showing starts opaque.
                    if (mWebUserOverlay.getVisibility() == View.VISIBLE) {
                        mNoMapOverlay.setVisibility(View.GONE);
                        mWebUserOverlay.animate().alpha(0.0f).setDuration(MAP_TRANSITION_DURATION)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mWebUserOverlay.setVisibility(View.GONE);
                                    mWebUserOverlay.setAlpha(1.0f);
                                }
                            });
                    } else if (mNoMapOverlay.getVisibility() == View.VISIBLE) {
                        mNoMapOverlay.animate().alpha(0.0f).setDuration(MAP_TRANSITION_DURATION)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mNoMapOverlay.setVisibility(View.GONE);
                                    mNoMapOverlay.setAlpha(1.0f);
                                }
                            });
                    }

                    // Removing the pending map message first leaves exactly one run queued, ten
                    // seconds after the latest call.
                    Message updateMapMessage = new Message();
                    updateMapMessage.what = LocationUpdateHandler.MESSAGE_UPDATE_MAP;
                    mLocationUpdateHandler.removeMessages(LocationUpdateHandler.MESSAGE_UPDATE_MAP);
                    mLocationUpdateHandler.sendMessageDelayed(updateMapMessage,
                        LocationUpdateHandler.MAP_UPDATE_INTERVAL);
                }
            }
        }
    }

    /**
     * Shows the no-map overlay and clears the status line, battery, shade and info panel. With
     * sharing on it shows the refresh spinner if a refresh is running, else the no-location text
     * with an enabled refresh button; with sharing off it shows the sharing-off text and hides the
     * refresh button.
     */
    protected void showNoLocation() {
        updateLocationTimestamp(NO_TIMESTAMP);
        mBatteryHolder.setVisibility(View.GONE);
        mWebUserOverlay.setVisibility(View.GONE);
        mNoMapOverlay.setVisibility(View.VISIBLE);
        mMapShade.setVisibility(View.GONE);
        toggleLocationUnavailableInfoDialog(false);
        mMapStatusHolder.setVisibility(View.GONE);
        mMapStatus.setText(null);
        mMapStatusButton.setVisibility(View.GONE);

        if (isSharingLocation()) {
            if (isRefreshingLocation()) {
                showAndAnimateRefreshLocation();
                mNoMapReason.setText(null);
            } else {
                mNoMapReason.setText(R.string.profile_no_location);
                mNoMapReason.setTextColor(mNoMapReason.getResources().getColor(R.color.profile_no_location_text));
                mNoMapOverlay.setBackgroundColor(
                    mNoMapOverlay.getResources().getColor(R.color.profile_no_location_background));
                hideRefreshLocationOverlay(UserLocationFragment.RefreshButtonState.Enabled);
            }
        } else {
            // The sharing-off text differs for one's own profile; everything from its last line
            // break to the end is colored red.
            Spannable spannable = new SpannableStringBuilder(mNoMapReason
                .getContext()
                .getString(mIsDisplayingSelf ? R.string.profile_status_your_share_location_off
                    : R.string.profile_status_share_location_off));
            int idx = spannable.toString().lastIndexOf("\n");
            spannable.setSpan(new ForegroundColorSpan(mNoMapReason.getContext().getResources().getColor(R.color.red)),
                idx, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mNoMapReason.setText(spannable);
            mNoMapReason.setTextColor(
                mNoMapReason.getResources().getColor(R.color.profile_location_sharing_off_text));
            mNoMapOverlay.setBackgroundColor(
                mNoMapOverlay.getResources().getColor(R.color.profile_location_sharing_off_background));
            mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Hidden);
            hideRefreshLocationOverlay(UserLocationFragment.RefreshButtonState.Hidden);
        }
    }

    /**
     * Covers the map for web-only users and hides every refresh control, the status line and the
     * info panel.
     */
    protected void showWebUserOverlay() {
        updateLocationTimestamp(NO_TIMESTAMP);
        mWebUserOverlay.setVisibility(View.VISIBLE);
        mNoMapOverlay.setVisibility(View.GONE);
        mMapShade.setVisibility(View.GONE);
        hideRefreshLocationOverlay( UserLocationFragment.RefreshButtonState.Hidden);
        mMapStatusHolder.setVisibility(View.GONE);

        mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Hidden);

        /* Hide dialog if visible when viewing web only user */
        toggleLocationUnavailableInfoDialog(false);
    }


    /**
     * Shows how long ago the location was updated, or the no-update-time text when the timestamp
     * is at or below zero or sharing is off. A timestamp ahead of the device clock is clamped to
     * now, so a stamp five minutes in the future is treated as the current time rather than shown
     * as a future span.
     */
    @SuppressWarnings("deprecation")
    protected void updateLocationTimestamp(long locationTimestampUpdatedAt) {
        if (locationTimestampUpdatedAt <= 0 || !isSharingLocation()) {
            mLocationUpdateTime.setText(R.string.location_no_update_time);
        } else {
            locationTimestampUpdatedAt = Math.min(locationTimestampUpdatedAt, System.currentTimeMillis());
            mLocationUpdateTime.setText(DateUtils.getRelativeTimeSpanString(locationTimestampUpdatedAt,
                System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
    }


    /**
     * Prompts only when sharing is on, the activity is still referenced and the device reports
     * location services off.
     */
    protected void checkThatLocationServicesAreEnabled() {
        Activity activity = mActivityReference.get();
        if (isSharingLocation() && activity != null) {
            if (!LocationUtils.hasLocationServices(activity)) {
                LocationUtils.showLocationServicesDialog(activity);
            }
        }
    }

    /**
     * Attaches the map once: reuses a map fragment already registered under R.id.map, or adds a
     * new one with zoom controls and all gestures off. The GoogleMap is fetched later in a
     * runnable posted to a view, since the committed transaction runs asynchronously.
     */
    protected void setupMap(FragmentManager fragmentManager) {
        if (mMap == null) {
            mMapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
            if (mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                    .zoomControlsEnabled(false).scrollGesturesEnabled(false).zoomGesturesEnabled(false)
                    .rotateGesturesEnabled(false));
                fragmentManager.beginTransaction().replace(R.id.map, mMapFragment).commit();
            }

            mMapShade.post(new Runnable() {
                @Override
                public void run() {
                    if (mMap == null) {
                        mMap = mMapFragment.getMap();
                    }
                }
            });

            // On one's own profile the no-map text takes its top margin from a separate dimension
            // resource.
            if (mIsDisplayingSelf) {
                LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) mNoMapReason.getLayoutParams();
                textLayoutParams.topMargin = mNoMapReason.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.profile_map_overlay_text_for_self_margin_top);
            }
        }
    }

    /**
     * This method calls updateMap() if:
     * <ul>
     *     <li>If displayedUserLocation is different than mLastLocation</li>
     *     <li>If myCurrentLocation is different than mMyCurrentLocation</li>
     * </ul>
     * @param myCurrentLocation location of the current user
     * @param displayedUserLocation location of the displayed user
     */
    protected void onUpdateLocation(CabinUserLocation myCurrentLocation, CabinUserLocation displayedUserLocation) {
        boolean shouldUpdate = false;

        // Each location is compared with the stored one before replacing it, so an equal repeat
        // causes no redraw, and a null argument leaves the stored location as it was.
        if (displayedUserLocation != null) {
            shouldUpdate = shouldUpdate || !displayedUserLocation.equals(mLastLocation);
            // A refresh counts as answered once the displayed location is stamped at or after the
            // refresh start: with a start of 1000, an update at 1200 ends it while one at 900 does
            // not. A start of 0 means no refresh was ever started.
            if (mForceLocationRefreshStartTime > 0 && displayedUserLocation.getUpdatedAt() >= mForceLocationRefreshStartTime) {
                mIsRefreshingLocation = false;
                if (!mIsDisplayingSelf) {
                    mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Enabled);
                }
            }
            mLastLocation = displayedUserLocation;
        }

        if (myCurrentLocation != null) {
            shouldUpdate = shouldUpdate || !myCurrentLocation.equals(mMyCurrentLocation);
            mMyCurrentLocation = myCurrentLocation;
        }

        if (shouldUpdate) {
            updateMap();
        }
    }

    /**
     * Writes the distance and compass direction from the member's own location to the displayed
     * one into the status line, or clears it when either location or the activity is missing.
     */
    @SuppressWarnings("deprecation")
    protected void setDistanceApartText() {
        Activity activity = mActivityReference.get();
        // First, reset text styles, as some map statuses may be styled with drawables.
        mMapStatus.setCompoundDrawables(null, null, null, null);
        if (mMyCurrentLocation == null || mLastLocation == null || activity == null) {
            mMapStatus.setText(null);
        } else {
            if (mIsDisplayingSelf) {
                mMapStatus.setText(null);
            }
            Location myLocation = mMyCurrentLocation.asAndroidLocation();
            Location lastLocation = mLastLocation.asAndroidLocation();

            // Location.distanceTo yields metres; the max keeps the value at zero or above.
            float distance = Math.max(0, myLocation.distanceTo(lastLocation));
            // Metres converted to miles.
            distance = distance / (float) FamilyMovementMetadata.MovementUnit.Miles.getDivisor();
            // One decimal in the device locale, so 2.36 shows as 2.4 or 2,4 depending on the
            // locale.
            String distanceData = String.format(Locale.getDefault(), "%.1f", distance);
            float bearing = myLocation.bearingTo(lastLocation);
            // Below one unit the direction is replaced by two spaces, which the trim below removes
            // when they fall at either end of the text.
            String bearingText = distance < 1 ? "  " : LocationUtils.getCardinalDirection(bearing);
            String mapStatusText = activity.getString(R.string.profile_location_distance_to_user,
                distanceData, bearingText).trim();
            Spannable spannable = new SpannableString(mapStatusText);
            // The digits get a highlight span starting at this fixed offset into the formatted
            // text and running for the length of the number.
            int startIdx = 18;

            spannable.setSpan(new ForegroundColorSpan(-1),
                startIdx, startIdx + distanceData.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // From one unit up, the last two characters of the trimmed text get the same
            // highlight.
            if (distance >= 1) {
                spannable.setSpan(new ForegroundColorSpan(-1), spannable.length() - 2, spannable.length(), 18);
            }

            mMapStatus.setTextColor(mDistanceColor);
            mMapStatus.setText(spannable);
        }
    }

    /**
     * Fades in the refresh overlay with its spinner and disables the refresh button. It acts only
     * while the overlay is hidden, so the repeated calls from updateMap and showNoLocation during
     * one refresh do not restart the animation.
     */
    protected void showAndAnimateRefreshLocation() {
        if (mRefreshLocationOverlay.getVisibility() != View.VISIBLE) {
            mRefreshLocationSpinner.setVisibility(View.VISIBLE);
            mRefreshLocationStatus.setText(R.string.profile_location_refresh_label);
            //noinspection deprecation
            mRefreshLocationStatus.setTextColor(
                mRefreshLocationStatus.getResources().getColor(android.R.color.white));
            // Starting at alpha 0 before making the overlay visible keeps it from flashing opaque
            // before the fade.
            mRefreshLocationOverlay.setAlpha(0.0f);
            mRefreshLocationOverlay.setVisibility(View.VISIBLE);

            // The spinner turns 9000 degrees every 10 seconds, that is 25 turns or 2.5 turns a
            // second, repeating without end; at each repeat it cancels itself if no refresh is
            // running, alongside the direct cancels in hideRefreshLocationOverlay and
            // onRefreshLocationTimeout.
            mRefreshLocationSpinnerAnimator = ObjectAnimator.ofFloat(mRefreshLocationSpinner,
                View.ROTATION, 0, 9000);
            mRefreshLocationSpinnerAnimator.setDuration(10000L);
            mRefreshLocationSpinnerAnimator.setRepeatMode(ValueAnimator.RESTART);
            mRefreshLocationSpinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mRefreshLocationSpinnerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (!isRefreshingLocation()) {
                        animation.cancel();
                    }
                }
            });

            // The spinner starts only after the fade-in ends. setListener replaces the fade-out
            // listener that an earlier fade in updateMap leaves on the overlay's animator, which
            // would otherwise hide the overlay when this fade ends.
            mRefreshLocationOverlay.animate()
                .alpha(1.0f)
                .setDuration(REFRESH_LOCATION_OVERLAY_FADE_IN_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mRefreshLocationSpinnerAnimator.start();
                    }
                });

            mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Disabled);
        }
    }

    /**
     * Hides the refresh location overlay and sets the state of the refresh location button.
     *
     * @param refreshButtonState The button state to use after the refresh location has hidden. If
     *                           null, the button state is not set.
     */
    protected void hideRefreshLocationOverlay(UserLocationFragment.RefreshButtonState refreshButtonState) {
        /* Only hide if we're not currently showing the refresh fail state */
        if (!mIsShowingRefreshLocationFailState) {
            // Cancelling the spinner and resetting alpha to 1 leaves the overlay still and opaque
            // for its next showing.
            if (mRefreshLocationSpinnerAnimator != null) {
                mRefreshLocationSpinnerAnimator.cancel();
            }
            mRefreshLocationOverlay.setVisibility(View.GONE);
            mRefreshLocationOverlay.setAlpha(1.0f);
            if (refreshButtonState != null) {
                mParentFragment.setRefreshLocationButtonState(refreshButtonState);
            }
        }
    }

    /**
     * Runs from MESSAGE_TIMEOUT_REFRESH 30 seconds after a refresh starts and does nothing if the
     * refresh has already ended. Otherwise it turns the overlay into the red error text without
     * the spinner, and five seconds later clears the error state, enables the button and redraws
     * through updateMap.
     */
    protected void onRefreshLocationTimeout() {
        if (isRefreshingLocation()) {
            mIsRefreshingLocation = false;
            // The fail state makes isRefreshingLocation false and blocks
            // hideRefreshLocationOverlay until the delayed runnable clears it.
            mIsShowingRefreshLocationFailState = true;
            if (mRefreshLocationSpinnerAnimator != null) {
                mRefreshLocationSpinnerAnimator.cancel();
            }
            // The spinner is hidden and the label shows the error in the same overlay, which stays
            // visible.
            mRefreshLocationSpinner.setVisibility(View.GONE);
            mRefreshLocationStatus.setText(R.string.profile_location_error);
            mRefreshLocationStatus.setTextColor(
                mRefreshLocationStatus.getResources().getColor(R.color.red));
            mRefreshLocationOverlay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsShowingRefreshLocationFailState = false;
                    /* Always enable refresh location button after failure */
                    mParentFragment.setRefreshLocationButtonState(
                        UserLocationFragment.RefreshButtonState.Enabled);
                    updateMap();
                }
            }, REFRESH_LOCATION_FAILURE_MESSAGE_DISPLAY_DURATION);

            Log.d(TAG, "Refresh location has timed out.");
        }
    }

    /**
     * Starts a refresh unless one is already running: records the start time that onUpdateLocation
     * compares against, disables the button, asks ForceLocationUpdateService to locate the
     * displayed user in groupId and closes the info panel.
     */
    public void onInitiateRefreshLocation(String groupId) {
        if (mIsRefreshingLocation) {
            Log.d(TAG, "Not refreshing location as we are currently operating a refresh location");
        } else {
            Activity activity = mActivityReference.get();
            if (activity != null) {
                mIsRefreshingLocation = true;
                mIsShowingRefreshLocationFailState = false;
                mForceLocationRefreshStartTime = System.currentTimeMillis();
                mParentFragment.setRefreshLocationButtonState(UserLocationFragment.RefreshButtonState.Disabled);

                Intent refreshLocationIntent = new Intent(activity, ForceLocationUpdateService.class);
                refreshLocationIntent.setAction("ActionRequestLocation");
                refreshLocationIntent.putExtra("ExtraUserId", mDisplayedUserId);
                refreshLocationIntent.putExtra("ExtraGroupId", groupId);
                activity.startService(refreshLocationIntent);

                /* Hide location unavailable info dialog */
                toggleLocationUnavailableInfoDialog(false);
                // With the refresh now running, this brings up the refresh overlay through
                // showAndAnimateRefreshLocation on both the map and the no-location path when the
                // displayed member shares location.
                updateMap();

                Message timeoutRefresh = new Message();
                timeoutRefresh.what = LocationUpdateHandler.MESSAGE_TIMEOUT_REFRESH;
                // A refresh that gets no answer within 30 seconds is shown as failed. The timeout
                // is not cancelled on success, but onRefreshLocationTimeout does nothing once the
                // refresh has ended. A timeout left over from an earlier refresh is removed first.
                mLocationUpdateHandler.removeMessages(LocationUpdateHandler.MESSAGE_TIMEOUT_REFRESH);
                mLocationUpdateHandler.sendMessageDelayed(timeoutRefresh, 30000L);
            }
        }
    }

    /**
     * True only between the start of a refresh and either its answer in onUpdateLocation or its
     * timeout.
     */
    protected boolean isRefreshingLocation() {
        return mIsRefreshingLocation && !mIsShowingRefreshLocationFailState;
    }

    /**
     * Only the refresh start time is saved; the refreshing and error flags are not.
     */
    public void onSaveInstanceState(Bundle outBundle) {
        outBundle.putLong(BUNDLE_FORCE_LOCATION_REFRESH_START_TIME, mForceLocationRefreshStartTime);
    }

    /**
     * getLong returns 0 when the key is absent, which onUpdateLocation treats as no refresh
     * started.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mForceLocationRefreshStartTime = savedInstanceState.getLong(BUNDLE_FORCE_LOCATION_REFRESH_START_TIME);
    }

    /**
     * Scales the full-screen button in from zero or out to zero; hidden, it becomes INVISIBLE and
     * keeps its layout space. Scale returns to 1 after hiding and the show path sets 0 first, so
     * each show starts from nothing. setListener(null) drops a hide listener still on the view's
     * animator, so it cannot mark the button INVISIBLE after a show.
     */
    @SuppressWarnings("deprecation")
    protected void toggleFullScreenMapButton(boolean show) {
        if (show && mOpenMapInFullScreenButton.getVisibility() != View.VISIBLE) {
            mOpenMapInFullScreenButton.setScaleX(0.0f);
            mOpenMapInFullScreenButton.setScaleY(0.0f);
            mOpenMapInFullScreenButton.setVisibility(View.VISIBLE);
            mOpenMapInFullScreenButton
                .animate()
                .setDuration(FULL_SCREEN_MAP_BUTTON_TOGGLE_DURATION)
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setListener(null);
        } else if (!show && mOpenMapInFullScreenButton.getVisibility() == View.VISIBLE) {
            mOpenMapInFullScreenButton
                .animate()
                .setDuration(FULL_SCREEN_MAP_BUTTON_TOGGLE_DURATION)
                .scaleY(0.0f)
                .scaleX(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mOpenMapInFullScreenButton.setVisibility(View.INVISIBLE);
                        mOpenMapInFullScreenButton.setScaleX(1.0f);
                        mOpenMapInFullScreenButton.setScaleY(1.0f);
                    }
                });
        }
    }

    /**
     * Shows the location-unavailable panel by scaling it up, after hiding the full-screen button
     * and, in UserProfileActivity, the map marker. Any other call, including true while the panel
     * is already shown, scales it down, then hides it and brings back the button and marker, so
     * each call with false ends with both visible even if the panel was already gone.
     */
    protected void toggleLocationUnavailableInfoDialog(boolean visible) {
        final Activity activity = mActivityReference.get();
        if (visible && mLocationUnavailableMoreInfo.getVisibility() != View.VISIBLE) {
            toggleFullScreenMapButton(false);
            if (activity instanceof UserProfileActivity) {
                ((UserProfileActivity) activity).toggleLocationMarkerVisibility(false, false);
            }

            mLocationUnavailableMoreInfo.setScaleX(0.0f);
            mLocationUnavailableMoreInfo.setScaleY(0.0f);
            mLocationUnavailableMoreInfo.setVisibility(View.VISIBLE);
            mLocationUnavailableMoreInfo
                .animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(LOCATION_UNAVAILABLE_INFO_DIALOG_TOGGLE_DURATION)
                .setListener(null);
        } else {
            mLocationUnavailableMoreInfo
                .animate()
                .setDuration(LOCATION_UNAVAILABLE_INFO_DIALOG_TOGGLE_DURATION)
                .scaleY(0.0f)
                .scaleX(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLocationUnavailableMoreInfo.setVisibility(View.GONE);
                        mOpenMapInFullScreenButton.setScaleX(1.0f);
                        mOpenMapInFullScreenButton.setScaleY(1.0f);

                        if (activity instanceof UserProfileActivity) {
                            ((UserProfileActivity) activity).toggleLocationMarkerVisibility(true, true);
                        }

                        toggleFullScreenMapButton(true);
                    }
                });
        }
    }

    /**
     * Weak, so the controller does not keep a finished activity reachable; each use checks it for
     * null.
     */
    protected WeakReference<FragmentActivity> mActivityReference;
    protected LocationUpdateHandler mLocationUpdateHandler;
    protected CabinUser mDisplayedUser;
    protected String mCurrentUserId;
    protected String mDisplayedUserId;
    protected boolean mIsDisplayingSelf;
    protected boolean mIsShowingGroupData;
    /**
     * True from a refresh timeout until the error has been shown for five seconds or a new refresh
     * starts.
     */
    protected volatile boolean mIsShowingRefreshLocationFailState;
    /**
     * True from onInitiateRefreshLocation until a new enough location arrives or the timeout
     * fires.
     */
    protected volatile boolean mIsRefreshingLocation;
    /**
     * Wall-clock milliseconds at which the latest refresh began, 0 before any; compared with
     * location update times in onUpdateLocation.
     */
    protected long mForceLocationRefreshStartTime;

    protected UserLocationFragment mParentFragment;
    /**
     * Group data for the displayed member; null until onUpdateGroupData, which makes
     * isSharingLocation false.
     */
    protected UserGroupData mCurrentUserGroupData;
    protected View mBatteryHolder;
    protected BatteryLevelView mBatteryLevelView;
    protected TextView mLocationUpdateTime;
    protected ToggleButton mShareLocation;
    protected View mShareLocationToggleHolder;
    protected View mMapShade;
    protected View mOpenMapInFullScreenButton;
    protected GoogleMap mMap;
    protected SupportMapFragment mMapFragment;
    /**
     * Created on the first accepted battery level and kept afterwards, which switches later levels
     * to direct updates.
     */
    protected Animator mBatteryAnimator;
    protected Drawable mLocationUnavailableDrawable;
    protected int mLocationUnavailableColor;
    protected int mDistanceColor;
    protected View.OnClickListener mLocationUnavailableMoreInfoClickListener;
    protected View mNoMapOverlay;
    protected TextView mNoMapReason;
    protected View mRefreshLocationOverlay;
    protected TextView mRefreshLocationStatus;
    protected View mRefreshLocationSpinner;
    protected ObjectAnimator mRefreshLocationSpinnerAnimator;
    /**
     * Latest location of the displayed user; null until onUpdateLocation supplies one, which keeps
     * the map covered.
     */
    protected CabinUserLocation mLastLocation;
    protected View mLocationUnavailableMoreInfo;
    protected View mWebUserOverlay;
    /**
     * The signed-in member's own location, used only for the distance and direction text.
     */
    protected CabinUserLocation mMyCurrentLocation;
    protected View mMapStatusHolder;
    protected TextView mMapStatus;
    protected Button mMapStatusButton;
}
