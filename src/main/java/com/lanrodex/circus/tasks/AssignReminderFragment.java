/*
 * Supplies the settings that the shared assignee-choosing fragment needs for picking who a task is
 * assigned to: a user query whose two conditions, isInvited and isRemoved, are both bound to 0,
 * and the instruction, default-button and list-title strings. The analytics component is reported
 * as "tasks".
 */
package com.lanrodex.circus.tasks;

import android.os.Bundle;

import com.brarano.cabin.R;
import com.lanrodex.circus.base.ChooseAssigneesFragment;

import java.util.ArrayList;

public class AssignReminderFragment extends ChooseAssigneesFragment {

    private static final String TAG = AssignReminderFragment.class.getSimpleName();

    protected static final String USERS_QUERY = "isInvited = ? AND isRemoved = ?";
    protected static final String[] USERS_QUERY_ARGUMENTS = { String.valueOf(0), String.valueOf(0) };

    /**
     * The assignee list is stored under "Assignees" only when it is non-null and non-empty;
     * otherwise the fragment still gets an empty arguments bundle, so its arguments are never
     * null.
     */
    public static AssignReminderFragment newInstance(ArrayList<String> assignees) {
        AssignReminderFragment fragment = new AssignReminderFragment();
        Bundle extras = new Bundle();
        if (assignees != null && assignees.size() != 0) {
            extras.putStringArrayList("Assignees", assignees);
        }
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected String getUsersQuery() {
        return USERS_QUERY;
    }

    @Override
    protected String[] getUsersQueryArguments() {
        return USERS_QUERY_ARGUMENTS;
    }

    @Override
    protected String getInstructionsText() {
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

}
