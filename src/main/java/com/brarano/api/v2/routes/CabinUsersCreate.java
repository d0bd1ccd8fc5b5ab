/*
 * Signs up a new account. It validates the entered name, email and password, clears stored
 * cookies, then sends the sign-up fields plus device details. The server's reply becomes a
 * LoginStatus. A 201 reply carrying a user id is parsed for pending invites and handed to the
 * subclass through onSignupSuccess, whose boolean decides between a signed-up status and
 * GENERAL_ERROR. Location and GCM id are optional and are set through chained setters before the
 * request parameters are built.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.accounts.PasswordHelper;
import com.brarano.accounts.PasswordHelper.PasswordValidationResult;
import com.brarano.api.BaseRoutes.Action;
import com.brarano.api.BaseRoutes.LoginStatus;
import com.brarano.api.BaseRoutes.ServerErrorLoginStatus;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.BasicApiResponse.ErrorResponse;
import com.brarano.api.v2.BasicApiResponse.NoNetworkResponse;
import com.brarano.api.v2.BasicApiResponse.ValidationFailedResponse;
import com.brarano.api.v2.CabinRoutes.UserCreate;
import com.brarano.api.v2.model.DeviceInfo;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.model.impl.PendingInviteDetails;
import com.brarano.api.v2.model.impl.SignedUpLoginStatus;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;

public abstract class CabinUsersCreate extends BaseCabinApiAction<LoginStatus> implements UserCreate {	
	private static final String TAG = CabinUsersCreate.class.getSimpleName();	
	
	protected String mNickname;
	protected String mLastName;
	protected String mEmail;
	/**
	 * Kept private, unlike the other fields; in this class it is read only by validation and
	 * parameter building.
	 */
	private String mPassword;
	protected String mProfilePhotoUri;
	/**
	 * Optional; passed as is to DeviceInfo.setLocation when the device fields are built.
	 */
	protected SimpleCabinLocation mInitialLocation;
	protected String mGcmId;	
	
	public CabinUsersCreate(Context context, String nickname, String lastname, String email, String password, String profilePhotoUri) {
		super(context);
		mNickname = nickname;
		mLastName = lastname;
		mEmail = email;
		mPassword = password;
		mProfilePhotoUri = profilePhotoUri;
	}
	
	/**
	 * Returns this so it can be chained after the constructor. The value only reaches the server
	 * if it is set before populateRequestParameters runs, since that is where it is read.
	 */
	public CabinUsersCreate setInitialLocation(SimpleCabinLocation location) {
		mInitialLocation = location;
		return this;
	}
	
	public CabinUsersCreate setGcmId(String gcmId) {
		mGcmId = gcmId;
		return this;
	}
	
	@Override
	protected String getUri() {
		return URI;
	}

	@Override
	protected Action getAction() {
		return ACTION;
	}

	@Override
	protected ValidationFailedResponse<LoginStatus> performValidation() {
		// Checks run in a fixed order and only the first failure is reported; null means every
		// check passed. For example, an empty nickname and an empty email yield ERROR_NO_NICKNAME
		// only. The complexity check runs only once the password is non-empty.
		ValidationFailedResponse<LoginStatus> validationResponse = null;
		if (TextUtils.isEmpty(mNickname)) {
			Log.w(TAG, "No nickname was provided, therefore could not signup user.");
			validationResponse = new ValidationFailedResponse<LoginStatus>(LoginStatus.ERROR_NO_NICKNAME);
		} else if (TextUtils.isEmpty(mEmail)) {
			Log.w(TAG, "No email was provided, therefore could not signup user.");
			validationResponse = new ValidationFailedResponse<LoginStatus>(LoginStatus.ERROR_NO_EMAIL);
		} else if (TextUtils.isEmpty(mPassword)) {
			Log.w(TAG, "No password was provided, therefore could not signup user.");
			validationResponse = new ValidationFailedResponse<LoginStatus>(LoginStatus.ERROR_NO_PASSWORD);
		} else {
			PasswordValidationResult validationResult = PasswordHelper.validatePassword(mPassword);
			if (validationResult != PasswordValidationResult.Valid) {
				Log.w(TAG, "Password does not meet complexity criteria, therefore could not signup user: " + validationResult);
				validationResponse = new ValidationFailedResponse<LoginStatus>(LoginStatus.ERROR_INVALID_PASSWORD_FORMAT);
			}
		}
		
		return validationResponse;
	}
	
	@Override
	protected void performSetup() {
		Context context = mContextReference.get();
		// If the context has been released, setup is skipped with only a warning and the cookies
		// stay in place.
		if (context == null) {
			Log.w(TAG, "Context no longer exists, could not perform setup.");
		} else {
			//Clean any cookies before signing up
			MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore(context);
			cookieStore.clear();
		}
	}
	
	@Override
	protected void populateRequestParameters() {
		// The nickname is sent under the firstName key. lastName and profilePhotoUri are left out
		// entirely when empty rather than sent blank.
		mRequestParameters.put("firstName", mNickname);
		if (!TextUtils.isEmpty(mLastName)) 
			mRequestParameters.put("lastName", mLastName);
		mRequestParameters.put("email", mEmail);
		mRequestParameters.put("password", mPassword);
		if (!TextUtils.isEmpty(mProfilePhotoUri))
			mRequestParameters.put("profilePhotoUri", mProfilePhotoUri);
		// Without a live context the request still goes out, but with no device fields, so the
		// initial location and GCM id are dropped too.
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG, "Context no longer exists, could not add device info");
		} else {
			DeviceInfo deviceInfo = new DeviceInfo(context)
					.setLocation(mInitialLocation)
					.setGcmId(mGcmId);
			// putAll overwrites any key set above if the device values use the same name.
			mRequestParameters.putAll(deviceInfo.getServerValues());
		}
	}
	
	@Override
	protected BasicApiResponse<LoginStatus> handleOkResponse(Context context, ServerResponse response) {
		//we should never expect 200 OK
		return handleAllOtherResponses(context, response);
	}
	
	@Override
	protected BasicApiResponse<LoginStatus> handleErrorResponse(Context context, ServerResponse response) {
		// The server's own error message text is wrapped as the status, rather than a fixed
		// LoginStatus constant.
		ServerErrorLoginStatus errorMessage = new ServerErrorLoginStatus(response.getErrorMessage());
		return new ErrorResponse<LoginStatus>(errorMessage, response);
	}
	
	@Override
	protected BasicApiResponse<LoginStatus> handleAllOtherResponses(Context context, ServerResponse response) {
		BasicApiResponse<LoginStatus> loginResponse;
		switch (response.getResponseCode()) {
			// A 409 conflict is reported as USER_EXISTS.
			case HttpStatus.SC_CONFLICT : {
				Log.w(TAG, "User already exists");
				loginResponse = new ErrorResponse<LoginStatus>(LoginStatus.USER_EXISTS, response);
				break;
			}
			case HttpStatus.SC_CREATED : {
				ServerObject user = response.getResponseObject();
				// Success needs both a response object and a non-empty id; a 201 without them is
				// reported as GENERAL_ERROR.
				if (user != null && !TextUtils.isEmpty(user.getId())) {
					Log.i(TAG, "User has signed up succesfully.");

					ArrayList<PendingInviteDetails> pendingInvites = new ArrayList<PendingInviteDetails>();
					
					// A missing or empty invites array leaves the list empty. Otherwise each
					// element becomes one PendingInviteDetails in order; for example, a
					// two-element array gives a list of two and logs "Parsed 2".
					JSONArray invites = user.getJSONArray("invites");
					if (invites != null && invites.length() > 0) {
						for (int i=0;i<invites.length();i++) {
							PendingInviteDetails invite  = new PendingInviteDetails(JSONUtils.safeGetObjectFromArray(invites, i));
							pendingInvites.add(invite);
						}
						Log.d(TAG, "Parsed " + pendingInvites.size() + " pending invites for new user.");
					}
					
					// Even though the server has created the account, a false return from the
					// subclass turns the result into GENERAL_ERROR.
					if (onSignupSuccess(user.getId())) {
						loginResponse = new BasicApiResponse<LoginStatus>(new SignedUpLoginStatus(pendingInvites), response.getGMTServerTime());
					} else {
						loginResponse = new ErrorResponse<LoginStatus>(LoginStatus.GENERAL_ERROR, response);
					}
				} else {
					Log.w(TAG, "No user information returned even though signup was successful.");
					loginResponse = new ErrorResponse<LoginStatus>(LoginStatus.GENERAL_ERROR, response);
				} 		
				break;
			}	
			default : {
				// The base class still handles the response, but its return value is not used and
				// the result is always GENERAL_ERROR.
				super.handleAllOtherResponses(context, response);
				loginResponse = new ErrorResponse<LoginStatus>(LoginStatus.GENERAL_ERROR, response);
			}
		}
		return loginResponse;
	}
	
	@Override
	protected NoNetworkResponse<LoginStatus> onNetworkUnavailable(Context context) {
		super.onNetworkUnavailable(context);
		return new NoNetworkResponse<LoginStatus>(LoginStatus.ERROR_NO_NETWORK);
	}

	/**
	 * Called with the non-empty id from a 201 reply; returning true yields a SignedUpLoginStatus
	 * holding the parsed invites.
	 */
	protected abstract boolean onSignupSuccess(String userId);
}
