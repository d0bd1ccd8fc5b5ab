/*
 * Freezes one user within a group by calling a path built from both ids, and reports true only on
 * a 204 No Content reply. Validation requires both ids and checks the group first. Every other
 * status code goes through the base handling and is then returned as an unexpected false result.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes.Action;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.BasicApiResponse.UnexpectedResponse;
import com.brarano.api.v2.BasicApiResponse.ValidationFailedResponse;
import com.brarano.api.v2.CabinRoutes.UserFreeze;

import org.apache.http.HttpStatus;

public class CabinUsersFreeze extends BaseCabinApiAction<Boolean> implements UserFreeze {
	private static final String TAG = CabinUsersFreeze.class.getSimpleName();
	
	protected String mGroupId;
	protected String mUserId;
	
	public CabinUsersFreeze(Context context, String groupId, String userId) {
		super(context);
		mGroupId = groupId;
		mUserId = userId;
	}
	
	@Override
	protected String getUri() {
		// For group g1 and user u2 the path is GROUP_URI_PREFIX followed by g1/users/u2/freeze.
		return GROUP_URI_PREFIX + mGroupId + "/users/" + mUserId + "/freeze";
	}

	@Override
	protected Action getAction() {
		return ACTION;
	}
	
	@Override
	protected ValidationFailedResponse<Boolean> performValidation() {
		ValidationFailedResponse<Boolean> validationResponse = null;
		// Only the first missing id is reported, so with both empty the message is "No group
		// provided".
		if (TextUtils.isEmpty(mGroupId)) {
			Log.w(TAG, "No group id was provided, therefore could not freeze user.");
			validationResponse = new ValidationFailedResponse<Boolean>("No group provided");
		} else if (TextUtils.isEmpty(mUserId)) {
			Log.w(TAG, "No user id was provided, therefore could not freeze user.");
			validationResponse = new ValidationFailedResponse<Boolean>("No user provided");
		}
		return validationResponse;
	}
	
	@Override
	protected BasicApiResponse<Boolean> handleOkResponse(Context context, ServerResponse response) {
		//We should never expect 200 OK
		return handleAllOtherResponses(context, response);
	}
	
	@Override
	protected BasicApiResponse<Boolean> handleAllOtherResponses(Context context, ServerResponse response) {
		BasicApiResponse<Boolean> userResponse;
		switch (response.getResponseCode()) {
			// A 204 is the only status treated as success, including when it is routed here from
			// handleOkResponse.
			case HttpStatus.SC_NO_CONTENT : {
				Log.d(TAG, "User has been frozen");
				userResponse = new BasicApiResponse<Boolean>(true, response.getGMTServerTime());
				break;
			}
			default : {
				// The base class still sees the response, but its result is replaced by an
				// UnexpectedResponse carrying false.
				super.handleAllOtherResponses(context, response);
				userResponse = new UnexpectedResponse<Boolean>(false, response);
			}
		}
		return userResponse;
	}

}
