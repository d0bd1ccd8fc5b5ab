package com.lanrodex.circus.models.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.communication.MultiProcessAwareCookieStore;
import com.lanrodex.circus.communication.RequestFacade;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerObject;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.Invitee;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.sync.CardsSynchronizer;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.sync.SynchronizeFetch;
import com.lanrodex.circus.sync.UsersSynchronizer;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * Used for interacting with the circus server
 */
public class CircusServiceImpl implements CircusService{
	
	//region - Protected/Private Member Variables

	/** TAG used in logging message */
	private static final String TAG = CircusServiceImpl.class.getSimpleName();

	/** Error code used when no context was given */
	protected static final int NO_CONTEXT_ERROR_CODE = 0;

	/** The requester */
	protected RequestFacade 			mRequester;
	
	//endregion
	
	//region - Construction
	
	/**
	 * Constructor
	 */
	public CircusServiceImpl(){
		mRequester 		= RequestFacade.getInstance();
	}
	
	//endregion
	
	//region - CircusService Interface Methods

	@Override
	public CircusService.LoginStatus signUp(
			Context context,
			String nickname,
			String email,
			String password,
			boolean isAdmin) {
		// Stays null only when a 201 arrives without a usable id; every other path assigns a
		// status, so callers must handle a null return.
		LoginStatus status = null;

		// The checks run in this order, so a call with both email and password empty reports
		// ERROR_NO_EMAIL. The format check is reached only once both fields are present.
		if ( TextUtils.isEmpty(email)){
			Log.w(TAG, "No email was provided, therefore could not sign up user.");
			status = LoginStatus.ERROR_NO_EMAIL;
		}
		else if ( TextUtils.isEmpty(password)){
			Log.w(TAG, "No password was provided, therefore could not sign up user.");
			status = LoginStatus.ERROR_NO_PASSWORD;
		}
		else if ( ! Patterns.EMAIL_ADDRESS.matcher(email).matches()){
			Log.w(TAG, "Email format was not correct");
			status = LoginStatus.ERROR_INVALID_EMAIL;
		}
		else if ( TextUtils.isEmpty(nickname)){
			Log.w(TAG, "No nickname was provided");
			status = LoginStatus.ERROR_NO_NICKNAME;
		}
		else{
			Hashtable<String, String> postValues = new Hashtable<>();
			postValues.put("email", email);
			postValues.put("password", password);
			postValues.put("nickname", nickname);

			ServerResponse requestResponse = mRequester.postSync(
					context,
					ServerConstants.Urls.SIGNUP,
					postValues);

			// Sign-up succeeds only on 201 Created. A 200 from this endpoint falls into the
			// default branch and is reported as GENERAL_ERROR.
			switch ( requestResponse.getResponseCode()) {
				case HttpURLConnection.HTTP_CREATED:

					//
					// Make sure we have an ID in returned value
					ServerObject createdUser = requestResponse.getResponseObject();

					// Local state is written only when the server returns a non-empty id, because
					// updateLoginState does nothing without one.
					if (createdUser != null && ! TextUtils.isEmpty(createdUser.getId())) {
						Log.i(TAG, "User has been signed up succesfully.");

						// Update the user information then make sure we fully sync
						updateLoginState(
								context,
								createdUser.getId(),
								email,
								createdUser.getString("gid"),
								isAdmin ? LoginState.SIGNUP_ADMIN : LoginState.SIGNUP_INVITEE);
						status = LoginStatus.SIGNED_UP;
					} else {
						//
						// Somehow, even though we checked the response code,
						// there's no user information.
						Log.w(TAG, "No user information returned even though sign up was successful.");
					}

					break;

				// The server's error message is carried through to the caller here instead of
				// being collapsed into GENERAL_ERROR.
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					status = new ServerErrorLoginStatus(requestResponse.getErrorMessage());
					break;

				default:
					Log.w(TAG, "Unexpected response code found when signing up user:" + requestResponse.getResponseCode());
					status = LoginStatus.GENERAL_ERROR;
					break;
			}
		}

		return (status);
	}

