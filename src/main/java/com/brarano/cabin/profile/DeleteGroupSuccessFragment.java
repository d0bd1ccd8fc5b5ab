/*
 * Fills the screen shown after a group is deleted with a single OK button. The button opens the
 * login flow from StartActivity and reports an analytics event.
 */
package com.brarano.cabin.profile;

import android.view.LayoutInflater;
import android.view.View;

import com.brarano.cabin.R;
import com.brarano.cabin.base.AbstractContentWithButtonsFragment;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.utils.AnalyticsHelper;

public class DeleteGroupSuccessFragment extends AbstractContentWithButtonsFragment {

	private static final String TAG = DeleteGroupSuccessFragment.class.getSimpleName();
	
	public static DeleteGroupSuccessFragment newInstance() {
		return new DeleteGroupSuccessFragment();
	}
	
	@Override
	protected View createContent(LayoutInflater inflater) {
		View content = inflater.inflate(R.layout.content_delete_group_success, mContentHolder);
		View button = content.findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Skipped when the fragment is detached, because both the login intent and
				// startActivity need the host activity.
				if (getActivity() != null) {
					startActivity(StartActivity.getLoginIntent(getActivity()));
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "need_invite_to_join_ok", null);
				}
			}
		});
		return content;
	}
}
