/*
 * Asks the server to resend one invite by its id. Returns true only when the response carries a
 * true result, and marks mHasNetwork false when the route reports no network.
 */
package com.brarano.cabin.groups;

import android.content.Context;
import android.util.Log;

import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.routes.CabinInviteResend;
import com.brarano.cabin.R;

public class ResendInviteTask extends AbstractGroupManagementTask {

	private static final String TAG = ResendInviteTask.class.getSimpleName();
	protected String mInviteId;

	public ResendInviteTask(Context context, String inviteId) {
		super(context);
		mInviteId = inviteId;
	}

	@Override
	protected Boolean doAction(Context context) {
		CabinInviteResend resendInviteRoute = new CabinInviteResend(context, mInviteId) {
			@Override
			protected BasicApiResponse.NoNetworkResponse<Boolean> onNetworkUnavailable(Context context) {
				mHasNetwork = false;
				return super.onNetworkUnavailable(context);
			}
		};
		BasicApiResponse<Boolean> result = resendInviteRoute.sendRequest(mRequestFacade);
		// Local data is not touched; the outcome depends only on the server response.
		if (result == null || !result.getResult()){
			Log.w(TAG, "Could not resend invite");
			return false;
		}
		return true;
	}

	@Override
	protected int getProgressStringId() {
		return R.string.resend_invite_status;
	}
}
