/*
 * Template for one synchronous API call: sendRequest drives a fixed sequence of hooks that
 * subclasses override to validate input, fill parameters, name the verb and URI, and turn the
 * reply into a typed BasicApiResponse. The transport is a BasicRequestFacade passed in on each
 * call, and the context is held weakly. The parameter table is instance state that is cleared at
 * the start of every send, so an instance can be sent again from an empty table.
 */
package com.brarano.api.communication;

import android.content.Context;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.HttpResponseCodes;
import com.brarano.api.OnSessionExpiredListener;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public abstract class BaseCabinApiAction<E> {
    private static final String TAG = BaseCabinApiAction.class.getSimpleName();

    protected BasicRequestFacade mRequestFacade;
    /**
     * Filled by populateRequestParameters and cleared by resetState; Hashtable rejects null keys
     * and values, so a put with null throws.
     */
    protected Hashtable<String, String> mRequestParameters;
    /**
     * If the context has been collected by send time, no request is made.
     */
    protected WeakReference<Context> mContextReference;
    protected boolean mShowVerboseDebug;
    protected boolean mShowTimings;

    public BaseCabinApiAction(Context context) {
        mContextReference = new WeakReference<Context>(context);
        mRequestParameters = new Hashtable<String, String>();
        mShowTimings = mShowVerboseDebug = false;
    }

    /**
     * Returns null without calling any handler when the context is gone or the facade yields a
     * null ServerResponse; a validation failure or no network returns early before any HTTP call.
     * Example: 200 goes to handleOkResponse, 401 to handleUnauthorizedResponse, 500 to
     * handleErrorResponse, and 404 to handleAllOtherResponses.
     */
    public BasicApiResponse<E> sendRequest(BasicRequestFacade requestFacade) {
        long setupRequestStart = System.currentTimeMillis();

        mRequestFacade = requestFacade;

        // Clears parameters left over from a previous send before validation and setup run.
        resetState();

        BasicApiResponse<E> validationFailedResponse = performValidation();

        BasicApiResponse<E> response = null;
        if (validationFailedResponse != null) {
            Log.d(TAG, "Validation failed, not sending request.");
            response = validationFailedResponse;
        } else {
            performSetup();
            populateRequestParameters();
            showTiming(setupRequestStart, "Setup request to " + getUri());

            Context context = mContextReference.get();

            if (context == null) {
                Log.w(TAG, "No context available to send request to " + getUri());
            } else {
                // Offline is reported through onNetworkUnavailable instead of attempting the call.
                if (!NetworkUtils.hasNetworkConnection(context)) {
                    Log.d(TAG, "No network available to make reques to " + getUri());
                    response = onNetworkUnavailable(context);
                } else {
                    long networkRequestStart = System.currentTimeMillis();

                    ServerResponse serverResponse = null;
                    // GET and POST use the facade's shortcuts, which themselves delegate to
                    // executeSync, the same path PUT and DELETE take directly.
                    switch (getAction()) {
                        case GET:
                            serverResponse = requestFacade.getSync(context, getUri(), mRequestParameters);
                            break;
                        case PUT:
                            serverResponse = requestFacade.executeSync(context, getUri(), mRequestParameters, getAction());
                            break;
                        case POST:
                            serverResponse = requestFacade.postSync(context, getUri(), mRequestParameters);
                            break;
                        case DELETE:
                            serverResponse = requestFacade.executeSync(context, getUri(), mRequestParameters, getAction());
                            break;
                        default:
                            Log.e(TAG, "Unknown action type specified: " + getAction());
                            return null;
                    }

                    showTiming(networkRequestStart, "Make server call to " + getUri());

                    if (serverResponse == null) {
                        Log.e(TAG, "Server returned an empty response for " + getUri());
                    } else {
                        // Empty means no JSON object and either no array or a zero-length one; the
                        // warning is logged only when verbose debug is on.
                        if (mShowVerboseDebug && serverResponse.getResponseObject() == null && (serverResponse.getResponseArray() == null || serverResponse.getResponseArray().size() < 1)) {
                            Log.w(TAG, "Response was received from server, but it was empty for " + getUri());
                            Log.v(TAG, "Request parameters: " + mRequestParameters.toString());
                        }

                        long handleResponseStart = System.currentTimeMillis();

                        try {
                            // OK and UNAUTHORIZED return straight from the switch; the finally
                            // still logs their timing before the method exits.
                            switch (serverResponse.getResponseCode()) {
                                case HttpResponseCodes.OK:
                                    return handleOkResponse(context, serverResponse);
                                case HttpResponseCodes.UNAUTHORIZED:
                                    return handleUnauthorizedResponse(context, serverResponse);
                                case HttpResponseCodes.ERROR:
                                    response = handleErrorResponse(context, serverResponse);
                                    break;
                                default:
                                    response = handleAllOtherResponses(context, serverResponse);
                                    break;
                            }
                        } finally {
                            showTiming(handleResponseStart, "Handling response from " + getUri());
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Overrides that reset extra per-call state must call super so the parameter table is still
     * cleared.
     */
    protected void resetState() {
        mRequestParameters.clear();
    }

    /**
     * A non-null result stops the send and is returned as is; the default null lets every request
     * through.
     */
    protected BasicApiResponse.ValidationFailedResponse<E> performValidation() {
        return null;
    };

    protected abstract BaseRoutes.Action getAction();

    protected abstract String getUri();
    protected void performSetup() {};
    protected void populateRequestParameters() {}
    protected abstract BasicApiResponse<E> handleOkResponse(Context context, ServerResponse response);

    /**
     * Notifies the listener only when the application object implements it, and still returns an
     * UnexpectedResponse so the caller sees a failure.
     */
    protected BasicApiResponse<E> handleUnauthorizedResponse(Context context, ServerResponse response) {
        if (context.getApplicationContext() instanceof OnSessionExpiredListener) {
            ((OnSessionExpiredListener) context.getApplicationContext()).onSessionExpired(context, getUri(), response);
        }

        return new BasicApiResponse.UnexpectedResponse<E>(response);
    }

    /**
     * Unless overridden, a 500 is logged and wrapped exactly like any other unexpected code.
     */
    protected BasicApiResponse<E> handleErrorResponse(Context context, ServerResponse response) {
        // Default functionality
        return handleAllOtherResponses(context, response);
    }

    protected BasicApiResponse<E> handleAllOtherResponses(Context context, ServerResponse response) {
        Log.w(TAG, "Unexpected response code " + response.getResponseCode() + " while sending " + getAction() + " request to " + getUri());

        return new BasicApiResponse.UnexpectedResponse<E>(response);
    }

    protected BasicApiResponse.NoNetworkResponse<E> onNetworkUnavailable(Context context) {
        return new BasicApiResponse.NoNetworkResponse<E>();
    };

    /**
     * Returns this so it can be chained before sendRequest.
     */
    public BaseCabinApiAction<E> setShowTimings(boolean showTimings) {
        mShowTimings = showTimings;
        return this;
    }

    /**
     * Example: started at 1000 ms and now 1250 ms, it logs "Timing [250ms]: " followed by the
     * message.
     */
    protected void showTiming(long since, String message) {
        if (mShowTimings) {
            Log.v(TAG, "Timing [" + (System.currentTimeMillis() - since) + "ms]: " + message);
        }
    }
}
