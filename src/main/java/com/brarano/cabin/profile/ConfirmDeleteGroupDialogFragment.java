/*
 * Full-screen overlay that asks the user to confirm deleting their group. Cancel removes the
 * overlay through the host's fragment manager. Delete starts DeleteGroupTask, which shows a
 * blocking progress dialog, checks connectivity, deletes the group and logs out in the background.
 * The task then either shows an error toast or finishes the host and opens
 * DeleteGroupSuccessActivity. Each choice sets a flag that onStop sends as one Flurry event.
 */
package com.brarano.cabin.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.brarano.api.v1.model.CircusService;
import com.brarano.cabin.R;
import com.brarano.cabin.base.AbstractDarkFullScreenOverlay;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.utils.NetworkUtils;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ConfirmDeleteGroupDialogFragment extends AbstractDarkFullScreenOverlay {

	private static final String TAG = ConfirmDeleteGroupDialogFragment.class.getSimpleName();
	
	protected View mCancelButton;
	protected View mConfirmButton;
	/**
	 * Recreated on every call to createContent, which discards the flags gathered earlier.
	 */
	protected Map<String, String> mFlurryDeleteGroupParameters;
	
	public static ConfirmDeleteGroupDialogFragment newInstance() {
		return new ConfirmDeleteGroupDialogFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected View createContent(LayoutInflater inflater) {
		mFlurryDeleteGroupParameters = new HashMap<String, String>();
		View content = inflater.inflate(R.layout.overlay_confirm_group_delete, mContentHolder);
		mCancelButton = content.findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
                    // Skipped when the fragment is detached, since removal needs the host
                    // activity's fragment manager.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(ConfirmDeleteGroupDialogFragment.this).commit();
                    mFlurryDeleteGroupParameters.put("CancelDelete", "true");
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "cancel_delete_group", null);
				}
			}
		});
		mConfirmButton = content.findViewById(R.id.delete);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If getActivity is null, the weak reference holds nothing, and every step of the
				// task skips its work.
				new DeleteGroupTask(getActivity()).execute();
                mFlurryDeleteGroupParameters.put("ConfirmDelete", "true");
				AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "confirm_delete_group", null);
			}
		});
		return content;
	}
	
	@Override
	protected boolean hasCloseButton() {
		return false;
	}
	
	@Override
	protected String getAnalyticsComponent() {
		return "account_management";
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.logEvent("GroupMgmt_DeleteGroup", mFlurryDeleteGroupParameters);
	}

	protected static class DeleteGroupTask extends AsyncTask<String, Void, Boolean> {

		protected WeakReference<Activity> mRef;
		protected ProgressDialog mDialog;
		/**
		 * Starts true and becomes false only when the background check finds no network.
		 * onPostExecute shows the offline toast only in that case.
		 */
		protected boolean mHasNetwork;
		public DeleteGroupTask(Activity context) {
			mRef = new WeakReference<Activity>(context);
			mHasNetwork = true;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Context context = mRef.get();
			if (context != null) {
				mDialog = ProgressDialog.show(context, null, context.getString(R.string.group_mgmt_delete_group_status)); //$NON-NLS-1$
				// Not cancelable, so the user cannot dismiss it while the deletion runs.
				mDialog.setCancelable(false);
				mDialog.setIndeterminate(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Context context = mRef.get();
			if (context == null) {
				return false;
			}
			mHasNetwork = NetworkUtils.hasNetworkConnection(context);
			
			if (!mHasNetwork) {
				return false;
			} else {
				Log.d(TAG, "Attempting to delete group."); //$NON-NLS-1$
				// Logout happens only after a successful delete, still on the background thread.
				boolean result = CircusService.INSTANCE.deleteGroup(context);
				if (result) {
					Log.d(TAG, "Group deleted, logging out as well."); //$NON-NLS-1$
					CircusService.INSTANCE.logout(context);
				}
				return result;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Activity context = mRef.get();
			if (context != null) {
				// The dialog's window may already be gone when the task finishes. dismiss then
				// throws IllegalArgumentException, which is logged and ignored.
				if (mDialog != null && mDialog.isShowing()) {
					try {
						mDialog.dismiss();
					} catch (IllegalArgumentException iae) {
						Log.w(TAG, "Could not dismiss dialog.", iae); //$NON-NLS-1$
					}
				}
				if (!mHasNetwork) {
					Toast.makeText(context, context.getString(R.string.group_mgmt_delete_group_no_network), Toast.LENGTH_LONG).show();
				} else if (!result) {
					Toast.makeText(context, context.getString(R.string.group_mgmt_delete_group_general), Toast.LENGTH_SHORT).show();
				} else {
					Log.d(TAG, "Group deleted, forwarding to next info screen."); //$NON-NLS-1$
					// Finishes the host, then opens the success screen with NEW_TASK and
					// NO_HISTORY, so it is not kept in the back stack once the user leaves it.
					context.finish();
					Intent intent = new Intent(context, DeleteGroupSuccessActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(intent);
				}
			}
		}
	}
}