	@Override
	public CircusService.LoginStatus login(Context context, String email, String password) {
		// Unlike signUp, an empty email or password gives no status, so this method returns null
		// for those inputs.
		LoginStatus status = null;

		if ( TextUtils.isEmpty(email)){
			Log.w(TAG, "No email was provided, therefore could not login user.");
		}
		else if ( TextUtils.isEmpty(password)){
			Log.w(TAG, "No password was provided, therefore could not login user.");
		}
		else {

			// Clear the cookie store before logging in
			new MultiProcessAwareCookieStore(context).clear();

			Hashtable<String, String> postValues = new Hashtable<>();
			postValues.put("email", email);
			postValues.put("password", password);

			ServerResponse response = mRequester.postSync(context, ServerConstants.Urls.LOGIN, postValues);
			switch ( response.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:

					//
					// Make sure we have an ID in returned value
					ServerObject createdUser = response.getResponseObject();
					if (createdUser != null && ! TextUtils.isEmpty(createdUser.getId())) {
						Log.i(TAG, "User has logged in succesfully.");

						// Update the user information then make sure we fully sync
						updateLoginState(
								context,
								createdUser.getId(),
								email,
								createdUser.getString("gid"),
								LoginState.NORMAL);
						status = LoginStatus.LOGGED_IN;
					} else {
						//
						// Somehow, even though we checked the response code,
						// there's no user information.
						Log.w(TAG, "No user information returned even though login was successful.");
						status = LoginStatus.GENERAL_ERROR;
					}

					break;

				case HttpURLConnection.HTTP_FORBIDDEN:
					status = LoginStatus.FROZEN_ACCOUNT;
					break;

				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					status = new ServerErrorLoginStatus(response.getErrorMessage());
					break;

				// A 401 on its own cannot tell a wrong password from an unknown email. A second
				// request without the password asks the server which of the two applies.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					//
					// Login has failed.  Remove password parameter and do another request to
					// determine if it is incorrect password, just a new user or an invitee.
					postValues.remove("password");

					ServerResponse loginCheckResponse = mRequester.postSync(context, ServerConstants.Urls.LOGIN_CHECK, postValues);
					switch ( loginCheckResponse.getResponseCode() ){
						case HttpURLConnection.HTTP_OK:

							// Make sure we have result object
							ServerObject checkObject = loginCheckResponse.getResponseObject();
							// A 200 with no body is treated as an unknown email, not as an error.
							if ( checkObject == null ){
								Log.w(TAG, "No login check object returned from user, assuming new user");
								status = LoginStatus.NEW_USER;
							}
							else {
								// If they are a user then it must have incorrect password
								if (checkObject.getBoolean("isUser")) {

									// If user is frozen then let them know their account is frozen
									if ( checkObject.getBoolean("isFrozen")) {
										status = LoginStatus.FROZEN_ACCOUNT;
									} else {
										status = LoginStatus.INCORRECT_PASSWORD;
									}
								}
								else {
									//
									// If not a user then could still be an invitee or brand new user.
									boolean isInvitee = checkObject.getBoolean("isInvitee");
									if (!isInvitee) {
										status = LoginStatus.NEW_USER;
									} else {
										status = new InvitedLoginStatus(
												checkObject.getString("creatorEmail"),
												checkObject.getString("creatorNickname"),
												checkObject.getString("inviteeNickname"));
									}
								}
							}
							break;

						default:
							Log.w(TAG, "Unexpected response code found when performing log in check on user:" + loginCheckResponse.getResponseCode());
							status = LoginStatus.GENERAL_ERROR;
							break;
					}

					break;

				default:
					Log.w(TAG, "Unexpected response code found when logging in user:" + response.getResponseCode());
					status = LoginStatus.GENERAL_ERROR;
					break;
			}
		}

		return (status);
	}

