/*
 * Sends profile edits for the user held in a CabinUser and returns true once the server's reply is
 * handled as OK. Validation rejects a null user, the request parameters come from that user's
 * getters, and a missing network gives false.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes.Action;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.BasicApiResponse.NoNetworkResponse;
import com.brarano.api.v2.BasicApiResponse.ValidationFailedResponse;
import com.brarano.api.v2.CabinRoutes.UserEdit;
import com.brarano.api.v2.model.CabinUser;

public class CabinUsersEdit extends BaseCabinApiAction<Boolean> implements UserEdit {
	private static final String TAG = CabinUsersEdit.class.getSimpleName();

	protected CabinUser mCurrentUser;

	public CabinUsersEdit(Context context, CabinUser currentUser) {
		super(context);
		mCurrentUser = currentUser;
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
	protected ValidationFailedResponse<Boolean> performValidation() {
		ValidationFailedResponse<Boolean> validationResponse = null;
		if (mCurrentUser == null) {
			Log.w(TAG, "No user was provided, therefore could not edit.");
			validationResponse = new ValidationFailedResponse<Boolean>(false);
		}
		return validationResponse;
	}

	@Override
	protected void populateRequestParameters() {
		// mCurrentUser is dereferenced here without a null check, because performValidation is
		// what rejects a null user. An empty nickname leaves firstName out of the request.
		if (! TextUtils.isEmpty(mCurrentUser.getNickname())) {
			mRequestParameters.put("firstName", mCurrentUser.getNickname());
		}
		// Unlike firstName, these three fields are always sent, and an empty or null value goes
		// out as an empty string. For example, a user with no avatars sends avatars as "".
		mRequestParameters.put("lastName", TextUtils.isEmpty(mCurrentUser.getLastname()) ? "" : mCurrentUser.getLastname());

		mRequestParameters.put("profilePhotoUri", mCurrentUser.getProfilePhotoUri() != null ? 
													mCurrentUser.getProfilePhotoUri().toString() : "");
		mRequestParameters.put("avatars", 
				mCurrentUser.getAvatars() != null ? 
						mCurrentUser.getAvatars().asJsonString() : "");
	}

	@Override
	protected BasicApiResponse<Boolean> handleOkResponse(Context context, ServerResponse response) {
		// Any response routed here counts as success, and the boolean carries no other detail.
		return new BasicApiResponse<Boolean>(true, response.getGMTServerTime());
	}
	
	@Override
	protected NoNetworkResponse<Boolean> onNetworkUnavailable(Context context) {
		super.onNetworkUnavailable(context);
		return new NoNetworkResponse<Boolean>(false);
	}
}
