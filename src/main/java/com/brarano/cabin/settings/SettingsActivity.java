/*
 * Hosts one settings screen: when the launching intent carries a CabinGroup under
 * EXTRA_GROUP_TO_OPEN_SETTINGS_FOR it shows that group's settings fragment and title, otherwise
 * the profile settings. The container base class calls getActionBarTitle and instantiateFragment,
 * and both read the same extra. onSelectGroupSettings reopens this activity with a group so the
 * user can drill down. Back presses are held while the shown fragment reports an error.
 */
package com.brarano.cabin.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brarano.api.v2.model.CabinGroup;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.base.GenericFragmentContainer;

public class SettingsActivity extends GenericFragmentContainer {

	/**
	 * Extra key for grabbing a CabinGroup to set the settings for. If you don't
	 * provide this then the basic profile settings will be displayed.
	 */
	public static final String EXTRA_GROUP_TO_OPEN_SETTINGS_FOR = "ExtraGroupForSettings";
	@SuppressWarnings("unused")
	private static final String TAG = SettingsActivity.class.getSimpleName();
	/**
	 * Only one of these two is assigned per instance, by instantiateFragment; the other stays
	 * null.
	 */
	protected ProfileSettingsFragment mProfileSettings;
	protected GroupSettingsFragment mGroupSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayUseLogoEnabled(false);
		}

	}

	@Override
	protected String getActionBarTitle() {
		CabinGroup groupSettingsToLoad = null;
		if (getIntent() != null) {
			groupSettingsToLoad = getIntent()
					.getParcelableExtra(EXTRA_GROUP_TO_OPEN_SETTINGS_FOR);
		}
		// With a group the title is the settings_group string formatted with the group's name.
		return groupSettingsToLoad != null ? getString(R.string.settings_group,
				groupSettingsToLoad.getName()) : getString(R.string.settings_profile);
	}

	@Override
	protected Fragment instantiateFragment() {
		CabinFragment fragmentToDisplay = null;
		CabinGroup groupSettingsToLoad = null;
		if (getIntent() != null) {
			groupSettingsToLoad = getIntent()
					.getParcelableExtra(EXTRA_GROUP_TO_OPEN_SETTINGS_FOR);
		}

		if (groupSettingsToLoad != null) {
			mGroupSettings = GroupSettingsFragment.newInstance(groupSettingsToLoad);
			fragmentToDisplay = mGroupSettings;
		} else {
			mProfileSettings = ProfileSettingsFragment.newInstance();
			fragmentToDisplay = mProfileSettings;
		}

		return fragmentToDisplay;
	}

	@Override
	protected boolean hasNavigationSlider() {
		return false;
	}

	public interface FragmentErrorStateListener {
		boolean hasError();
	}

	/**
	 * A null group does nothing; otherwise a new copy of this activity is stacked with the group
	 * as its extra.
	 */
	public void onSelectGroupSettings(CabinGroup groupSettings) {
		if (groupSettings != null) {
			Intent goToSettings = new Intent(this, SettingsActivity.class);
			goToSettings.putExtra(SettingsActivity.EXTRA_GROUP_TO_OPEN_SETTINGS_FOR,
					groupSettings);
			startActivity(goToSettings);
		}
	}

	@Override
	public void onBackPressed() {
		Fragment frag = getCurrentFragment();
		// Fragments that don't implement FragmentErrorStateListener always allow back; those that
		// do block it while hasError returns true.
		if (!(frag instanceof FragmentErrorStateListener)
				|| !((FragmentErrorStateListener) frag).hasError()) {
			super.onBackPressed();
		}
	}
}