	/**
	 * Stores the logged in user's details and synchronizes users and cards.
	 * @param ctx Context to use
	 * @param requestedId Id of logged in user.  Must be non-null/non-empty
	 * @param email Email address of user
	 * @param groupId Id of user's group so we can synchronize properly.
	 * @param state The latest state for the login. If the user has recently signed up then
	 *              handle and sync carefully.
	 */
	protected void updateLoginState(
			Context ctx,
			String requestedId,
			String email,
			String groupId,
			LoginState state ){

		// An empty id writes nothing and starts no synchronization. Both callers already check the
		// id first, so this only guards other callers.
		if ( ! TextUtils.isEmpty(requestedId) ) {
			//
			// Update logged in email using multi-process aware shared preferences as
			// other processes will need to know it too.
			SharedPreferences.Editor editor = PreferenceUtils.getMultiProcessAwarePreferences(
					ctx, Constants.ID_PREF).edit();
			editor.putString("StateCurrentId", requestedId);
			editor.commit();

			editor = PreferenceUtils.getMultiProcessAwarePreferences(ctx).edit();
			editor.putString("StateCurrentEmail", email);
			editor.putString("StateGroupId",	groupId);
			editor.commit();

			//
			// Synchronize the users in the group
			new UsersSynchronizer(ctx).synchronize(SynchronizeAction.ALL_NEW);

			// If this is coming from sign up admin, then we do not synchronize cards here
			if ( state != LoginState.SIGNUP_ADMIN ) {
				// Fetches the first 10 card entries and records the sync time.
				SynchronizeFetch preFetch = new SynchronizeFetch()
						.entries(10)
						.setUpdateSyncTime(true);
				// Inside this branch the state can only be NORMAL or SIGNUP_INVITEE, so only an
				// invitee sign-up turns off the starter cards. SIGNUP_ADMIN never gets here.
				if ( state == LoginState.SIGNUP_ADMIN || state == LoginState.SIGNUP_INVITEE ){
					preFetch.setAddStarterCardsIfEmptyFetch(false);
				}
				new CardsSynchronizer(ctx).synchronize(preFetch);
			}
		}
	}

	@Override
	public boolean logout(Context context) {
		boolean success = false;

		// Logout is handled by CircusApplication. Under any other application context this only
		// logs and returns false.
		if (context.getApplicationContext() instanceof CircusApplication) {
			CircusApplication app = (CircusApplication)context.getApplicationContext();
			success = app.logout();
		} else {
			Log.w(TAG, "Could not logout as application context was not CircusApplication");
		}

		return (success);
	}

	@Override
	public void removeLocalLoggedInState(Context context, String requestedId) {
		if (context.getApplicationContext() instanceof CircusApplication) {
			CircusApplication app = (CircusApplication)context.getApplicationContext();
			app.removeLocalLoggedInState(requestedId);
		} else {
			Log.w(TAG, "Could not remove logged in state as application context was not CircusApplication");
		}
	}

	@Override
	public boolean isEmailVerified(Context context) {
		boolean verified = false;

		// Any code other than 200 leaves the result false. A 401 is only logged here; this method
		// does not log the user out.
		ServerResponse response = mRequester.getSync(context, ServerConstants.Urls.MY_PROFILE, null);
		switch ( response.getResponseCode() ){
			case HttpURLConnection.HTTP_OK:
				// If we got a good response then update user
				ServerObject myselfUpdated = response.getResponseObject();
				if ( myselfUpdated != null ) {
					verified = myselfUpdated.getBoolean("emailVerified");
				}
				break;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				Log.i(TAG, "Session has expired.  Sending user to login screen.");
				break;
		}

		return (verified);
	}

	@Override
	public synchronized CircusUser getCurrentUser(Context context){
		CircusUser user = null;

		if (context.getApplicationContext() instanceof CircusApplication) {
			CircusApplication app = (CircusApplication)context.getApplicationContext();
			user = app.getCurrentUser();
		} else {
			Log.w(TAG, "Could not get current user as application context was not CircusApplication");
		}

		return (user);
	}


