/*
 * Fetches the user list for content changed after a given time and converts each returned server
 * object into a CabinUser. The static parser is public so other code can turn a server array into
 * users the same way.
 */
package com.brarano.api.v2.routes;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes.Action;
import com.brarano.api.communication.BaseCabinContentApiAction;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.BasicApiResponse.ErrorResponse;
import com.brarano.api.v2.CabinRoutes.UserList;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinUserImpl;

import java.util.ArrayList;
import java.util.List;

public class CabinUsersList extends BaseCabinContentApiAction<ArrayList<CabinUser>> implements UserList {
	private static final String TAG = CabinUsersList.class.getSimpleName();

	/**
	 * updatedAfter is passed unchanged to the content base class.
	 */
	public CabinUsersList(Context context, long updatedAfter) {
		super(context, updatedAfter);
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
	protected BasicApiResponse<ArrayList<CabinUser>> handleOkResponse(Context context, ServerResponse response) {
		ArrayList<CabinUser> data =  new ArrayList<CabinUser>();
		List<ServerObject> users = response.getResponseArray();
		BasicApiResponse<ArrayList<CabinUser>> usersResponse;
		// An empty or missing array is treated as an error rather than an empty success, so a
		// successful response from this route always holds at least one user.
		if (users != null && !users.isEmpty()) {
			data.addAll(parseUsersFromArray(users));
			usersResponse = new BasicApiResponse<ArrayList<CabinUser>>(data, response.getGMTServerTime());
		} else {
			Log.w(TAG, "Server response did not contain any users");
			usersResponse = new ErrorResponse<ArrayList<CabinUser>>(response);
		}
		return usersResponse;
	}
	
	/**
	 * Returns a new list, which is empty for null or empty input. Each ServerObject's original
	 * object becomes one CabinUserImpl in the same order, so three objects give three users.
	 */
	public static ArrayList<CabinUser> parseUsersFromArray(List<ServerObject> usersArray) {
		ArrayList<CabinUser> outUsers = new ArrayList<CabinUser>();
		if (usersArray != null && !usersArray.isEmpty()) {
			for (ServerObject userObj : usersArray) {
				CabinUser user = new CabinUserImpl(userObj.getOriginalObject());
				outUsers.add(user);
			}
		}
		return outUsers;
	}
}
