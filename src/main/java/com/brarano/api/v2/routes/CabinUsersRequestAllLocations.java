/*
 * Asks the server for the locations of all users, with no parameters or validation, and reports
 * true for any response handled as OK.
 */
package com.brarano.api.v2.routes;

import android.content.Context;

import com.brarano.api.BaseRoutes.Action;
import com.brarano.api.communication.BaseCabinApiAction;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.CabinRoutes.UserRequestAllLocations;

public class CabinUsersRequestAllLocations extends BaseCabinApiAction<Boolean> implements UserRequestAllLocations {
	@SuppressWarnings("unused")
	private static final String TAG = CabinUsersRequestAllLocations.class.getSimpleName();

	public CabinUsersRequestAllLocations(Context context) {
		super(context);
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
	protected BasicApiResponse<Boolean> handleOkResponse(Context context, ServerResponse response) {
		// A null response still counts as success, with a server time of 0 in place of the reply's
		// GMT time.
		long serverTime = (response != null) ? response.getGMTServerTime() : 0;
		return new BasicApiResponse<Boolean>(true, serverTime);
	}
}
