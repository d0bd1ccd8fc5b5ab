/*
 * Account, invitation and group operations sit behind one shared instance, together with the
 * status types they return. Login and signUp yield LoginStatus objects, checkUser yields a
 * UserStatus, and adding or resending an invitation yields an InviteeStatus. The Invited
 * subclasses add the inviter's email and both nicknames to the base status.
 */
package com.brarano.api.v1.model;

import android.content.Context;

import com.brarano.api.BaseRoutes;
import com.brarano.api.model.Invitee;
import com.brarano.api.v1.model.impl.CircusServiceImpl;

public interface CircusService {

    // The one and only, singular service instance
    public static final CircusService INSTANCE = new CircusServiceImpl();

    BaseRoutes.LoginStatus login(Context context, String email, String password);
    BaseRoutes.LoginStatus signUp(Context context, String email, String password, String nickname, boolean sharingData);
    boolean logout(Context context);
    boolean changePassword(Context context, String currentPassword, String newPassword);
    boolean isEmailVerified(Context context);
    UserStatus checkUser(Context context, String email);
    boolean removeAccount(Context context, String email);
    boolean freezeAccount(Context context, String email);
    boolean unlockAccount(Context context, String email);
    boolean cancelInvitation(Context context, String inviteeEmail);
    boolean deleteGroup(Context context);

    /**
     * Outcome of adding or resending an invitation, returned by addInvitee and resendInvitation.
     */
    enum InviteeStatus {
        Success,
        ResendSuccess,
        Unauthorized,
        AlreadyInvitedToAnotherGroup,
        OverGroupLimit,
        GenericBadRequest,
        NotAllowedToInvite,
        ClientError,
        ServerError
    }
    InviteeStatus addInvitee(Context context, Invitee invitee);
    CircusUser getCurrentUser(Context context);
	InviteeStatus resendInvitation(Context context, String myEmail, String email);
    CircusUser getUserFromId(Context context, String id);
	
	/**
	 * Fixed statuses told apart only by their type number, from 1 for OK to 6 for UNKNOWN. The
	 * private constructor limits plain instances to these constants, while subclasses reuse a
	 * constant's number.
	 */
	static class UserStatus {
		public static final UserStatus OK = new UserStatus(1);
        public static final UserStatus NOT_A_USER = new UserStatus(2);
		public static final UserStatus INVITED = new UserStatus(3);
		public static final UserStatus REMOVED = new UserStatus(4);
		public static final UserStatus FROZEN = new UserStatus(5);
		public static final UserStatus UNKNOWN = new UserStatus(6);
		
		protected int mType;
		
		private UserStatus(int type) {
			mType = type;
		}
		
		public int getType() {
			return mType;
		}
		
		/**
		 * Equality compares type numbers only, so an InvitedUserStatus built with INVITED's number
		 * 3 equals INVITED even though it is a different object.
		 */
		public boolean equals(Object o) {
			return ((UserStatus)o).getType() == this.getType();
		}
	}
	/**
	 * Status for an invited email, always of type INVITED, carrying who sent the invitation and
	 * the nickname set for the invited user.
	 */
	static class InvitedUserStatus extends UserStatus {

		protected String mInviterEmail;
		protected String mInviterNickname;
		protected String mMyNickname;
		
		public InvitedUserStatus(String inviterEmail, String inviterNickname, String myNickname) {
			super(INVITED.getType());
			mInviterEmail = inviterEmail;
			mInviterNickname = inviterNickname;
			mMyNickname = myNickname;
		}

		public String getInviterNickname() {
			return mInviterNickname;
		}

		public String getInviterEmail() {
			return mInviterEmail;
		}
		

		public String getMyNickname() {
			return mMyNickname;
		}
	}

	/**
	 * Login result for an invited user. It passes INVITED's type number and the text Invited:
	 * followed by the inviter email to LoginStatus, and keeps the same three invitation fields as
	 * InvitedUserStatus.
	 */
	static class InvitedLoginStatus extends BaseRoutes.LoginStatus {
		
		protected String mInviterEmail;
		protected String mInviterNickname;
		protected String mMyNickname;
		
		public InvitedLoginStatus(String inviterEmail, String inviterNickname, String myNickname) {
			super(INVITED.getType(), "Invited:"+inviterEmail);
			mInviterEmail = inviterEmail;
			mInviterNickname = inviterNickname;
			mMyNickname = myNickname;
		}

		public String getInviterNickname() {
			return mInviterNickname;
		}

		public String getInviterEmail() {
			return mInviterEmail;
		}
		

		public String getMyNickname() {
			return mMyNickname;
		}
	}
}
