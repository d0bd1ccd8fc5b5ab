/*
 * Callback given the context, the request URI and the response when a request comes back
 * unauthorized.
 */
package com.brarano.api;

import android.content.Context;

import com.brarano.api.communication.ServerResponse;

public interface OnSessionExpiredListener {
    public void onSessionExpired(Context context, String url, ServerResponse response);
}
