/*
 * Turns account and group operations into blocking requests through the shared CircusRequestFacade
 * and maps each HTTP status onto a status value for the caller. Sign-up and login check their
 * inputs locally first, post form values, and on success pass the user id, email and "gid" to the
 * application context if it implements CircusServiceListener. Logout and user lookups delegate
 * entirely to that listener. Group-administration calls go through
 * performGroupActionWithResponseCode, which reduces a response to a ServerResponseSummary, and
 * then through performGroupAction, which turns that summary into a boolean by comparing it with
 * ServerResponseSummary.OK.
 */
package com.brarano.api.v1.model.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.model.Invitee;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.CircusServiceListener;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.utils.DeviceUtils;

import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * Implementation of Cabin's CircusService API.
 */
public class CircusServiceImpl implements CircusService {
	private static final String TAG = CircusServiceImpl.class.getSimpleName();
	
	/**
	 * Used as a response code for "no Context given". No HTTP status is 0, so addInvitee can
	 * switch on it alongside real status codes.
	 */
	protected final static int NO_CONTEXT_ERROR_CODE = 0;
	
	/**
	 * Shared requester instance used by every network call here; it is protected and not final, so
	 * a subclass can assign a different requester.
	 */
	protected CircusRequestFacade mRequester = CircusRequestFacade.getInstance();

	@Override
	public BaseRoutes.LoginStatus signUp(Context callerContext, String nickname, String email, String password, boolean isAdmin) {
		// The checks run in order (empty email, empty password, email format, empty nickname), and
		// the first failure decides the status without any request being sent; an empty email with
		// an empty password therefore yields ERROR_NO_EMAIL.
		BaseRoutes.LoginStatus returnStatus = null;
		
		// Basic checking
		if(TextUtils.isEmpty(email)) {
			returnStatus = BaseRoutes.LoginStatus.ERROR_NO_EMAIL;
			Log.w(TAG, "No email was provided, therefore could not sign up user.");
		} else if(TextUtils.isEmpty(password)) {
			returnStatus = BaseRoutes.LoginStatus.ERROR_NO_PASSWORD;
			Log.w(TAG, "No password was provided, therefore could not sign up user.");
		} else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			returnStatus = BaseRoutes.LoginStatus.ERROR_INVALID_EMAIL;
			Log.w(TAG, "Email format was not correct");
		} else if(TextUtils.isEmpty(nickname)) {
			returnStatus = BaseRoutes.LoginStatus.ERROR_NO_NICKNAME;
			Log.w(TAG, "No nickname was provided");
		} else {
			// All provided is valid, so proceed
			Hashtable<String, String> postValues = new Hashtable<String, String>();
			postValues.put("email", email);
			postValues.put("password", password);
			postValues.put("nickname", nickname);
			postValues.put("clientType", "android");
			// The app version code from DeviceUtils is sent as its decimal string form.
			postValues.put("clientVersion", String.valueOf(DeviceUtils.getVersionCode(callerContext)));
			
			ServerResponse response = mRequester.postSync(callerContext, CircusRoutes.Urls.SIGNUP, postValues);
			
			// Only 201 Created counts as success; 500 wraps the server's error message in a
			// ServerErrorLoginStatus, and any other code becomes GENERAL_ERROR.
			switch(response.getResponseCode()) {
				case HttpURLConnection.HTTP_CREATED:
					ServerObject createdUser = response.getResponseObject();
					
					// A 201 still needs a returned object with a non-empty id; otherwise only a
					// warning is logged and returnStatus stays null for the caller.
					if(createdUser != null && !TextUtils.isEmpty(createdUser.getId())) {
						Log.i(TAG, "User has been signed up succesfully.");
						// Login state is stored only when the application context implements
						// CircusServiceListener; otherwise the result is still SIGNED_UP, but only
						// an error is logged.
						returnStatus = BaseRoutes.LoginStatus.SIGNED_UP;

						// Update login state
						if(callerContext.getApplicationContext() instanceof CircusServiceListener) {
							((CircusServiceListener)callerContext.getApplicationContext()).updateLoginState(createdUser.getId(), email, createdUser.getString("gid"));
						} else {
							Log.e(TAG, "Could not update login state after login completed!");
						}
					} else {
						Log.w(TAG, "No user information returned even though sign up was successful.");
					}
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					returnStatus = new BaseRoutes.ServerErrorLoginStatus(response.getErrorMessage());
					break;
				default:
					Log.w(TAG, "Unexpected response code found when signing up user:" + response.getResponseCode());
					returnStatus = BaseRoutes.LoginStatus.GENERAL_ERROR;
			}
		}
		
