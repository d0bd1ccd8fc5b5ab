/*
 * Asks the server for the status of one invitee in a group and returns that status as the task
 * result. onPreExecute shows a non-cancelable, indeterminate progress dialog. doInBackground
 * checks connectivity and then sends a CabinInviteCheck request for the first invitee, returning
 * Unknown on any failure. onPostExecute dismisses the dialog and shows a no-network toast when the
 * check found no connection. mHasNetwork is written on the background thread and read on the main
 * thread afterwards.
 */
package com.brarano.cabin.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.brarano.api.model.Invitee;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.InviteCheckStatus;
import com.brarano.api.v2.model.InviteCheckStatus.CheckedInviteeStatus;
import com.brarano.api.v2.routes.CabinInviteCheck;
import com.brarano.cabin.R;
import com.brarano.utils.NetworkUtils;

import java.lang.ref.WeakReference;

public class CheckInviteeEmailTask extends
		AsyncTask<Invitee, Void, CheckedInviteeStatus> {

	private static final String TAG = CheckInviteeEmailTask.class
			.getSimpleName();

	/**
	 * Stays null if the context was gone in onPreExecute, hence the null check in onPostExecute.
	 */
	protected ProgressDialog mDialog;
	protected WeakReference<Context> mContextReference;
	/**
	 * Starts true, so a task whose context vanished before the check shows no no-network toast.
	 */
	protected boolean mHasNetwork = true;
	/**
	 * Passed unchanged to the invite check route.
	 */
	protected String mGroupId;

	/**
	 * 
	 * @param context
	 * @param groupId
	 */
	public CheckInviteeEmailTask(Context context, String groupId) {
		super();

		mContextReference = new WeakReference<Context>(context);
		mGroupId = groupId;
	}

	@Override
	protected CheckedInviteeStatus doInBackground(Invitee... params) {
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG, "Could not perform check as activity no longer exists.");
			// Unknown stands for every failure path, so callers get a single non-result value.
			return CheckedInviteeStatus.Unknown;
		}

		// Connectivity is checked before the parameters, so a missing invitee with no network
		// still triggers the no-network toast.
		mHasNetwork = NetworkUtils.hasNetworkConnection(context);
		if (!mHasNetwork) {
			return CheckedInviteeStatus.Unknown;
		}

		// Only the first invitee is checked; any further arguments are ignored.
		if (params == null || params.length == 0 || params[0] == null) {
			Log.w(TAG, "No invitee to validate");
			return CheckedInviteeStatus.Unknown;
		}

		CabinInviteCheck route = new CabinInviteCheck(context, mGroupId,
				params[0]);
		BasicApiResponse<InviteCheckStatus> response = route
				.sendRequest(CabinRequestFacade.getInstance());
		if (response != null && response.getResult() != null) {
			// A non-null result yields the server's status directly.
			return response.getResult().getStatus();
		} else {
			Log.d(TAG, "No result returned by invite check");
			return CheckedInviteeStatus.Unknown;
		}
	}

	@Override
	protected void onPostExecute(CheckedInviteeStatus result) {
		super.onPostExecute(result);

		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG,
					"Could not perform post execute as activity no longer exists.");
		} else {
			if (mDialog != null) {
				// isShowing and dismiss are inside the try because a dialog detached from the
				// window manager throws IllegalArgumentException, which is logged and ignored.
				try {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} catch (IllegalArgumentException iae) {
					Log.w(TAG, "Squashing view not attached to window manager",
							iae);
				}
			}

			// Only the network failure gets a toast here; an Unknown result from other causes
			// shows nothing.
			if (!mHasNetwork) {
				Toast.makeText(
						context,
						context.getString(R.string.invite_error_no_network),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Context context = mContextReference.get();
		if (context == null) {
			// Nothing to show without a context.
		} else {
			mDialog = ProgressDialog.show(context, null,
					context.getString(R.string.invite_status_check_start));
			// Not cancelable, so the user cannot dismiss the dialog before the result arrives;
			// indeterminate since no progress amount is reported.
			mDialog.setCancelable(false);
			mDialog.setIndeterminate(true);
		}
	}

}
