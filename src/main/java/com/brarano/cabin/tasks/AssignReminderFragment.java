/*
 * Configures the shared assignee chooser for assigning a task reminder. It supplies the
 * instruction, default-button and list-title strings, answers true to showSelf, and logs a Flurry
 * event and an analytics event under the "tasks" component for the default, cancel and next
 * buttons. Create it through newInstance, which puts the group id and any existing assignees into
 * the arguments bundle.
 */
package com.brarano.cabin.tasks;

import android.os.Bundle;

import com.brarano.cabin.R;
import com.brarano.cabin.base.ChooseAssigneesFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class AssignReminderFragment extends ChooseAssigneesFragment {
    private static final String TAG = AssignReminderFragment.class.getSimpleName();

    /**
     * The assignee list is stored only when it has entries, so null and an empty list both leave
     * the "Assignees" key absent.
     */
    public static AssignReminderFragment newInstance(String groupId, ArrayList<String> assignedUsers) {
        AssignReminderFragment f = new AssignReminderFragment();

        Bundle args = new Bundle();
        args.putString("ArgumentGroupId", groupId);
        if (assignedUsers != null && assignedUsers.size() != 0) {
            args.putStringArrayList("Assignees", assignedUsers);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    protected boolean showSelf() {
        return true;
    }

    @Override
    protected String getInstructionsText() {
        // These getters call getActivity(), so they must run while the fragment is attached to an
        // activity.
        return getActivity().getString(R.string.task_title_instructions);
    }

    @Override
    protected String getDefaultButtonText() {
        return getActivity().getString(R.string.task_assign_myself);
    }

    @Override
    protected String getFamilyListTitleText() {
        return getActivity().getString(R.string.task_title_assign);
    }

    @Override
    protected String getAnalyticsComponent() {
        return "tasks";
    }

    @Override
    protected void onTrackDefaultButtonAnalytic() {
        FlurryAgent.logEvent("Tasks_AssignReminderYourself");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed", "create_reminder_yourself", null);
    }

    @Override
    protected void onTrackCancelButtonAnalytic() {
        FlurryAgent.logEvent("Tasks_CancelAssignReminder");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed", "cancel_assign_reminder", null);
    }

    @Override
    protected void onTrackNextButtonAnalytic() {
        FlurryAgent.logEvent("Tasks_AssignReminder");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed", "assign_reminder", null);
    }
}
