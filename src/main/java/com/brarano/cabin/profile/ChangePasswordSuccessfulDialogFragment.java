package com.brarano.cabin.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinDialogFragment;
import com.brarano.cabin.utils.AnalyticsHelper;

/**
 * Tells the user the password was changed; OK closes the change password screen.
 */
public class ChangePasswordSuccessfulDialogFragment extends CabinDialogFragment {

	private static final String TAG = ChangePasswordSuccessfulDialogFragment.class.getSimpleName();

	public static ChangePasswordSuccessfulDialogFragment newInstance() {
		ChangePasswordSuccessfulDialogFragment fragment = new ChangePasswordSuccessfulDialogFragment();
		// Only OK leaves, so the screen is not left open behind a dismissed dialog.
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is not cancelable (see newInstance), so OK is the only way out and always
		// tries to close the screen.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.change_password_success_title)
				.setMessage(R.string.change_password_success_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "change_password_done", null);
						// The fragment may no longer be attached, and then there is no activity to
						// finish.
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
				})
				.create();
	}
}