		return returnStatus;
	}

	@Override
	public BaseRoutes.LoginStatus login(Context callerContext, String email, String password) {
		// An empty email or password returns null and sends no request.
		BaseRoutes.LoginStatus returnStatus = null;

		if(TextUtils.isEmpty(email)) {
			Log.w(TAG, "No email was provided, therefore could not login user.");
		} else if(TextUtils.isEmpty(password)) {
			Log.w(TAG, "No password was provided, therefore could not login user.");
		} else {
			// Clears this context's MultiProcessAwareCookieStore before posting, so cookies from
			// an earlier session are removed before the new login.
			new MultiProcessAwareCookieStore(callerContext).clear();
			
			Hashtable<String, String> postValues = new Hashtable<String, String>();
			postValues.put("email", email);
			postValues.put("password", password);
			postValues.put("clientType", "android");
			postValues.put("clientVersion", String.valueOf(DeviceUtils.getVersionCode(callerContext)));
			
			Log.v(TAG, "Timing: Login started");
			// One start time feeds two logs: the server round trip, and the total time up to the
			// state update.
			long timeStarted = System.currentTimeMillis();
			ServerResponse response = mRequester.postSync(callerContext, CircusRoutes.Urls.LOGIN, postValues);
			Log.v(TAG, "Timing: Login server request took " + (System.currentTimeMillis() - timeStarted) + "ms");
			
			// 200 with an id gives LOGGED_IN and 200 without one gives GENERAL_ERROR; 412 wraps
			// the server message; 403 gives FROZEN_ACCOUNT; 401 triggers a login check; 500 is
			// split by error code; any other code gives GENERAL_ERROR.
			switch(response.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					ServerObject createdUser = response.getResponseObject();
					
					if(createdUser != null && !TextUtils.isEmpty(createdUser.getId())) {
						Log.i(TAG, "User has logged in succesfully.");
						returnStatus = BaseRoutes.LoginStatus.LOGGED_IN;
						
						// Update login state
						if(callerContext.getApplicationContext() instanceof CircusServiceListener) {
							((CircusServiceListener)callerContext.getApplicationContext()).updateLoginState(createdUser.getId(), email, createdUser.getString("gid"));
						} else {
							Log.e(TAG, "Could not update login state after login completed!");
						}
						
						Log.v(TAG, "Timing: Login completed.  Took: " + (System.currentTimeMillis() - timeStarted) + "ms.");
					} else {
						Log.w(TAG, "No user information returned even though login was successful.");
						returnStatus = BaseRoutes.LoginStatus.GENERAL_ERROR;
					}
					
					break;
				case HttpURLConnection.HTTP_PRECON_FAILED:
					returnStatus = new BaseRoutes.ServerErrorLoginStatus(response.getErrorMessage());
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					returnStatus = BaseRoutes.LoginStatus.FROZEN_ACCOUNT;
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// Need to check login to determine what the reason for failure was
					postValues.remove("password");
					
					// The password is removed first, so the check posts only email, clientType and
					// clientVersion.
					ServerResponse loginCheckResponse = mRequester.postSync(callerContext, CircusRoutes.Urls.LOGIN_CHECK, postValues);
					// Decision tree: a 200 without an object gives NEW_USER. With isUser true, the
					// result is FROZEN_ACCOUNT if isFrozen is set, else INCORRECT_PASSWORD; for
					// example, isUser true and isFrozen false give INCORRECT_PASSWORD. With isUser
					// false, isInvitee picks an InvitedLoginStatus carrying the creator's email
					// and nickname and the invitee nickname, or otherwise NEW_USER. A non-200
					// check gives GENERAL_ERROR.
					switch(loginCheckResponse.getResponseCode()) {
						case HttpURLConnection.HTTP_OK:
							ServerObject checkObject = loginCheckResponse.getResponseObject();
							if(checkObject == null) {
								Log.w(TAG, "No login check object returned from user, assuming new user");
								returnStatus = BaseRoutes.LoginStatus.NEW_USER;
							} else {
								String isUserKey = "isUser";
								if(checkObject.getBoolean(isUserKey)) {
									String isFrozenKey = "isFrozen";
									returnStatus = checkObject.getBoolean(isFrozenKey) ? BaseRoutes.LoginStatus.FROZEN_ACCOUNT : BaseRoutes.LoginStatus.INCORRECT_PASSWORD;
								} else {
									// Check whether the user has been invited
									String isInviteeKey = "isInvitee";
									boolean isInvitee = checkObject.getBoolean(isInviteeKey);
									
									returnStatus = !isInvitee 
											? BaseRoutes.LoginStatus.NEW_USER
											: new InvitedLoginStatus(checkObject.getString("creatorEmail")
																	, checkObject.getString("creatorNickname")
																	, checkObject.getString("inviteeNickname")
											);
								}
							}
							break;
						default:
							Log.w(TAG, "Unexpected response code found when performing log in check on user:" + loginCheckResponse.getResponseCode());
							returnStatus = BaseRoutes.LoginStatus.GENERAL_ERROR;
							break;
					}
										
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					// A 500 carrying the UPGRADE_REQUIRED error code becomes REQUIRE_UPGRADE; any
					// other 500 wraps the server's error message.
					if(response.getErrorCode() == CircusRoutes.ErrorCodes.UPGRADE_REQUIRED) {
						returnStatus = BaseRoutes.LoginStatus.REQUIRE_UPGRADE;
					} else {
						returnStatus = new BaseRoutes.ServerErrorLoginStatus(response.getErrorMessage()); 
					}
					break;
				default:
					Log.w(TAG, "Unexpected response code found when logging in user:" + response.getResponseCode());
					returnStatus = BaseRoutes.LoginStatus.GENERAL_ERROR;
			}
		}
		
		return returnStatus;
	}
	
	@Override
	public UserStatus checkUser(Context callerContext, String email) {
		// An empty email returns null with no request; otherwise only the email is posted to the
		// login-check route.
		UserStatus returnStatus = null;

		if(TextUtils.isEmpty(email)) {
			Log.w(TAG, "No email was provided, therefore could not login user.");
		} else {
			Hashtable<String, String> postValues = new Hashtable<String, String>();
			postValues.put("email", email);
			
			ServerResponse loginCheckResponse = mRequester.postSync(callerContext, CircusRoutes.Urls.LOGIN_CHECK, postValues);
			// Same tree as the login check but mapped to UserStatus: no object or not invited
			// gives NOT_A_USER; a user gives FROZEN or OK depending on isFrozen; an invitee gives
			// InvitedUserStatus; any non-200 code gives UNKNOWN.
			switch(loginCheckResponse.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					ServerObject checkObject = loginCheckResponse.getResponseObject();
					if(checkObject == null) {
						Log.w(TAG, "No login check object returned from user, assuming new user");
						returnStatus = UserStatus.NOT_A_USER;
					} else {
						String isUserKey = "isUser";
						if(checkObject.getBoolean(isUserKey)) {
							String isFrozenKey = "isFrozen";
							returnStatus = checkObject.getBoolean(isFrozenKey) ? UserStatus.FROZEN : UserStatus.OK;
						} else {
							// Check whether the user has been invited
							String isInviteeKey = "isInvitee";
							boolean isInvitee = checkObject.getBoolean(isInviteeKey);
							
							returnStatus = !isInvitee 
									? UserStatus.NOT_A_USER
									: new InvitedUserStatus(checkObject.getString("creatorEmail")
															, checkObject.getString("creatorNickname")
															, checkObject.getString("inviteeNickname")
							);
						}
					}
					break;
				default:
					Log.w(TAG, "Unexpected response code found when performing log in check on user:" + loginCheckResponse.getResponseCode());
					returnStatus = UserStatus.UNKNOWN;
					break;
			}
		}
		
		return returnStatus;
	}

	@Override
	public boolean logout(Context callerContext) {
		boolean performed = false;
		
		// Logout is entirely the listener's job; this returns false when the application context
		// is not a CircusServiceListener.
		if (callerContext.getApplicationContext() instanceof CircusServiceListener) {
			performed = ((CircusServiceListener)callerContext.getApplicationContext()).performLogout();
		} else {
			Log.w(TAG, "Could not logout as application context was not instanceof ApplicationServiceListener");
		}
		
		return performed;
	}

	@Override
	public boolean isEmailVerified(Context callerContext) {
		boolean emailVerified = false;
		
		// Fetches the profile with no parameters. The result is true only on a 200 whose object
		// has emailVerified true; 401, any other code, or a missing object leave false, and 401 is
		// only logged.
		ServerResponse response = mRequester.getSync(callerContext, CircusRoutes.Urls.MY_PROFILE, null);

		switch(response.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				ServerObject myselfUpdated = response.getResponseObject();
				if (myselfUpdated != null) {
					emailVerified = myselfUpdated.getBoolean("emailVerified");
				} 
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				Log.i(TAG, "Session has expired.  Sending user to login screen.");
				break;
		}
		
		return emailVerified;		
	}

	@Override
	public synchronized CircusUser getCurrentUser(Context callerContext) {
		// The method is synchronized on this service instance, so concurrent calls through the
		// same object run one at a time.
		CircusUser myself = null;
		
		if(callerContext.getApplicationContext() instanceof CircusServiceListener) {
			myself = ((CircusServiceListener)callerContext.getApplicationContext()).getCurrentUser();
		} else {
			Log.w(TAG, "Could not get current user as application context was not instanceof ApplicationSerivceListener");
		}

		return myself;
	}

	@Override
	public CircusUser getUserFromId(Context callerContext, String userId) {
		CircusUser returnUser = null;
		
		// A null context or empty id returns null without consulting the listener.
		if(callerContext != null && !TextUtils.isEmpty(userId)) {
			if(callerContext.getApplicationContext() instanceof CircusServiceListener) {
				returnUser = ((CircusServiceListener)callerContext.getApplicationContext()).getUserById(userId);
			} else {
				Log.w(TAG, "Could not get desired user as application context was not instanceof ApplicationSerivceListener");
			}			
		}
		
		return returnUser;
	}
	
	/**
	 * Pairs an HTTP status with the server's own error code, which is -1 when none is given.
	 * equals compares both fields, so a 200 summary whose error code is not -1 does not equal OK.
	 * The class overrides equals only.
	 */
	public static class ServerResponseSummary {
		public int responseCode;
		public int cabinErrorCode;
		
		/**
		 * Uses code 0 with error code -1; addInvitee detects it through its responseCode.
		 */
		public static final ServerResponseSummary NO_CONTEXT = new ServerResponseSummary(NO_CONTEXT_ERROR_CODE);
		public static final ServerResponseSummary OK = new ServerResponseSummary(HttpURLConnection.HTTP_OK);
		
		public ServerResponseSummary(int aResponseCode, int aCabinErrorCode) {
			responseCode = aResponseCode;
			cabinErrorCode = aCabinErrorCode;
		}
		
		public ServerResponseSummary(int aResponseCode) {
			this(aResponseCode, -1);
		}
		
		@Override
		public boolean equals(Object another) {
			boolean isTheSame = false;
			
			if(another instanceof ServerResponseSummary) {
				ServerResponseSummary removed = (ServerResponseSummary)another;
				isTheSame = removed.responseCode == this.responseCode && removed.cabinErrorCode == this.cabinErrorCode;
			}
			
			return isTheSame;
		}
	}

	/**
	 * Returns true only for a summary equal to OK, meaning 200 with error code -1. Every 200 built
	 * below uses the one-argument constructor and so matches; NO_CONTEXT and every other status
	 * give false.
	 */
	private boolean performGroupAction(Context callerContext, String url, Hashtable<String, String> postValues) {
		return performGroupActionWithResponseCode(
				callerContext
				, url
				, postValues
				).equals(ServerResponseSummary.OK);
	}

	private ServerResponseSummary performGroupActionWithResponseCode(Context callerContext, String url, Hashtable<String, String> postValues) {
		ServerResponseSummary returnSummary;
		
		// A null context short-circuits to NO_CONTEXT without any request.
		if(callerContext == null) {
			returnSummary = ServerResponseSummary.NO_CONTEXT;
		} else {
			ServerResponse responseObj = mRequester.executeSync(callerContext
					, url
					, postValues
					, BaseRoutes.Action.POST);
			
			// A 200 drops any error code. For 400, 401 and unexpected codes the server error code
			// is kept for callers such as addInvitee, and the error message is logged for every
			// code except 401.
			switch(responseObj.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					Log.d(TAG, "Request was successful.");
					returnSummary = new ServerResponseSummary(responseObj.getResponseCode());
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					Log.w(TAG, "Could not execute request as server said this was a bad request: " + responseObj.getErrorMessage());
					returnSummary = new ServerResponseSummary(responseObj.getResponseCode(), responseObj.getErrorCode());
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					returnSummary = new ServerResponseSummary(responseObj.getResponseCode(), responseObj.getErrorCode());
					break;
				default:
					Log.w(TAG, "Unexpected response code: " + responseObj.getResponseCode() + " (" + responseObj.getErrorMessage() + ")");
					returnSummary = new ServerResponseSummary(responseObj.getResponseCode(), responseObj.getErrorCode());
					break;
			}
		}
		
		return returnSummary;
	}

	@Override
	public InviteeStatus addInvitee(Context callerContext, Invitee credentials) {
		// Null credentials give ClientError with no request; the nickname is posted only when it
		// is non-empty.
		InviteeStatus result = null;
		
		if(credentials == null) {
			result = InviteeStatus.ClientError;
		} else {
			Hashtable<String, String> postValues = new Hashtable<String, String>();
			postValues.put("email", credentials.getEmail());
			if(!TextUtils.isEmpty(credentials.getName())) {
				postValues.put("nickname", credentials.getName());
			}
			
			Log.d(TAG, "Inviting user");
			ServerResponseSummary response = performGroupActionWithResponseCode(
					callerContext
					, CircusRoutes.Urls.INVITE_MEMBER
					, postValues
					);
			
			// 200 gives Success, 401 Unauthorized, 403 NotAllowedToInvite, and 400 is split by the
			// server error code. NO_CONTEXT_ERROR_CODE gives ClientError (for example, a null
			// context yields summary code 0), and everything else gives ServerError.
			switch(response.responseCode) {
				case HttpURLConnection.HTTP_OK:
					result = InviteeStatus.Success;
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					result = InviteeStatus.Unauthorized;
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					result = InviteeStatus.NotAllowedToInvite;
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					// Error code 100 maps to AlreadyInvitedToAnotherGroup and OVER_GROUP_LIMIT to
					// OverGroupLimit; any other 400 is GenericBadRequest.
					switch(response.cabinErrorCode) {
						case 100:
							result = InviteeStatus.AlreadyInvitedToAnotherGroup;
							break;
						case CircusRoutes.ErrorCodes.OVER_GROUP_LIMIT:
							result = InviteeStatus.OverGroupLimit;
							break;
						default:
							Log.d(TAG, "Bad invite request with Cabin error code: " + response.cabinErrorCode);
							result = InviteeStatus.GenericBadRequest;
							break;
					}
					break;
				case NO_CONTEXT_ERROR_CODE:
					result = InviteeStatus.ClientError;
					break;
				default:
					result = InviteeStatus.ServerError;
					break;
			}
		}
			
		return result;
	}
	
	@Override
	public InviteeStatus resendInvitation(Context callerContext, String name, String email) {
		// Resending repeats the invite request; InviteeImpl takes email first and then name, the
		// reverse of this method's parameters.
		return addInvitee(callerContext, new InviteeImpl(email, name));
	}
	
	@Override
	public boolean cancelInvitation(Context callerContext, String invitedUserEmail) {
		// An empty email returns false with no request; otherwise the result is
		// performGroupAction's 200 check.
		boolean wasRemoved = false;
		
		if(TextUtils.isEmpty(invitedUserEmail)) {
			wasRemoved = false;
		} else {
			Hashtable<String, String> postValues = new Hashtable<String, String>();
			postValues.put("email", invitedUserEmail);

			Log.d(TAG, "Cancelling invite");
			wasRemoved = performGroupAction(
					callerContext
					, CircusRoutes.Urls.CANCEL_INVITE
					, postValues
					);				
		}
		
		return wasRemoved;
	}
	
	@Override
	public boolean freezeAccount(Context callerContext, String userId) {
		// The user id goes into the URL and no body is posted; an empty id returns false without a
		// request. Unlock and remove below follow the same pattern.
		boolean wasRemoved = false;
		
		if (TextUtils.isEmpty(userId)) {
			wasRemoved = false;
		} else {
			Log.d(TAG, "Freezing account");
			wasRemoved = performGroupAction(
					callerContext
					, CircusRoutes.Urls.getFreezeAccountUrl(userId)
					, null
					);
		}
		
		return wasRemoved;
	}

	@Override
	public boolean unlockAccount(Context callerContext, String userId) {
		boolean wasRemoved = false;
		
		if (TextUtils.isEmpty(userId)) {
			wasRemoved = false;
		} else {
			Log.d(TAG, "Unlocking account");
			wasRemoved = performGroupAction(
					callerContext
					, CircusRoutes.Urls.getUnlockAccountUrl(userId)
					, null
					);
		}
		
		return wasRemoved;
	}
	
	@Override
	public boolean removeAccount(Context callerContext, String userId) {
		boolean wasRemoved = false;
		
		if (TextUtils.isEmpty(userId)) {
			wasRemoved = false;
		} else {
			Log.d(TAG, "Removing account");
			wasRemoved = performGroupAction(
					callerContext
					, CircusRoutes.Urls.getRemoveAccountUrl(userId)
					, null
					);
		}
		
		return wasRemoved;
	}

	@Override
	public boolean deleteGroup(Context callerContext) {
		// There is no local check here; a null context still returns false through NO_CONTEXT.
		Log.d(TAG, "Deleting group");
		return performGroupAction(
				callerContext
				, CircusRoutes.Urls.DELETE_GROUP
				, null
		);
	}

	@Override
	public boolean changePassword(Context callerContext, String currentPassword, String newPassword) {
		// Both passwords must be non-empty, or false is returned without a request; they are
		// posted as oldPassword and password.
		boolean wasChanged = false;
		
		if(!TextUtils.isEmpty(currentPassword) && !TextUtils.isEmpty(newPassword)) {
			Log.d(TAG, "Changing password");
			
			Hashtable<String, String> postValues = new Hashtable<String, String>();
			postValues.put("oldPassword", currentPassword);
			postValues.put("password", newPassword);
			
			wasChanged = performGroupAction(
					callerContext
					, CircusRoutes.Urls.CHANGE_PASSWORD
					, postValues
			);
		}
		
		return wasChanged;
	}
	
}
