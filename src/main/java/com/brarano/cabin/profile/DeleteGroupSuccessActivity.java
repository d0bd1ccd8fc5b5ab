package com.brarano.cabin.profile;

import android.support.v4.app.Fragment;

import com.brarano.cabin.R;
import com.brarano.cabin.base.GenericFragmentContainer;

/**
 * Hosts DeleteGroupSuccessFragment, shown after the group was deleted and the user signed out.
 */
public class DeleteGroupSuccessActivity extends GenericFragmentContainer {

	@Override
	protected Fragment instantiateFragment() {
		return DeleteGroupSuccessFragment.newInstance();
	}

	/**
	 * Deleting the group signed the user out, so this screen is shown without a login.
	 */
	@Override
	protected boolean onNotLoggedIn() {
		return false;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.groups_delete_success_title);
	}

	@Override
	protected boolean hasNavigationSlider() {
		// This screen follows a sign-out, so it has no navigation slider.
		return false;
	}
}
