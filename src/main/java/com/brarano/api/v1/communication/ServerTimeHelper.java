/*
 * Fetches the server's current time with a GET on the time route and returns it as a long. Any
 * failure yields -1: no response object, or an empty or non-numeric "time" field.
 */
package com.brarano.api.v1.communication;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusRoutes;

public class ServerTimeHelper {

	private static final String TAG = ServerTimeHelper.class.getSimpleName();
	
	public static long getServerTime(Context context) {
		final ServerResponse response = CircusRequestFacade.getInstance().executeSync(context, CircusRoutes.Urls.GET_TIME, null, BaseRoutes.Action.GET);

		final ServerObject result = response.getResponseObject();
		if (result != null) {
			final String millisAsString = result.getString("time");
			if (!TextUtils.isEmpty(millisAsString)) {
				try {
					return Long.valueOf(millisAsString);
				} catch(NumberFormatException nfe) {
					Log.w(TAG, "Could not parse time from server:" + millisAsString);
				}
			}
		} else {
			Log.w(TAG, "No response returned from server.");
		}
		
		// -1 is the sentinel for every failure path, so callers must check for it before using the
		// value as a time.
		return -1;
	}
}
