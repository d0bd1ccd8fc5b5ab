/*
 * Shows the displayed user's open and completed reminder counts for the current group. It gets the
 * user from the hosting UserProfileActivity in onActivityCreated, and the activity pushes later
 * updates through onDisplayedUserUpdated. The counts keep their layout text when the user has no
 * data for the group.
 */
package com.brarano.cabin.users.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.groups.GroupsHelper;

public class UserProfileRemindersCountFragment extends CabinFragment {
  public static final String EXTRA_PROFILE_ID = "com.lanrodex.profile.ProfileId";
  private static final String TAG = UserProfileRemindersCountFragment.class.getSimpleName();

  protected TextView mOpenTasksView;
  protected TextView mClosedTaskView;

  public static UserProfileRemindersCountFragment newInstance(String profileId) {
    UserProfileRemindersCountFragment frag = new UserProfileRemindersCountFragment();
    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_PROFILE_ID, profileId);
    frag.setArguments(bundle);

    return frag;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The host must be a UserProfileActivity, or this cast throws. This runs after onCreateView,
    // so both text views exist here.
    CabinUser displayedUser = ((UserProfileActivity) getActivity()).getDisplayedUser();
    if (displayedUser != null) {
      onDisplayedUserUpdated(displayedUser);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_profile_reminders, container, false);
    mOpenTasksView = (TextView) view.findViewById(R.id.profile_tasks_open_count);
    mClosedTaskView = (TextView) view.findViewById(R.id.profile_tasks_finished_count);
    return view;
  }

  public void onDisplayedUserUpdated(CabinUser displayedUser) {
    String groupId = GroupsHelper.getGroupIdFrom(getActivity());
    // The group ID is read from the activity on every update, and a null result leaves both counts
    // unchanged.
    UserGroupData data = displayedUser.getGroupDataFor(groupId);
    if (data != null) {
      mOpenTasksView.setText(String.valueOf(data.getOpenReminders()));
      mClosedTaskView.setText(String.valueOf(data.getCompletedReminders()));
    }
  }
}
