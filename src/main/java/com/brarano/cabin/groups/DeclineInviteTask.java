/*
 * Makes one decline call on a background thread and reports success as a Boolean. mHasNetwork
 * records whether a failure came from connectivity. The context is held weakly so the task does
 * not keep the component that started it alive. A service with the versioned endpoint and an auth
 * interceptor is built for each call.
 */
package com.brarano.cabin.groups;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.CabinRoutes;
import com.brarano.cabin.retrofit.AuthRequestInterceptor;
import com.brarano.cabin.retrofit.CabinRetrofitService;
import com.brarano.utils.NetworkUtils;

import java.lang.ref.WeakReference;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Declines one invite addressed to the current user. Takes exactly one non-empty invite
 * identifier; the local invite row is left for DeleteInviteTask.
 */
public class DeclineInviteTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = DeclineInviteTask.class.getSimpleName();

	protected WeakReference<Context> mContextReference;
	/**
	 * Starts true and turns false only when no connection is found or the call fails with a
	 * NETWORK error. A false result with this still true means the request or the server failed.
	 */
	protected boolean mHasNetwork;

	public DeclineInviteTask(Context context) {
		super();

		mContextReference = new WeakReference<Context>(context);
		mHasNetwork = true;
	}

	@Override
	protected Boolean doInBackground(String... inviteIdentifier) {
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG, "Could not decline invite as context no longer exists.");
			return false;
		}

		if (inviteIdentifier == null || inviteIdentifier.length != 1
				|| TextUtils.isEmpty(inviteIdentifier[0])) {
			Log.w(TAG, "Invalid parameter provided.");
			return false;
		}

		// Checked before the service is built, so an offline device returns false without sending
		// a request.
		mHasNetwork = NetworkUtils.hasNetworkConnection(context);
		if (!mHasNetwork) {
			return false;
		}

		CabinRetrofitService service = new RestAdapter.Builder()
				.setEndpoint(CabinRoutes.getVersionedServerUrl())
				.setRequestInterceptor(new AuthRequestInterceptor(context))
				.build()
				.create(CabinRetrofitService.class);
		try {
			// Retrofit throws RetrofitError when a call fails, including on HTTP error statuses,
			// so those failures reach the catch below.
			Response response = service.declineInvite(inviteIdentifier[0]);
			// The server answers 204 when the invite is gone.
			return response.getStatus() >= 200 && response.getStatus() < 300;
		} catch (RetrofitError e) {
			Log.w(TAG, "Could not decline invite " + inviteIdentifier[0], e);
			// HTTP and conversion errors leave mHasNetwork true.
			mHasNetwork = e.getKind() != RetrofitError.Kind.NETWORK;
			return false;
		}
	}

}
