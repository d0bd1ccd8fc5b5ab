/*
 * Describes a group as a parcelable model with a name, type, media descriptor and admin ID. It
 * holds per-member UserGroupData looked up by user ID, and addUserData returns a CabinGroup so
 * calls can be chained.
 */
package com.brarano.api.v2.model;

import android.net.Uri;
import android.os.Parcelable;

import com.brarano.api.model.GroupType;

import java.util.Collection;

public interface CabinGroup extends BaseCabinModel, Parcelable {

	public static final String ARGUMENT_GROUP = "ArgumentGroup";
	public static final String ARGUMENT_GROUP_ID = "ArgumentGroupId";
	public static final String EXTRA_GROUP = "ExtraGroup";
	public static final String EXTRA_GROUP_ID = "ExtraGroupId";
	
	String getName();
	
	GroupType getType();
	
	Uri getMediaDescriptor();

    String getAdminId();

	UserGroupData getUserDataFor(String userId);
	
	Collection<UserGroupData> getAllUserData();
	
	CabinGroup addUserData(UserGroupData userData);
	
}
