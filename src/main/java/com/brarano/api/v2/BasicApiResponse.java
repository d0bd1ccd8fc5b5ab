/*
 * Wraps the result of an API call together with the server's GMT time and a has-more flag, and its
 * subclass shows how the call ended. NoNetworkResponse, UnexpectedResponse (which carries the
 * ServerResponse), its subtype ErrorResponse, and ValidationFailedResponse each mark one outcome.
 * The setters return this, so calls can be chained.
 */
package com.brarano.api.v2;

import com.brarano.api.communication.ServerResponse;
import com.brarano.api.communication.ServerResponseHelper;

public class BasicApiResponse<E> {

	private static final String TAG = BasicApiResponse.class.getSimpleName();
	protected String mMessage;
	protected boolean mHasMore;
	protected E mResultObject;
	/**
	 * Stays 0 unless a constructor or setGmtServerTime sets it; NoNetworkResponse(E) and
	 * ValidationFailedResponse(E) pass 0 explicitly.
	 */
	protected long mGmtServerTime;

	public BasicApiResponse(E resultObject, long gmtServerTime) {
		mResultObject = resultObject;
		mGmtServerTime = gmtServerTime;
	}

	public BasicApiResponse() {
	}

	public E getResult() {
		return mResultObject;
	}

	public BasicApiResponse<E> setResult(E resultObject) {
		mResultObject = resultObject;
		return this;
	}

	public boolean hasMore() {
		return mHasMore;
	}

	/**
	 * hasMore is false until this is called.
	 */
	public BasicApiResponse<E> setHasMore(boolean hasMore) {
		mHasMore = hasMore;
		return this;
	}

	public BasicApiResponse<E> setGmtServerTime(long gmtServerTime) {
		mGmtServerTime = gmtServerTime;
		return this;
	}

	/**
	 * Converts the stored GMT time through ServerResponseHelper on every call; the converted value
	 * is not cached.
	 */
	public long getServerTimeInLocalTimezone() {
		return ServerResponseHelper.convertUTCToLocalTimeZone(mGmtServerTime);
	}

	public long getGMTServerTime() {
		return mGmtServerTime;
	}

	// Use BasicApiResponse.NoNetworkResponse when we know that we weren't able to communicate with the server
	public static class NoNetworkResponse<E> extends BasicApiResponse<E> {
		public NoNetworkResponse() {
		}

		public NoNetworkResponse(E resultObject) {
			super(resultObject, 0L);
		}
	}

	public static class UnexpectedResponse<E> extends BasicApiResponse<E> {
		protected ServerResponse mResponse;

		// Use BasicApiResponse.UnexpectedResponse when we can communicate with the server, but
		// something happened that we did not expect

		public UnexpectedResponse(ServerResponse response) {
			mResponse = response;
		}

		public UnexpectedResponse(E resultObject, ServerResponse response) {
			// A null response is allowed here and gives a server time of 0.
			super(resultObject, response != null ? response.getGMTServerTime() : 0L);
			mResponse = response;
		}

		public ServerResponse getResponse() {
			return mResponse;
		}

		public int getResponseCode() {
			return mResponse.getResponseCode();
		}
	}

	public static class ErrorResponse<E> extends UnexpectedResponse<E> {
		public ErrorResponse(E resultObject, ServerResponse response) {
			super(resultObject, response);
		}

		public ErrorResponse(ServerResponse response) {
			super(response);
		}

		/**
		 * Reads the code from the ServerResponse given at construction.
		 */
		public int getErrorCode() {
			return mResponse.getErrorCode();
		}
	}

	public static class ValidationFailedResponse<E> extends BasicApiResponse<E> {
		/**
		 * The message goes into the inherited mMessage field; the result and the server time stay
		 * unset.
		 */
		public ValidationFailedResponse(String message) {
			mMessage = message;
		}

		public ValidationFailedResponse() {
		}

		public ValidationFailedResponse(E resultObject) {
			super(resultObject, 0L);
		}

		/**
		 * Covariant override: it returns ValidationFailedResponse rather than BasicApiResponse, so
		 * chained calls keep the subtype.
		 */
		@Override
		public ValidationFailedResponse<E> setResult(E resultObject) {
			super.setResult(resultObject);
			return this;
		}
	}
}
