/*
 * Holds the editable profile fields (first name, last name, photo location as text) and compares
 * them by value, so settings code can tell whether edits differ from the loaded user. It is built
 * empty or from a CabinUser, and setters return this for chaining.
 */
package com.brarano.cabin.settings;

import android.text.TextUtils;

import com.brarano.api.v2.model.CabinUser;

public class ProfileSettingsDetails
{
	@SuppressWarnings("unused")
	private static final String TAG = ProfileSettingsDetails.class.getSimpleName();

	protected String mFirstName;
	protected String mLastName;
	protected String mProfilePhotoLocation;

	public ProfileSettingsDetails()
	{
	}

	public ProfileSettingsDetails(CabinUser currentUser)
	{
		// The first name is taken from the user's nickname.
		mFirstName = currentUser.getNickname();
		mLastName = currentUser.getLastname();
		// The photo URI is kept as its string, or null when absent, so equals can compare it as
		// text.
		mProfilePhotoLocation = currentUser.getProfilePhotoUri() != null ? currentUser.getProfilePhotoUri().toString() : null;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public String getProfilePhotoLocation()
	{
		return mProfilePhotoLocation;
	}

	public ProfileSettingsDetails setFirstName(String firstName)
	{
		mFirstName = firstName;
		return this;
	}

	public ProfileSettingsDetails setLastName(String lastName)
	{
		mLastName = lastName;
		return this;
	}

	public ProfileSettingsDetails setProfilePhotoLocation(String profilePhotoLocation)
	{
		mProfilePhotoLocation = profilePhotoLocation;
		return this;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof ProfileSettingsDetails)
		{
			ProfileSettingsDetails other = (ProfileSettingsDetails) o;
			// TextUtils.equals treats two nulls as equal, so two empty instances compare equal; a
			// null and an empty name do not.
			result = TextUtils.equals(mFirstName, other.getFirstName()) &&
					TextUtils.equals(mLastName, other.getLastName()) &&
					TextUtils.equals(mProfilePhotoLocation, other.getProfilePhotoLocation());
		}
		return result;
	}
}
