/*
 * Lets the user pick chat recipients and then opens or creates the matching chat. onCreate reads
 * the default-assignee flag and the group id from the intent. It then hosts a
 * SelectChatRecipientsFragment, reusing the one the fragment manager restored if there is one.
 * When assigning finishes, OpenOrCreateChatTask runs and the activity closes in its onPostExecute.
 */
package com.brarano.cabin.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.R;
import com.brarano.cabin.base.AssignableContentActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class CreateChatActivity extends AssignableContentActivity {

	public static final String TAG = CreateChatActivity.class.getSimpleName();

	public static final int RESULT_CODE_CREATED_CARD = 57329;

	public static final String EXTRA_SHOW_DEFAULT_ASSIGNEE_BUTTON = "ExtraShowDefaultAssigneeButton";

	protected SelectChatRecipientsFragment mSelectRecipients;

	protected CircusUser mCurrentUser;
	protected boolean mShowDefaultAssigneeButton = true;
	protected String mGroupId;

	public CreateChatActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_card);

		String title = getResources().getString(R.string.title_activity_create_chat);

		if (getIntent() != null) {

			// Defaults to true. A false value also switches the title to the private chat wording.
			mShowDefaultAssigneeButton = getIntent().getBooleanExtra(EXTRA_SHOW_DEFAULT_ASSIGNEE_BUTTON, true);

			if (!mShowDefaultAssigneeButton) {
				title = getResources().getString(R.string.title_activity_create_private_chat);
			}

			mGroupId = getIntent().getStringExtra("ExtraGroupId");

		}

		useDarkSimpleActionBar(title);

		mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);

		// After recreation the fragment manager has already restored the fragment, so it is reused
		// rather than replaced.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(getFragmentContainer());

		if (currentFragment instanceof SelectChatRecipientsFragment) {
			mSelectRecipients = (SelectChatRecipientsFragment) currentFragment;
		}
		else {
			mSelectRecipients = SelectChatRecipientsFragment.newInstance(mGroupId, mPreselectedAssignees,
					mShowDefaultAssigneeButton);
		}

		// The fragment is added only on first creation; otherwise a second copy would be stacked
		// into the container.
		if (currentFragment == null) {

			if (getIntent() != null && getIntent().hasExtra("PreselectedAssignees")) {
				HashSet<String> preSelectedAssignees = new HashSet<String>();
				preSelectedAssignees.addAll(mPreselectedAssignees);
			}

			getSupportFragmentManager().beginTransaction().replace(getFragmentContainer(), mSelectRecipients)
					.commit();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void updateAssigneeFragment(ArrayList<String> assignees) {
		// Only rebuilds the fragment reference; no transaction is committed here.
		mSelectRecipients = SelectChatRecipientsFragment.newInstance(mGroupId, assignees, mShowDefaultAssigneeButton);
	}

	@Override
	protected void updateDetailsFragment(HashSet<String> assignees) {
	}

	@Override
	public void onFinishAssigningUsers(HashSet<String> assignees) {

		// the default assignee placeholder means no specific recipients
		if (assignees != null && assignees.size() > 0 && "DefaultAssigneeLiteral".equals(assignees.iterator().next())) {
			assignees.clear();
		}

		// The activity finishes after super.onPostExecute, whether or not a chat was found or
		// created.
		new OpenOrCreateChatTask(this, mGroupId, assignees) {

			@Override
			protected void onPostExecute(ChatModelUtils.ChatDetails result) {
				super.onPostExecute(result);

				// all done so close the activity
				finish();
			}

		}.execute();

	}

	@Override
	protected Fragment getAssigneeFragment() {
		return mSelectRecipients;
	}

	@Override
	protected Fragment getDetailsFragment() {
		return null;
	}

	@Override
	protected FragmentTransaction getReplaceTransaction() {
		return getSupportFragmentManager().beginTransaction();
	}

	@Override
	protected int getFragmentContainer() {
		return R.id.create_card_container;
	}

	@Override
	protected void initSettingInitialAssignersState() {
		// Initial assigners are set only when the group has more than one user.
		mSettingInitialAssigners = mUsersInGroup > 1;
	}

	@Override
	protected boolean isEditingContent() {
		// This screen always creates content and never edits it.
		return false;
	}

}
