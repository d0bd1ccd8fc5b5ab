/*
 * Collects the outcome of an HTTP call into a shared ServerResponse: the status code, the JSON
 * body (object or array), and the session token taken from a Set-Cookie header. It also keeps the
 * error message and code that a failing JSON body carries. In synchronous mode the String-body
 * callbacks parse the body themselves and hand it to the typed onSuccess and onFailure overloads,
 * which do the recording. Otherwise the library's own dispatch is left to reach them. Callers read
 * the error fields through the getters after the request returns.
 */
package com.brarano.api.communication;

import com.brarano.api.BaseRoutes;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.utils.JSONUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultCircusJsonResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = DefaultCircusJsonResponseHandler.class.getSimpleName();
	/**
	 * Filled in by the callbacks; the caller keeps the same object and reads it once the request
	 * has finished.
	 */
	protected ServerResponse mResponseObj;
	
	protected String mError;
	/**
	 * Stays 0 until a failure with a JSON body sets it; a body without the code field gives the
	 * NO_ERROR default.
	 */
	protected int mErrorCode;
	
	public DefaultCircusJsonResponseHandler(ServerResponse responseObj) {
		super();
		mResponseObj = responseObj;
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		super.onSuccess(statusCode, headers, response);
		handleHeaders(headers, mResponseObj);
		mResponseObj.setResponseCode(statusCode);
		mResponseObj.setResponseObject(response);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		super.onSuccess(statusCode, headers, response);
		handleHeaders(headers, mResponseObj);
		mResponseObj.setResponseCode(statusCode);
		mResponseObj.setResponseArray(response);
	}
	
	/**
	 * Each header named Set-Cookie overwrites the token, so with several such headers the last one
	 * wins; a null array leaves the token untouched.
	 */
	protected void handleHeaders(Header[] headers, ServerResponse responseObj) {
		if (headers != null) {
			for (Header header : headers) {
				if (BaseRoutes.HEADER_SET_COOKIE.equals(header.getName())) {
					responseObj.setSessionToken(header.getValue());
				}
			}
		}
	}
	
	/**
	 * The library parses a body on a thread of its own and posts the result to a Handler, which a
	 * synchronous request can't wait for: in synchronous mode the body is parsed here, before the
	 * request call returns.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseBody) {
		if (!getUseSynchronousMode()) {
			super.onSuccess(statusCode, headers, responseBody);
			return;
		}
		try {
			Object response = parseResponse(responseBody);
			if (response instanceof JSONArray) {
				onSuccess(statusCode, headers, (JSONArray) response);
			} else {
				// A body without JSON (204, say) still tells the status and the session.
				onSuccess(statusCode, headers, response instanceof JSONObject ? (JSONObject) response : null);
			}
		} catch (JSONException e) {
			// A body that is not valid JSON is reported as a failure carrying the JSONException
			// and no error object.
			onFailure(statusCode, headers, e, (JSONObject) null);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
		if (!getUseSynchronousMode()) {
			super.onFailure(statusCode, headers, responseBody, error);
			return;
		}
		Object response = null;
		try {
			response = parseResponse(responseBody);
		} catch (JSONException e) {
			// Not JSON: the failure carries no error fields.
		}
		onFailure(statusCode, headers, error, response instanceof JSONObject ? (JSONObject) response : null);
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);

		// Only an HttpResponseException carries a status code; any other error leaves the stored
		// code as it was.
		if (error instanceof HttpResponseException) {
			HttpResponseException httpError = (HttpResponseException) error;
			mResponseObj.setResponseCode(httpError.getStatusCode());
		}
	}
	
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
    	super.onFailure(e, errorResponse);
    	if (e instanceof HttpResponseException) {
    		HttpResponseException httpError = (HttpResponseException) e;
			mResponseObj.setResponseCode(httpError.getStatusCode());
    		
			// The error fields are read only when the server sent a JSON object body; otherwise
			// they keep their earlier values.
			if (errorResponse != null) {
				mError = JSONUtils.safeGetString(errorResponse, CircusRoutes.Parameters.ERROR);
				mErrorCode = JSONUtils.safeGetInt(errorResponse, CircusRoutes.Parameters.ERROR_CODE, CircusRoutes.ErrorCodes.NO_ERROR);
			}
    	}
    }

	public String getErrorMessage() {
		return mError;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}

}
