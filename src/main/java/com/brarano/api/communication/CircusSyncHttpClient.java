/*
 * Blocking HTTP client that routes every request through one response handler fixed at
 * construction, so the verb shortcuts need only a URL and params and the handler's error state can
 * be read back afterwards.
 */
package com.brarano.api.communication;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.HttpEntity;

public class CircusSyncHttpClient extends SyncHttpClient {

    private static final String TAG = CircusSyncHttpClient.class.getSimpleName();

    protected ResponseHandlerInterface responseHandler;
    protected static final String APPLICATION_JSON = "application/json";

    /**
     * Wraps the given ServerResponse in a DefaultCircusJsonResponseHandler so the reply lands in
     * that object; synchronous mode runs the callbacks on the calling thread.
     */
    public CircusSyncHttpClient(ServerResponse response) {
        responseHandler = new DefaultCircusJsonResponseHandler(response);
        responseHandler.setUseSynchronousMode(true);
    }

    /**
     * With any other handler type, getError returns null and getErrorCode returns -2.
     */
    public CircusSyncHttpClient(AsyncHttpResponseHandler response) {
        responseHandler = response;
        responseHandler.setUseSynchronousMode(true);
    }

    public RequestHandle get(final String url) {
        return get(url, responseHandler);
    }

    public RequestHandle get(final String url, RequestParams params) {
        return get(url, params, responseHandler);
    }

    public RequestHandle post(String url, RequestParams params) {
        return post(url, params, responseHandler);
    }

    public RequestHandle put(String url, RequestParams params) {
        return put(url, params, responseHandler);
    }

    public RequestHandle delete(final String url) {
        return delete(url, responseHandler);
    }

    public RequestHandle delete(final String url, RequestParams params) {
        // Passes null for both the context and the headers to the library's full delete overload.
        return delete(null, url, null, params, responseHandler);
    }

    public String getError() {
        if (responseHandler != null && responseHandler instanceof DefaultCircusJsonResponseHandler) {
            return ((DefaultCircusJsonResponseHandler) responseHandler).getErrorMessage();
        }

        return null;
    }

    public int getErrorCode() {
        if (responseHandler != null && responseHandler instanceof DefaultCircusJsonResponseHandler) {
            return ((DefaultCircusJsonResponseHandler) responseHandler).getErrorCode();
        }

        return -2;
    }

    /**
     * Any Throwable while building the body is sent to the handler as a failure with status 0 and
     * no headers or body, and null is returned; with no handler the stack trace is printed. Null
     * params also give a null entity.
     */
    protected HttpEntity paramsToEntity(RequestParams params, ResponseHandlerInterface responseHandler) {
        HttpEntity entity = null;
        try {
            if (params != null) {
                entity = params.getEntity(responseHandler);
            }
        } catch (Throwable t) {
            if (responseHandler != null) {
                responseHandler.sendFailureMessage(0, null, null, t);
            } else {
                t.printStackTrace();
            }
        }
        return entity;
    }
}