	@Override
	public CircusUser getUserFromId(Context context, String id) {
		CircusUser user = null;

		// A null context or empty id gives null without any lookup.
		if ( context != null && ! TextUtils.isEmpty(id) ){

			// The application's own lookup is preferred. The content provider is queried only when
			// the application context is not CircusApplication.
			if ( context.getApplicationContext() instanceof CircusApplication ){

				CircusApplication app = (CircusApplication) context.getApplicationContext();
				user = app.getUserById(id);
			}
			else{
				Cursor userCursor = null;
				try{
					//Query for requested user
					userCursor = context.getContentResolver().query(
							CircusContentContract.Users.CONTENT_URI,
							null,
							"id = ? ", new String[]{ String.valueOf(id) },
							null);

					// Copy retrieved data to user object
					if ( userCursor != null && userCursor.moveToFirst()){
						CircusUserImpl populatedUser = new CircusUserImpl(id);
						populatedUser.setEmail(CursorUtils.safeGetString(userCursor, "email"));
						populatedUser.setNickname(CursorUtils.safeGetString(userCursor, "nickName"));
						String userPhotoUrl = CursorUtils.safeGetString(userCursor, "profilePhoto");
						// An empty string is treated as no photo, so Uri.parse is never given "".
						if ( userPhotoUrl != null && ! userPhotoUrl.isEmpty() ){
							populatedUser.setProfilePhotoUri(Uri.parse(userPhotoUrl));
						}
						populatedUser.setInvitedState(
								CursorUtils.safeGetIntBackedBoolean(
										userCursor,
										"isInvited",
										false));
						populatedUser.setRemovedState(
								CursorUtils.safeGetIntBackedBoolean(
										userCursor,
										"isRemoved",
										false));
						populatedUser.setFrozenState(
								CursorUtils.safeGetIntBackedBoolean(
										userCursor,
										"isFrozen",
										false));
						// A missing column means sharing, matching the true default set by the
						// CircusUserImpl(String) constructor.
						populatedUser.setSharingData(
								CursorUtils.safeGetIntBackedBoolean(
										userCursor,
										"isSharingData",
										true));
						user = populatedUser;
					}
					else{
						Log.w(TAG, "Could not find user with id: " + id);
					}
				}
				finally{
					if ( userCursor != null ){
						userCursor.close();
					}
				}
			}
		}

		return (user);
	}

	/**
	 * Performs given group action (i.e. freeze member, unlock member etc) on the server, using given
	 * HTTP POST data and returns whether action was successfully performed.
	 *
	 * @param ctx Context to use
	 * @param actionUrl URL of action to perform
	 * @param postData Post data to send with group action.  If null, no data is posted.
	 * @return Whether the action was performed successfully.
	 */
	private boolean performGroupAction(Context ctx, String actionUrl, Hashtable<String, String> postData){
		ServerResponseSummary responseSummary = performGroupActionWithResponseCode(ctx, actionUrl, postData);
		// Compares both the response code and cabinErrorCode against OK, which has cabinErrorCode
		// -1. A 200 built with a different error code does not count as success.
		return ( responseSummary.equals( ServerResponseSummary.OK ) );
	}

