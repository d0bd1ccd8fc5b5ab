/*
 * Base transport for the API layer: each executeSync builds a new synchronous client bound to a
 * fresh ServerResponse, runs one request with the given verb and parameters, and copies the
 * client's error text and code into that response. Both the async and the synchronous client get a
 * MultiProcessAwareCookieStore built from the supplied context.
 */
package com.brarano.api.communication;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.OnSessionExpiredListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Hashtable;

public abstract class BasicRequestFacade {

    private static final String TAG = BasicRequestFacade.class.getSimpleName();

    protected AsyncHttpClient mHttpClient;
    protected OnSessionExpiredListener mSessionExpiredListener;

    protected BasicRequestFacade() {
        mHttpClient = new AsyncHttpClient();
    }

    /**
     * What this facade does when a request finds the session expired.
     */
    public OnSessionExpiredListener getSessionExpiredListener() {
        return mSessionExpiredListener;
    }

    /**
     * Reuses the one async client of this facade but attaches a new cookie store on every call.
     */
    public AsyncHttpClient getClient(Context context) {
        MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore(context);
        mHttpClient.setCookieStore(cookieStore);
        return mHttpClient;
    }

    /**
     * Returns null when the context is null, since no cookie store can be built; the client
     * created just before is then dropped.
     */
    public CircusSyncHttpClient getSynchronousClient(Context context, ServerResponse responseObj) {
        CircusSyncHttpClient syncHttpClient = new CircusSyncHttpClient(responseObj);

        if (context != null) {
            MultiProcessAwareCookieStore cookieStore = new MultiProcessAwareCookieStore(context);
            syncHttpClient.setCookieStore(cookieStore);
        } else {
            syncHttpClient = null;
        }
        return syncHttpClient;
    }

    public ServerResponse getSync(Context context, String uri, Hashtable<String, String> values) {
        return executeSync(context, uri, values, BaseRoutes.Action.GET);
    }

    public ServerResponse postSync(Context context, String uri, Hashtable<String, String> values) {
        return executeSync(context, uri, values, BaseRoutes.Action.POST);
    }

    /**
     * Null values become empty params. With no context the response carries only an error message;
     * a NullPointerException from the library returns the response without error text or code
     * copied; otherwise both come from the client.
     */
    public ServerResponse executeSync(Context context, String uri, Hashtable<String, String> values, BaseRoutes.Action action) {
        RequestParams params;
        if (values != null) {
            params = new RequestParams(values);
        } else {
            params = new RequestParams();
        }

        ServerResponse responseObj = new ServerResponse();
        CircusSyncHttpClient client = getSynchronousClient(context, responseObj);

        if (client == null) {
            responseObj.setErrorMessage("No context available to load cookie store");
        } else {
            try {
                if (action == BaseRoutes.Action.GET) {
                    client.get(uri, params);
                } else if (action == BaseRoutes.Action.POST) {
                    client.post(uri, params);
                } else if (action == BaseRoutes.Action.PUT) {
                    client.put(uri, params);
                } else if (action == BaseRoutes.Action.DELETE) {
                    client.delete(uri, params);
                }
            } catch (NullPointerException npe) {
                Log.e(TAG, "NPE in Async library: ", npe);
                return responseObj;
            }

            // Runs after the blocking call has returned, so the handler has already processed the
            // reply.
            responseObj.setErrorMessage(client.getError());
            responseObj.setErrorCode(client.getErrorCode());
        }

        return responseObj;
    }
}
