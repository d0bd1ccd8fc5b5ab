/*
 * Builds the settings screen for the group passed in the arguments: an editable name and type
 * icon, a location-sharing switch, a row opening group management, three per-group notification
 * switches and a leave or delete button. Name and type edits are held locally and sent to
 * ManageGroupService when Enter is released or the fragment pauses, once hasError accepts the
 * trimmed name. Location sharing is sent through UpdateGroupSettingsService, while the
 * notification switches are stored in local preferences. mFullUsersCount, the members that are not
 * invitations, decides whether the button leaves or deletes the group.
 */
package com.brarano.cabin.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.model.GroupType;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.api.v2.model.impl.InvitedUserGroupDataImpl;
import com.brarano.api.v2.model.impl.UserGroupDataImpl;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.groups.GroupTypeHelper;
import com.brarano.cabin.groups.GroupsHelper;
import com.brarano.cabin.groups.LeaveGroupTask;
import com.brarano.cabin.groups.ManageGroupService;
import com.brarano.cabin.profile.GroupManagementActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

public class GroupSettingsFragment extends CabinFragment implements SettingsActivity.FragmentErrorStateListener
{
	private static final String TAG = GroupSettingsFragment.class.getSimpleName();

	protected static final String SELECT_GROUP_TYPES_TAG = "SelectGroupTypes";

	protected String mCurrentUserId;
	protected CabinGroup mGroup;
	/**
	 * Members whose user data is not an invitation, computed once in onCreateView; it picks leave
	 * versus delete and splits the counts passed to LeaveGroupTask.
	 */
	protected int mFullUsersCount;

	protected ImageView mGroupIcon;
	protected View mGroupIconLabel;
	protected EditText mGroupName;
	/**
	 * Type picked in the type dialog, starting at the group's own type; saveGroupName compares it
	 * with mGroup's type to decide whether to send an update.
	 */
	protected GroupType mNewGroupType;
	protected ViewGroup mNotificationsHolder;

	protected SettingsToggleSwitch mLocationSharingSwitch;
	protected SettingsToggleSwitch mChatNotificationSwitch;
	protected SettingsToggleSwitch mCompleteRemindersNotificationSwitch;
	protected SettingsToggleSwitch mAssignedRemindersNotificationSwitch;
	protected SettingsToggleSwitch mSharingRemindersSwitch;

	protected Button mLeaveGroupButton;

	/**
	 * Set by any text change or newly picked type, cleared only after an update is sent.
	 */
	protected boolean mHasChange;

	public static GroupSettingsFragment newInstance(CabinGroup group)
	{
		GroupSettingsFragment fragment = new GroupSettingsFragment();
		Bundle arguments = new Bundle();
		// The group travels as a Parcelable under "ArgumentGroup", so onCreateView can rebuild it
		// when the fragment is recreated.
		arguments.putParcelable("ArgumentGroup", group);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		mGroup = args != null ? args.<CabinGroup> getParcelable("ArgumentGroup") : null;
		// Example: four user data entries, one of them an invitation, give mFullUsersCount 3.
		mFullUsersCount = mGroup.getAllUserData().size();
		for (UserGroupData ugd : mGroup.getAllUserData())
		{
			if (InvitedUserGroupDataImpl.isUserGroupDataAnInvitation(ugd))
			{
				mFullUsersCount--;
			}
		}
		mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());

		View fragmentView = inflater.inflate(R.layout.fragment_settings_group, container, false);

		mGroupIcon = (ImageView) fragmentView.findViewById(R.id.settings_group_icon);
		mGroupIconLabel = fragmentView.findViewById(R.id.settings_group_image_label);
		mGroupName = (EditText) fragmentView.findViewById(R.id.settings_group_name);
		ViewGroup topLevelSettingsHolder = (ViewGroup) fragmentView.findViewById(R.id.settings_groups_holder);
		mNotificationsHolder = (ViewGroup) fragmentView.findViewById(R.id.settings_notifications_holder);
		mLeaveGroupButton = (Button) fragmentView.findViewById(R.id.leave_group_button);

		mGroupIcon.setImageResource(GroupTypeHelper.getDarkIconId(mGroup.getType()));
		mNewGroupType = mGroup.getType();
		mGroupName.setText(mGroup.getName());

