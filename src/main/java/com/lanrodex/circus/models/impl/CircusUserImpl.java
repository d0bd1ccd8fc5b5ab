package com.lanrodex.circus.models.impl;

import android.net.Uri;

import com.lanrodex.circus.models.CircusUser;

import java.util.Date;

/**
 * A user of the Circus service.
 * A user belongs to a group.  One of the users in the group is the administrator.
 */
public class CircusUserImpl implements CircusUser{
	
	//region - Instance Variables;

	private static final String TAG = CircusUserImpl.class.getSimpleName();
	
	/** The user ID */
	protected String 	mId;

	/** The email address, which must be unique */
	protected String 	mEmail;
	
	/** A nick name of the user */
	protected String 	mNickname;

	/** Group name of the user.  Only administrators have an actual name.  Others will have some generic text related to it */
	@Deprecated
	protected String	mGroupName;

	/** Optional URI to profile photo of user. Could be some custom photo or from social media */
	protected Uri		mProfilePhotoUrl;
	
	/** When the user was first registered with the server */
	protected Date		mCreatedDate;
	
	/** When the user was last synchronized with the server */
	protected Date		mUpdatedDate;

	/** Whether user is invited or has been assigned a group yet */
	protected boolean	mIsInvited		= false;

	/** Whether user has been removed from a group */
	protected boolean	mIsRemoved		= false;

	/** Whether user account is frozen */
	protected boolean	mIsFrozen		= false;

	/** Role of user */
	protected CircusUser.Role	mRole;

	/** Whether this user wants to share his data with group members or not */
	protected boolean	mIsSharingData;
	
	//endregion
	
	//region - Construction
	
	
	/**
	 * Copy constructor that creates new instance of this class using the values from given {@link CircusUser}.
	 * 
	 * @param template User to copy values from
	 */
	public CircusUserImpl(CircusUser template){
		// Copies field references, so the Date objects are shared with the template rather than
		// duplicated.
		mId				= template.getId();
		mCreatedDate	= template.getCreatedAt();
		mUpdatedDate	= template.getUpdatedAt();
		mEmail			= template.getEmail();
		mNickname		= template.getNickname();
		mProfilePhotoUrl= template.getProfilePhotoUri();
		mRole			= template.getRole();
		mGroupName		= template.getGroupName();
		mIsSharingData	= template.isSharingData();
		mIsFrozen		= template.isFrozen();
		mIsRemoved		= template.isRemoved();
		mIsInvited		= template.isInvited();
	}

	/**
	 * Constructor that initializes created/updated dates to be current time.
	 *
	 * @param newUserId ID of user
	 */
	public CircusUserImpl(String newUserId) {
		// A user built by id starts as sharing data and not invited, removed or frozen. Both
		// timestamps are set to the time of construction.
		mId 			= newUserId;
		mCreatedDate	= new Date(System.currentTimeMillis());
		mUpdatedDate	= new Date(System.currentTimeMillis());
		mIsSharingData	= true;
	}
	
	//endregion
	
	//region - Accessor Methods

	@Override
	public String getEmail() {
		return mEmail;
	}
	@Override
	public void setEmail(String newEmail){
		mEmail = newEmail;
	}
	
	@Override
	public String getNickname() {
		return mNickname;
	}
	@Override
	public void setNickname(String newNickname){
		mNickname = newNickname;
	}

	@Override
	@Deprecated
	public String getGroupName() {
		return mGroupName;
	}
	@Override
	@Deprecated
	public void setGroupName(String groupName){
		mGroupName = groupName;
	}

	@Override
	public String getId() {
		return mId;
	}
	
	@Override
	public void setProfilePhotoUri(Uri newProfilePhotoUri){
		mProfilePhotoUrl = newProfilePhotoUri;
	}
	@Override
	public Uri getProfilePhotoUri(){
		return mProfilePhotoUrl;
	}

	@Override
	public Date getUpdatedAt() {
		return mUpdatedDate;
	}
	
	@Override
	public Date getCreatedAt() {
		return mCreatedDate;
	}

	public void setUpdatedAt(Date newTime){
		mUpdatedDate = newTime;
	}

	/**
	 * Sets whether user is in INVITE state or has been assigned a group
	 * @param isInvitedUser Whether user is in a group
	 */
	public void setInvitedState(boolean isInvitedUser){
		mIsInvited = isInvitedUser;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanrodex.circus.models.CircusUser#isInvited()
	 */
	@Override
	public boolean isInvited(){
		return ( mIsInvited );
	}

	/**
	 * Sets whether user is removed (was in a group but is no more)
	 * @param isRemovedUser Whether user is removed
	 */
	public void setRemovedState(boolean isRemovedUser){
		mIsRemoved = isRemovedUser;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanrodex.circus.models.CircusUser#isRemoved()
	 */
	@Override
	public boolean isRemoved(){
		return ( mIsRemoved );
	}

	/**
	 * Sets whether user's account is in frozen state
	 * @param isFrozenUser Whether user is frozen
	 */
	public void setFrozenState(boolean isFrozenUser){
		mIsFrozen = isFrozenUser;
	}

	/*
 	 * (non-Javadoc)
	 * @see com.lanrodex.circus.models.CircusUser#isFrozen()
     */
	@Override
	public boolean isFrozen(){
		return ( mIsFrozen );
	}

	/* (non-Javadoc)
	 * @see com.lanrodex.circus.models.CircusUser#getRole()
     */
	@Override
	public Role getRole() {
		return mRole;
	}

	/* (non-Javadoc)
	 * @see com.lanrodex.circus.models.CircusUser#setRole(com.lanrodex.circus.models.CircusUser.Role)
     */
	@Override
	public void setRole(CircusUser.Role aRole){
		mRole = aRole;
	}

	/* (non-Javadoc)
	 * @see com.lanrodex.circus.models.CircusUser#isSharingData()
	 */
	@Override
	public boolean isSharingData() {
		return mIsSharingData;
	}

	/**
	 * Updates whether to share data with group members or not.  Should only be used by utility
	 * classes that update data received from server.
	 *
	 * @param sharingData Whether data is shared
	 */
	public void setSharingData(boolean sharingData){
		this.mIsSharingData = sharingData;
	}

	/**
	 * Two users are equal when their ids match, whatever the rest of their data. hashCode is
	 * overridden to match.
	 */
	@Override
	public boolean equals(Object o) {

		boolean isEqual = false;

		// The o != null check is redundant, because instanceof is already false for null.
		if ( o != null && o instanceof CircusUser ){
			CircusUser retrievedUser = (CircusUser)o;

			// Throws NullPointerException if this user's id is null. The other user's id may be
			// null, which simply gives false.
			isEqual = mId.equals(retrievedUser.getId());
		}

		return ( isEqual );
	}

	@Override
	public int hashCode() {
		return ( mId != null ? mId.hashCode() : 0 );
	}

	//endregion
}
