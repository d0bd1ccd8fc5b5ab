/*
 * Wraps one reply from the server. setResponseObject reads the paging counters, the success flag,
 * the "more" flag and the server time from the top-level JSON. It then takes the value under
 * "data", or the whole object when that key is absent, and stores it either as a single
 * ServerObject or as a list. The paging methods work out the next request from the offset, the
 * limit, the number of items held and the total. The response code, session token and error fields
 * are filled only through their setters.
 */
package com.brarano.api.communication;

import android.util.Log;

import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

	/**
	 * A shared sentinel (page -1, offset Integer.MAX_VALUE, limit 0). getNextPageDetails returns
	 * this same instance, so callers can compare it with ==.
	 */
	public static final PageDetails NO_MORE_PAGES = new PageDetails(-1, Integer.MAX_VALUE, 0);
	private static final String TAG = ServerResponse.class.getSimpleName();
	protected static final String FIELD_LIMIT = "limit";
	protected static final String FIELD_OFFSET = "offset";
	protected static final String FIELD_NUM_RESULTS = "numResults";
	protected static final String FIELD_SUCCESS = "success";
	protected static final String FIELD_DATA = "data";
	protected static final String FIELD_TIME = "time";
	protected static final String FIELD_DELETIONS = "deleted";

	/** The response code returned by the call */
	protected int mResponseCode = 0;

	/** Session token (if applicable). */
	protected String mSessionToken;

	/** An error message, if applicable. Otherwise it's null or empty */
	protected String mErrorMessage;

	/** List of data objects */
	protected List<ServerObject> mResponseArray = new ArrayList<ServerObject>();

	protected ServerObject mResponseObject;

	protected long mTotalResults;
	protected long mOffset;
	protected int mLimit;

	protected boolean mHasMore = false;
	protected int mErrorCode;
	protected boolean mSuccess;
	protected JSONArray mDeletions;
	protected long mGmtServerTime;

	public ServerObject getResponseObject() {
		return mResponseObject;
	}

	/**
	 * A null argument changes nothing. Missing fields fall back to 0 or false, and the offset is
	 * read as an int even though it is stored as a long.
	 */
	public void setResponseObject(JSONObject data) {
		if (data != null) {
			mLimit = JSONUtils.safeGetInt(data, FIELD_LIMIT, 0);
			mTotalResults = JSONUtils.safeGetLong(data, FIELD_NUM_RESULTS, 0);
			mOffset = JSONUtils.safeGetInt(data, FIELD_OFFSET, 0);
			mSuccess = JSONUtils.safeGetBoolean(data, FIELD_SUCCESS, false);
			mHasMore = JSONUtils.safeGetBoolean(data, "more", false);
			mGmtServerTime = JSONUtils.safeGetLong(data, FIELD_TIME, 0);

			Object actualData = null;
			// If get throws, actualData stays null and the code falls through to the warning
			// branch below.
			if (data.has(FIELD_DATA)) {
				try {
					actualData = data.get(FIELD_DATA);
				} catch (JSONException e) {
					Log.e(TAG, "Could not retrieve actual data from the result.", e);
				}
			} else {
				actualData = data;
			}

			if (data.has(FIELD_DELETIONS)) {
				mDeletions = JSONUtils.safeGetArray(data, FIELD_DELETIONS);
			}

			// A value under "data" that is neither an object nor an array only logs a warning,
			// leaving both the object and the list unchanged.
			if (actualData instanceof JSONObject) {
				mResponseObject = new ServerObject((JSONObject) actualData);
			} else if (actualData instanceof JSONArray) {
				// This appends to whatever list is already held, so parsing twice gives an
				// accumulated list.
				setResponseArray((JSONArray) actualData);
			} else {
				Log.w(TAG, "The response object could not be parsed:" + data);
			}
		}
	}

	/**
	 * A lone parsed object is wrapped in a new one-element list. Otherwise the live internal list
	 * is returned, so changes made by the caller also change hasMorePages.
	 */
	public List<ServerObject> getResponseArray() {
		List<ServerObject> list;
		if (mResponseArray.isEmpty() && mResponseObject != null) {
			list = new ArrayList<ServerObject>();
			list.add(mResponseObject);
		} else {
			list = mResponseArray;
		}
		return list;
	}

	/**
	 * Items whose lookup throws are logged and skipped; the rest are appended in their order.
	 */
	public void setResponseArray(JSONArray data) {

		for (int i = 0; i < data.length(); i++) {
			JSONObject object = null;
			try {
				object = (JSONObject) data.get(i);
			} catch (JSONException e) {
				Log.e(TAG, "Could not retrieve item at array position " + i, e);
			}

			if (object != null) {
				mResponseArray.add(new ServerObject(object));
			}
		}
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}

	public String getSessionToken() {
		return mSessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.mSessionToken = sessionToken;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public int getPageNumber() {
		// This is long division, so offset 45 with limit 20 gives page 2; a limit of 0 returns 0
		// instead of dividing.
		return mLimit == 0 ? 0 : (int) Math.floor(mOffset / mLimit);
	}

	public PageDetails getNextPageDetails() {
		PageDetails result;
		if (!hasMorePages()) {
			result = NO_MORE_PAGES;
		} else {
			// For example, offset 40 with 20 items held and limit 20 gives page 3, offset 60 and
			// limit 20.
			result = new PageDetails(getPageNumber() + 1, mOffset + getResponseArray().size(), mLimit);
		}
		return result;
	}

	public boolean hasMorePages() {
		// Either the server's "more" flag or the counts decide this: offset 40 plus 20 items is
		// 60, which is below a total of 75, so the result is true.
		return mHasMore || mOffset + getResponseArray().size() < mTotalResults;
	}

	public int getLimit() {
		return mLimit;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	public JSONArray getDeletions() {
		return mDeletions;
	}

	public long getGMTServerTime() {
		return mGmtServerTime;
	}

	public static class PageDetails {
		/**
		 * If the next page number is the "NO MORE PAGES" token, then ignore
		 * this value.
		 */
		public int page;

		/**
		 * The offset value of the page to get. If the next page number is the
		 * "NO MORE PAGES" token, then ignore this value.
		 */
		public long offset;

		/**
		 * The maximum number of items to grab in the next page. If the next
		 * page number is the "NO MORE PAGES" token, then ignore this value.
		 */
		public int limit;

		public PageDetails(int page, long offset, int limit) {
			this.page = page;
			this.offset = offset;
			this.limit = limit;
		}
	}
}
