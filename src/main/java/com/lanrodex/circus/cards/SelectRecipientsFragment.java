/*
 * Configures the shared assignee-picker base fragment for choosing card recipients, giving it a
 * user query, its bind arguments, instruction and button strings and an analytics label.
 * newInstance packs any preselected user ids into the fragment arguments.
 */
package com.lanrodex.circus.cards;

import android.os.Bundle;

import com.brarano.cabin.R;
import com.lanrodex.circus.base.ChooseAssigneesFragment;

import java.util.ArrayList;

public class SelectRecipientsFragment extends ChooseAssigneesFragment {
    private static final String TAG = SelectRecipientsFragment.class.getSimpleName();
    /**
     * Three placeholders: the current user's id, then the isInvited and isRemoved values.
     */
    protected static final String USERS_QUERY = "id <> ? AND isInvited = ? AND isRemoved = ?";

    public static SelectRecipientsFragment newInstance(ArrayList<String> userIds) {
        SelectRecipientsFragment fragment = new SelectRecipientsFragment();

        Bundle args = new Bundle();
        // A null or empty list leaves the Assignees key out, but an arguments bundle is still set.
        if (userIds != null && userIds.size() != 0) {
            args.putStringArrayList("Assignees", userIds);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getUsersQuery() {
        return USERS_QUERY;
    }

    @Override
    protected String[] getUsersQueryArguments() {
        // The order must match the placeholders in USERS_QUERY, so the current user is excluded
        // and only rows with both flags equal to 0 match.
        return new String[]{
                mCurrentUser.getId(),
                String.valueOf(0), /* isInvited */
                String.valueOf(0) /* isRemoved */
        };
    }

    @Override
    protected String getInstructionsText() {
        // getActivity() is null until the fragment is attached, so these getters need an attached
        // fragment.
        return getActivity().getString(R.string.create_card_recipients_instructions);
    }

    @Override
    protected String getDefaultButtonText() {
        return getActivity().getString(R.string.create_card_recipients_default);
    }

    @Override
    protected String getFamilyListTitleText() {
        return getActivity().getString(R.string.create_card_recipients_select);
    }

    @Override
    protected String getAnalyticsComponent() {
        return "cards";
    }
}
