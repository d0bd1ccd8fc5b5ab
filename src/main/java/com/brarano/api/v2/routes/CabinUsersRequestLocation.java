/*
 * Requests one target user's location on behalf of a group and maps the reply to a
 * RequestLocationResponse. The target user id goes in the path and the group id in the parameters,
 * and both must be non-empty. Refusals that the server explains with a known error code come back
 * as ordinary responses carrying a status, not as error responses.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes.Action;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusRoutes.ErrorCodes;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.BasicApiResponse.UnexpectedResponse;
import com.brarano.api.v2.BasicApiResponse.ValidationFailedResponse;
import com.brarano.api.v2.CabinRoutes.UserRequestLocation;
import com.brarano.api.v2.CabinRoutes.UserRequestLocation.RequestLocationResponse;

import org.apache.http.HttpStatus;

public class CabinUsersRequestLocation extends BaseCabinApiAction<RequestLocationResponse> implements UserRequestLocation {
	private static final String TAG = CabinUsersRequestLocation.class.getSimpleName();
	
	protected String mGroupId;
	protected String mTargetUserId;
	
	public CabinUsersRequestLocation(Context context, String groupId, String targetUserId) {
		super (context);
		mGroupId = groupId;
		mTargetUserId = targetUserId;
	}
	
	@Override
	protected String getUri() {
		// Only the target user id is in the path; the group travels as the groupId parameter.
		return URI_PREFIX + mTargetUserId + "/location/request";
	}

	@Override
	protected Action getAction() {
		return ACTION;
	}
	
	@Override
	protected ValidationFailedResponse<RequestLocationResponse> performValidation() {
		ValidationFailedResponse<RequestLocationResponse> validationResponse = null;
		// The group is checked first, so with both ids empty only "No group provided" is returned.
		if (TextUtils.isEmpty(mGroupId)) {
			Log.w(TAG, "No group id was provided, therefore could not freeze user.");
			validationResponse = new ValidationFailedResponse<RequestLocationResponse>("No group provided");
		} else if (TextUtils.isEmpty(mTargetUserId)) {
			Log.w(TAG, "No user id was provided, therefore could not request location.");
			validationResponse = new ValidationFailedResponse<RequestLocationResponse>("No user provided");
		}
		return validationResponse;
	}
	
	@Override
	protected void populateRequestParameters() {
		mRequestParameters.put("groupId", mGroupId);
	}
	
	@Override
	protected BasicApiResponse<RequestLocationResponse> handleOkResponse(Context context, ServerResponse response) {
		// OK responses are routed into the same switch, so every status code is decided in one
		// place.
		return handleAllOtherResponses(context, response);
	}
	
	@Override
	protected BasicApiResponse<RequestLocationResponse> handleAllOtherResponses(Context context, ServerResponse response) {
		BasicApiResponse<RequestLocationResponse> userResponse;
		switch (response.getResponseCode()) {
			// A response code of 0 is treated exactly like 201 Created.
			case 0 : 
			case HttpStatus.SC_CREATED : {
				userResponse = new BasicApiResponse<RequestLocationResponse>(RequestLocationResponse.Ok, response.getGMTServerTime());
				break;
			}
			case HttpStatus.SC_BAD_REQUEST : {
				int errorCode = response.getErrorCode();
				// A 400 counts as a result only for USER_LOGGED_OUT; any other error code becomes
				// an UnexpectedResponse.
				switch (errorCode) {
					case ErrorCodes.USER_LOGGED_OUT : {
						userResponse = new BasicApiResponse<RequestLocationResponse>(RequestLocationResponse.TargetUserLoggedOut, response.getGMTServerTime());
						break;
					}
					default : {
						userResponse = new UnexpectedResponse<RequestLocationResponse>(response);
					}
				}
				break;
			}
			case HttpStatus.SC_FORBIDDEN : {
				int errorCode = response.getErrorCode();
				// Likewise, a 403 counts as a result only with LOCATION_SHARING_DISABLED.
				switch (errorCode) {
					case ErrorCodes.LOCATION_SHARING_DISABLED : {
						userResponse = new BasicApiResponse<RequestLocationResponse>(RequestLocationResponse.LocationSharingDisabled, response.getGMTServerTime());
						break;
					}
					default : {
						userResponse = new UnexpectedResponse<RequestLocationResponse>(response);
					}
				}
				break;
			}
			default : {
				// Unlike the freeze and unlock routes, the base class result is returned as is.
				userResponse = super.handleAllOtherResponses(context, response);
			}
		}
		return userResponse;
	}
	
}
