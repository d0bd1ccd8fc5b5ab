/*
 * Copies an existing UserGroupDataImpl through its copy constructor and adds setters for the
 * inherited location and reminder sharing flags; each setter returns this, so both can be chained
 * in one expression.
 */
package com.brarano.cabin.settings;

import com.brarano.api.v2.model.impl.UserGroupDataImpl;

/**
 * Wrapper that exposes setters for the group sharing settings.
 * 
 */
public class UserUpdatableGroupData extends UserGroupDataImpl {
	@SuppressWarnings("unused")
	private static final String TAG = UserUpdatableGroupData.class
			.getSimpleName();

	public UserUpdatableGroupData(UserGroupDataImpl data) {
		super(data);
	}

	public UserUpdatableGroupData setIsSharingLocation(
			boolean isSharingLocation) {
		mIsSharingLocation = isSharingLocation;
		return this;
	}

	public UserUpdatableGroupData setIsSharingReminders(
			boolean isSharingReminders) {
		mIsSharingReminders = isSharingReminders;
		return this;
	}
}
