/*
 * Hosts GroupManagementFragment, built from the current group id and the EXTRA_CAN_DELETE_GROUP
 * flag, which defaults to false. When the quick login check fails, it opens the login screen with
 * a post-login intent that reopens this activity with the same data URI. The action bar gets a
 * fixed title and no navigation slider.
 */
package com.brarano.cabin.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.brarano.cabin.R;
import com.brarano.cabin.base.GenericFragmentContainer;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.login.StartActivity;

public class GroupManagementActivity extends GenericFragmentContainer {

	private static final String TAG = GroupManagementActivity.class.getSimpleName();
	public static final String EXTRA_CAN_DELETE_GROUP = "ExtraCanDeleteGroup";
	protected static final String WEB_ACTION_CANCEL = "cancel";
	protected static final String WEB_ACTION_RESEND = "resend";
	
	@Override
	protected Fragment instantiateFragment() {
		// Returns no fragment when there is no launching intent. Otherwise it reads the group id
		// through GroupsHelper and the delete flag from the extras.
		return getIntent() == null ? null : GroupManagementFragment.newInstance(GroupsHelper.getGroupIdFrom(this), getIntent().getBooleanExtra(EXTRA_CAN_DELETE_GROUP, false));
	}

	@Override
	protected boolean onNotLoggedIn() {
		Log.d(TAG, "Failed quick login check, kicking back to login page but returning to group management after"); //$NON-NLS-1$
		Intent loginIntent = StartActivity.getLoginIntent(this);
		Intent postLoginIntent = new Intent(this, GroupManagementActivity.class);
		// Copies only the data URI, not the extras, so EXTRA_CAN_DELETE_GROUP is absent on return
		// and falls back to false.
		postLoginIntent.setData(getIntent() == null ? null : getIntent().getData());
		loginIntent.putExtra("ExtraPostLoginIntent", postLoginIntent);
		startActivity(loginIntent);
		return true;
	}
	
	@Override
	protected String getActionBarTitle() {
		return getString(R.string.title_group_management);
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
	}
	
	@Override
	protected boolean hasNavigationSlider() {
		return false;
	}
}