		mGroupName.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean resultHandled = true;

				// Only the release of Enter saves; other keys and the key-down return false, so
				// the EditText handles them as usual.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					saveGroupName();
				}
				else
				{
					resultHandled = false;
				}

				return resultHandled;
			}
		});

		// The watcher is added after the initial setText, so loading the name does not mark a
		// change.
		mGroupName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				mHasChange = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// Only a user with own data in this group gets an editable name and a clickable icon;
		// otherwise the name field is disabled and the icon has no click handler.
		UserGroupData settings = mGroup.getUserDataFor(mCurrentUserId);
		if (settings != null)
		{
			if (!settings.isAdmin())
			{
			}
			mGroupIconLabel.setVisibility(View.VISIBLE);
			mGroupName.setEnabled(true);

			mGroupIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getActivity() != null)
					{
						final GroupTypeSelectionFragment fragment = GroupTypeSelectionFragment.newInstance(mNewGroupType);
						fragment.show(getFragmentManager(), SELECT_GROUP_TYPES_TAG);
						fragment.setDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// getNewGroupType is null when the dialog closes without a pick,
								// which leaves the type unchanged.
								GroupType newType = fragment.getNewGroupType();
								if (newType != null && mNewGroupType != newType)
								{
									mGroupIcon.setImageResource(GroupTypeHelper.getDarkIconId(newType));
									mNewGroupType = newType;
									mHasChange = true;
								}
							}
						});
					}
				}
			});
		}
		else
		{
			mGroupName.setEnabled(false);
		}

		// Starts checked only when the current user's data exists and is sharing location.
		mLocationSharingSwitch = new SettingsToggleSwitch(getActivity(), topLevelSettingsHolder, settings != null && settings.isSharingLocation())
		{
			@Override
			protected void onToggleSwitch(boolean checked)
			{
				UserGroupData ugd = mGroup.getUserDataFor(mCurrentUserId);
				// The update payload is built from a UserGroupDataImpl, so missing data or another
				// implementation is only logged and nothing is sent.
				if (!(ugd instanceof UserGroupDataImpl))
				{
					Log.w(TAG,
							"Could not retrieve user group data for group " + mGroup.getId() + " and user " + mCurrentUserId
									+ " so could not update settings.");
				}
				else
				{
					Intent intent = new Intent(mActivity, UpdateGroupSettingsService.class);
					intent.putExtra("ExtraUserGroupData", new UserUpdatableGroupData((UserGroupDataImpl) ugd)
							.setIsSharingLocation(checked));
					mActivity.startService(intent);
					FlurryAgent.logEvent("Settings_WithinGroupLocationSharing" + (checked ? "On" : "Off"));
					AnalyticsHelper.sendEvent(mActivity, "settings", "button_pressed", "group_settings_location_sharing", checked ? 1l : 0l);
				}
			}

			@Override
			protected String getTitle()
			{
				return getString(R.string.settings_group_location_sharing);
			}
		};

		// group mgmt menu item
		View settingsGroupMgmtRow = inflater.inflate(R.layout.settings_profile_group_row, null);
		((TextView) settingsGroupMgmtRow.findViewById(R.id.title)).setText(R.string.title_group_management);
		settingsGroupMgmtRow.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					Intent groupMgmtRowIntent = new Intent(getActivity(), GroupManagementActivity.class);
					// Management may offer deletion only when exactly one full member remains.
					groupMgmtRowIntent.putExtra("ExtraCanDeleteGroup", GroupsHelper.countFullMembersInGroup(mGroup) == 1);
					groupMgmtRowIntent.putExtra("ExtraGroupId", mGroup.getId());
					startActivity(groupMgmtRowIntent);
					AnalyticsHelper.sendEvent(mAnalyticsTracker, "settings", "button_pressed", "open_group_management", null);
					FlurryAgent.logEvent("Settings_GroupManagement");
				}
			}
		});
		topLevelSettingsHolder.addView(settingsGroupMgmtRow);

		// Each switch stores under its key plus "_" and the group id, defaulting to true; e.g.
		// "AlertNewComments_7" for group id "7".
		mChatNotificationSwitch = new GroupLocalPreferenceToggleSwitch(getActivity(), mNotificationsHolder, mGroup,
				getString(R.string.settings_group_notifications_chat), "AlertNewComments", true);

		mCompleteRemindersNotificationSwitch = new GroupLocalPreferenceToggleSwitch(getActivity(), mNotificationsHolder, mGroup,
				getString(R.string.settings_group_notifications_completed_remindes), "AlertReminders", true);

		mAssignedRemindersNotificationSwitch = new GroupLocalPreferenceToggleSwitch(getActivity(), mNotificationsHolder,
				mGroup, getString(R.string.settings_group_notifications_assigned_reminders), "AlertTaskAssigned", true);

		// A sole full member deletes the group rather than leaving it; the same test picks the
		// confirmation text and the analytics event.
		if (mFullUsersCount == 1)
		{
			mLeaveGroupButton.setText(R.string.settings_group_delete);
		}
		else
		{
			mLeaveGroupButton.setText(R.string.settings_group_leave);
		}

		mLeaveGroupButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
					AlertDialog.Builder buidler = new AlertDialog.Builder(getActivity())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if (mFullUsersCount == 1)
									{
										FlurryAgent.logEvent("GroupMgmt_DeleteGroup");
										AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "delete_group", null);
									}
									else
									{
										FlurryAgent.logEvent("GroupMgmt_LeaveGroup");
										AnalyticsHelper.sendEvent(mAnalyticsTracker, "account_management", "button_pressed", "leave_group", null);
									}

									// Passes the full-member count and the invited count, which is
									// all user data minus full members.
									new LeaveGroupTask(getActivity(), mGroup.getId(), mFullUsersCount, mGroup.getAllUserData().size()
											- mFullUsersCount)
									{
										@Override
										protected void onPostExecute(Boolean result)
										{
											super.onPostExecute(result);
											// On success the task stack is cleared and
											// SelectGroupActivity starts fresh, as the user is no
											// longer in this group.
											if (result)
											{
												Intent intent = new Intent(getActivity(), SelectGroupActivity.class);
												intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);
												getActivity().finish();
											}
										}
									}.execute();
								}
							})
							.setNegativeButton(android.R.string.cancel, null);

					if (mFullUsersCount == 1)
					{
						buidler.setMessage(getString(R.string.group_mgmt_delete_group_confirm));
					}
					else
					{
						buidler.setMessage(getString(R.string.group_mgmt_leave_group_confirm));
					}

					buidler.show();
				}
			}
		});

		return fragmentView;
	}

	protected void saveGroupName()
	{
		// The field is disabled for users without group data, so for them pausing sends nothing.
		if (mGroupName.isEnabled())
		{
			if (!hasError())
			{
				String newName = mGroupName.getText().toString().trim();
				// Sends only when the trimmed name or the type differs from the group as loaded;
				// mGroup itself is not updated here, so a later pause compares against the loaded
				// values again.
				if (!newName.equals(mGroup.getName()) || mNewGroupType != mGroup.getType())
				{
					Intent updateGroupIntent = new Intent(getActivity(), ManageGroupService.class);
					updateGroupIntent.setAction("com.brarano.cabin.UPDATE_GROUP");
					updateGroupIntent.putExtra("id", mGroup.getId());
					updateGroupIntent.putExtra("name", newName);
					// The type is sent as its server id.
					updateGroupIntent.putExtra("type", mNewGroupType.getServerId());
					getActivity().startService(updateGroupIntent);
					mHasChange = false;
				}

				mGroupName.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mGroupName.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pausing saves pending edits, so leaving the screen does not need an Enter press.
		saveGroupName();
	}

	@Override
	public boolean hasError()
	{
		boolean errorFound = false;
		// Clearing the error first means a valid name removes an error shown earlier.
		mGroupName.setError(null);

		String newName = mGroupName.getText().toString().trim();

		// A name of only spaces is empty after trim and is rejected.
		if (TextUtils.isEmpty(newName))
		{
			mGroupName.setError(getString(R.string.settings_group_error_no_group_name));
			errorFound = true;
		}

		return errorFound;
	}
}
