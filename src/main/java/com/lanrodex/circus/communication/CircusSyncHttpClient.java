/*
 * Synchronous HTTP client that runs each request through one response handler, then exposes the
 * error message and code that this handler parsed from a failing JSON body.
 */
package com.lanrodex.circus.communication;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

public class CircusSyncHttpClient extends SyncHttpClient {
	private static final String TAG = CircusSyncHttpClient.class.getSimpleName();
	
	public CircusSyncHttpClient(ServerResponse response) {
		responseHandler = new SynchronousJsonResponseHandler(response);
	}
	
	public CircusSyncHttpClient(AsyncHttpResponseHandler handler) {
		responseHandler = handler;
	}
	
	@Override
	public String onRequestFailed(Throwable error, String responseBody) {
		// Returns null for any failure; callers read the outcome from the handler's ServerResponse
		// and from the getters below.
		return null;
	}
	
	public String getError() {
		String error = null;
		if (responseHandler instanceof SynchronousJsonResponseHandler) {
			error = ((SynchronousJsonResponseHandler) responseHandler).getErrorMessage();
		}
		else if (responseHandler instanceof SynchronousCircusResponseHandler) {
			
		}
		
		return error;
	}
	
	public int getErrorCode() {
		// Stays at DID_NOT_TRY_TO_PARSE_FOR_ERROR_CODE unless the handler is a
		// SynchronousJsonResponseHandler.
		int errorCode = ServerConstants.ErrorCodes.DID_NOT_TRY_TO_PARSE_FOR_ERROR_CODE;
		if (responseHandler instanceof SynchronousJsonResponseHandler) {
			errorCode = ((SynchronousJsonResponseHandler) responseHandler).getErrorCode();
		}
		else if (responseHandler instanceof SynchronousCircusResponseHandler) {
			
		}
		
		return errorCode;
	}

}