	/**
	 * Performs given group action (i.e. invite member, freeze member, unlock member etc) on the server, using given
	 * HTTP POST data and returns a summary of the server response.
	 *
	 * @param ctx Context to use
	 * @param actionUrl URL of action to perform
	 * @param postData Post data to send with group action.  If null, no data is posted.
	 * @return Summary of server response.
	 */
	private ServerResponseSummary performGroupActionWithResponseCode(Context ctx, String actionUrl, Hashtable<String, String> postData){
		ServerResponseSummary responseSummary = null;

		// A missing context gives NO_CONTEXT (response code 0) without making any request.
		if ( ctx == null ){
			responseSummary = ServerResponseSummary.NO_CONTEXT;
		}
		else {
			ServerResponse responseObj = mRequester.executeSync(
					ctx,
					actionUrl,
					postData,
					ServerConstants.Action.POST
			);

			switch (responseObj.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					Log.d(TAG, "Request was successful.");
					// Built with the one-argument constructor so that a plain 200 equals
					// ServerResponseSummary.OK.
					responseSummary = new ServerResponseSummary(responseObj.getResponseCode());
					break;

				// A 401 also ends the local session and opens the login screen as a side effect,
				// before the summary is returned.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// If we are unauthorized then it means our session has expired
					// just remove details on client and send user to login screen
					Log.i(TAG, "Session has expired.  Sending user to login screen.");
					RequestFacade.getInstance().logoutAndLaunchLoginActivity(ctx);
					responseSummary = new ServerResponseSummary(
							responseObj.getResponseCode(),
							responseObj.getErrorCode());
					break;

				case HttpURLConnection.HTTP_BAD_REQUEST:
					Log.w(TAG, "Could not execute request as server said this was a bad request: " + responseObj.getErrorMessage());
					responseSummary = new ServerResponseSummary(
							responseObj.getResponseCode(),
							responseObj.getErrorCode());
					break;

				default:
					Log.w(TAG, "Unexpected response code: " + responseObj.getResponseCode() + " (" + responseObj.getErrorMessage() + ")");
					responseSummary = new ServerResponseSummary(
							responseObj.getResponseCode(),
							responseObj.getErrorCode());
					break;
			}
		}

		return (responseSummary);
	}

	@Override
	public CircusService.InviteeStatus addInvitee(Context ctx, Invitee invitee){
		InviteeStatus status = null;
		if ( invitee == null ){
			status = InviteeStatus.ClientError;
		}
		else{
			Hashtable<String, String> postData = new Hashtable<>();
			// Only the email is required in the post. The nickname is added only when it is not
			// empty.
			postData.put("email", invitee.getEmail());
			if ( ! TextUtils.isEmpty(invitee.getName()) ){
				postData.put("nickname", invitee.getName());
			}

			Log.d(TAG, "Inviting user");
			ServerResponseSummary responseSummary = performGroupActionWithResponseCode(
					ctx,
					ServerConstants.Urls.INVITE_MEMBER,
					postData);

			switch ( responseSummary.responseCode ){
				// 0 is NO_CONTEXT_ERROR_CODE, the value performGroupActionWithResponseCode uses
				// when no context was given.
				case 0:
					status = InviteeStatus.ClientError;
					break;
				case HttpURLConnection.HTTP_OK:
					status = InviteeStatus.Success;
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					status = InviteeStatus.Unauthorized;
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					status = InviteeStatus.NotAllowedToInvite;
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					switch ( responseSummary.cabinErrorCode ){
						// 100 and 101 are server-specific error codes. They are read only when the
						// response is a 400; any other code becomes GenericBadRequest.
						case 100:
							status = InviteeStatus.AlreadyInvitedToAnotherGroup;
							break;

						case 101:
							status = InviteeStatus.OverGroupLimit;
							break;

						default:
							Log.d(TAG, "Bad invite request with Cabin error code: " + responseSummary.cabinErrorCode );
							status = InviteeStatus.GenericBadRequest;
							break;
					}
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
				default:
					status = InviteeStatus.ServerError;
					break;
			}
		}

		return (status);
	}

	@Override
	public InviteeStatus resendInvitation(Context ctx, String name, String email) {
		// A resend is the same server call as a first invite, so it returns the same set of
		// statuses.
		return ( addInvitee(ctx, new InviteeImpl(email, name)));
	}

	@Override
	public boolean cancelInvitation(Context ctx, String email) {
		boolean success = false;
		if ( ! TextUtils.isEmpty(email) ){
			Hashtable<String, String> postData = new Hashtable<>();
			postData.put("email", email);

			Log.d(TAG, "Cancelling invite");
			success = performGroupAction( ctx, ServerConstants.Urls.CANCEL_INVITE, postData );
		}

		return ( success );
	}

