/*
 * A switch row for sharing the current user's location with one group, titled with the group's
 * name. Taps send a copy of the user's group data with the new sharing flag to
 * UpdateGroupSettingsService and log analytics. setSwitchCheckState raises mIsShowingLoadedState
 * around the super call, so a toggle callback fired by setting the state in code is ignored.
 */
package com.brarano.cabin.settings;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.UserGroupDataImpl;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

public class LocationSharingToggleRow extends SettingsToggleSwitch
{
	private static final String TAG = LocationSharingToggleRow.class.getSimpleName();
	
	protected String mTitle;
	protected CabinGroup mGroup;
	protected boolean mInitialState;
	protected String mCurrentUserId;
	protected boolean mIsShowingLoadedState;
	
	public LocationSharingToggleRow(Activity activity, ViewGroup parent, CabinGroup group, boolean initialState)
	{
		super(activity, parent, initialState);
		
		mGroup = group;
		// The title defaults to the group's name; setTitle replaces it and updates the label.
		mTitle = mGroup.getName();
		// The current user id is read once here and used on each tap to find the user's own group
		// data.
		mCurrentUserId = CurrentUserHelper.getCurrentUserId(activity);
	}

	@Override
	protected String getTitle()
	{
		return mTitle;
	}
	
	public LocationSharingToggleRow setTitle(String newTitle)
	{
		mTitle = newTitle;
		// Updates the base class's label right away, so the row's views must already exist.
		mName.setText(mTitle);
		return this;
	}
	
	public CabinGroup getGroup()
	{
		return mGroup;
	}

	@Override
	protected void setSwitchCheckState(boolean checked)
	{
		// A value shown from a load is not sent back; only the member's own tap is.
		mIsShowingLoadedState = true;
		super.setSwitchCheckState(checked);
		mIsShowingLoadedState = false;
	}

	@Override
	protected void onToggleSwitch(boolean checked)
	{
		if (mIsShowingLoadedState)
		{
			return;
		}
		UserGroupData ugd = mGroup.getUserDataFor(mCurrentUserId);
		// Missing or non-Impl data is only logged and nothing is sent, though the switch keeps its
		// new position.
		if (!(ugd instanceof UserGroupDataImpl))
		{
			Log.w(TAG,
					"Could not retrieve user group data for group " + mGroup.getId() + " and user " + mCurrentUserId
							+ " so could not update settings.");
		}
		else
		{
			Intent intent = new Intent(mActivity, UpdateGroupSettingsService.class);
			intent.putExtra("ExtraUserGroupData",
					new UserUpdatableGroupData((UserGroupDataImpl) ugd).setIsSharingLocation(checked));
			mActivity.startService(intent);
			FlurryAgent.logEvent("Settings_GroupLocationSharing" + (checked ? "On" : "Off"));
			AnalyticsHelper.sendEvent(mActivity, "settings", "button_pressed", "group_location_sharing", checked ? 1l : 0l);
		}
	}
}
