/*
 * Pairs a group membership record with the matching user profile, when one exists, so a member's
 * nickname, email and photo can be read whether the member has joined or was only invited.
 * newInstance looks up the profile in the given map by the membership's user ID. The nickname and
 * email getters check InvitedUserGroupDetails metadata before falling back to the profile.
 */
package com.brarano.api.v2.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;

import java.util.Hashtable;

public class CabinGroupUser {
	
	private static final String TAG = CabinGroupUser.class.getSimpleName();
	
	protected CabinUser mUserData;
	protected UserGroupData mGroupData;
	
	/**
	 * groupData and userMap must be non-null, and because Hashtable rejects null keys, getUserId
	 * must be non-null too; a missing key is not an error and yields a member without a profile.
	 */
	public static CabinGroupUser newInstance(final UserGroupData groupData, final Hashtable<String, CabinUser> userMap) {
		
		CabinGroupUser user;
		
		if (userMap.containsKey(groupData.getUserId())) {
			user = new CabinGroupUser(userMap.get(groupData.getUserId()), groupData);
		}
		else {
			if (groupData.isInvited()) {
				Log.v(TAG, "Creating invited GroupUser");
			}
			else {
				Log.w(TAG, "User doesn't exist in user map: " + groupData.getUserId());
			}
			user = new CabinGroupUser(groupData);
		}
		
		return user;
		
	}
	
	private CabinGroupUser(final UserGroupData groupData) {
		mGroupData = groupData;
	}
	
	private CabinGroupUser(final CabinUser user, final UserGroupData groupData) {
		mUserData = user;
		mGroupData = groupData;
	}
	
	public CabinUser getUserData() {
		// Never returns null: an unmatched member gets a fresh EmptyUser on every call.
		return mUserData == null ? new EmptyUser() : mUserData;
	}
	
	public UserGroupData getGroupData() {
		return mGroupData;
	}
	
	/**
	 * Checks invite metadata first, then the user profile; an empty nickname becomes an empty
	 * string, but a member with neither source returns null, so callers must handle both cases.
	 */
	public String getNickname() {
		
		String nickname;
		
		if (mGroupData.getAdditionalMetadata() instanceof InvitedUserGroupDetails) {
			
			if (TextUtils.isEmpty(((InvitedUserGroupDetails)mGroupData.getAdditionalMetadata()).getNickname())) {
				Log.w(TAG,  "Invited user does not have a nickname: " + mGroupData.getUserId());
				nickname = new String();
			}
			else {
				nickname = ((InvitedUserGroupDetails)mGroupData.getAdditionalMetadata()).getNickname();
			}
			
		}
		else if (mUserData != null) {
			
			if (TextUtils.isEmpty(mUserData.getNickname())) {
				Log.w(TAG, "User does not have a nickname: " + mGroupData.getUserId());
				nickname = new String();
			}
			else {
				nickname = mUserData.getNickname();
			}
		}
		else {
			Log.w(TAG, "Attempting to get nickname of unmatched group user: " + mGroupData.getUserId());
			nickname = null;
		}
		
		return nickname;
		
	}
	
	/**
	 * Follows the same order as getNickname, but returns the email as-is without an empty check,
	 * so it may be empty or null.
	 */
	public String getEmail() {
		
		String email;
		
		if (mGroupData.getAdditionalMetadata() instanceof InvitedUserGroupDetails) {
				
			email = ((InvitedUserGroupDetails)mGroupData.getAdditionalMetadata()).getEmail();
			
		}
		else if (mUserData != null) {
			
			email = mUserData.getEmail();
			
		}
		else {
			Log.w(TAG, "Attempting to get email of unmatched group user: " + mGroupData.getUserId());
			email = null;
		}
		
		return email;
		
	}
	
	public String getId() {
		return mGroupData.getUserId();
	}
	
	/**
	 * Returns null when no profile matched or when the profile has no photo URI.
	 */
	public Uri getProfilePhoto() {
		Uri uri = null;
		if (mUserData != null) {
			uri = mUserData.getProfilePhotoUri();
		}
		return uri;
	}
	
	/**
	 * Checks the URI for null before calling toString; like getProfilePhoto, it returns null for
	 * unmatched members or missing photos.
	 */
	public String getProfilePhotoUriAsString() {
		String uri = null;
		if (mUserData != null && mUserData.getProfilePhotoUri() != null) {
			uri = mUserData.getProfilePhotoUri().toString();
		}
		return uri;
	}
	
	/**
	 * Uses the metadata-type test that the nickname and email getters also use.
	 */
	public boolean isInvited() {
		return mGroupData.getAdditionalMetadata() instanceof InvitedUserGroupDetails;
	}
	
}