	@Override
	public boolean freezeAccount(Context ctx, String userId) {
		boolean success = false;
		// An empty user id returns false without contacting the server. Freeze, unlock and remove
		// post no body.
		if ( ! TextUtils.isEmpty(userId) ){

			Log.d(TAG, "Freezing account");

			success = performGroupAction(
					ctx,
					ServerConstants.Urls.getFreezeAccountUrl(userId),
					null );
		}

		return ( success );
	}

	@Override
	public boolean unlockAccount(Context ctx, String userId) {
		boolean success = false;
		if ( ! TextUtils.isEmpty(userId) ){

			Log.d(TAG, "Unlocking account");

			success = performGroupAction(
					ctx,
					ServerConstants.Urls.getUnlockAccountUrl(userId),
					null );
		}

		return ( success );
	}

	@Override
	public boolean removeAccount(Context ctx, String userId) {
		boolean success = false;
		if ( ! TextUtils.isEmpty(userId) ){

			Log.d(TAG, "Removing account");

			success = performGroupAction(
					ctx,
					ServerConstants.Urls.getRemoveAccountUrl(userId),
					null );
		}

		return ( success );
	}

	@Override
	public boolean changePassword(Context ctx, String oldPassword, String newPassword) {
		boolean success = false;
		// Both the old and the new password must be non-empty before any request is sent.
		if ( ! TextUtils.isEmpty(oldPassword) && ! TextUtils.isEmpty(newPassword) ) {
			Log.d(TAG, "Changing password");

			Hashtable<String, String> postData = new Hashtable<>();
			postData.put("oldPassword", oldPassword);
			postData.put("password", newPassword);

			success = performGroupAction(
					ctx,
					ServerConstants.Urls.CHANGE_PASSWORD,
					postData);
		}

		return ( success );
	}


	//endregion

	//region - Nested Classes

	/**
	 * Tracks low-level details about a Cabin request.
	 */
	public static class ServerResponseSummary{
		/** Just returns a hard code http OK */
		public static final ServerResponseSummary OK;

		/** Denotes no context was available */
		public static final ServerResponseSummary NO_CONTEXT;

		static{
			NO_CONTEXT = new ServerResponseSummary(NO_CONTEXT_ERROR_CODE);
			OK = new ServerResponseSummary(HttpURLConnection.HTTP_OK);
		}

		/** The response code from the server */
		public int responseCode;

		/** The cabin error code, if a CABIN error was returned */
		public int cabinErrorCode;

		/**
		 * Constructor that sets response and cabin error codes.
		 *
		 * @param statusCode Response code from server
		 * @param cabinErrorCode Cabin specific error code.
		 */
		public ServerResponseSummary(int statusCode, int cabinErrorCode){
			this.responseCode = statusCode;
			this.cabinErrorCode = cabinErrorCode;
		}

		/**
		 * Constructor that sets the response code, but ignores any cabin error code.
		 *
		 * @param statusCode Response code from server
		 */
		public ServerResponseSummary(int statusCode){
			// -1 marks that no server error code is present, and equals compares this value too.
			this(statusCode, -1);
		}

		/**
		 * equals is overridden without hashCode, so instances should not be used as hash keys.
		 */
		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			if ( o instanceof ServerResponseSummary ){
				ServerResponseSummary compareObject = (ServerResponseSummary)o;
				isEqual = compareObject.responseCode == responseCode && compareObject.cabinErrorCode == cabinErrorCode;
			}

			return (isEqual);
		}
	}

	/**
	 * Controls how much is synchronized after authentication: SIGNUP_ADMIN skips cards,
	 * SIGNUP_INVITEE skips starter cards.
	 */
	enum LoginState{
		NORMAL,
		SIGNUP_INVITEE,
		SIGNUP_ADMIN
	}

	//endregion
}
