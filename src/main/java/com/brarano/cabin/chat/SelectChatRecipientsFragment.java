/*
 * Adapts the shared assignee chooser to picking chat recipients. newInstance packs the group id,
 * any previously chosen users and the show-default-button flag into the fragment arguments, and
 * the overrides supply chat-specific labels and analytics. Each tracking hook logs a FlurryAgent
 * event and sends a matching "button_pressed" event under the "chat" component.
 */
package com.brarano.cabin.chat;

import android.os.Bundle;

import com.brarano.cabin.R;
import com.brarano.cabin.base.ChooseAssigneesFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class SelectChatRecipientsFragment extends ChooseAssigneesFragment
{
    private static final String TAG = SelectChatRecipientsFragment.class.getSimpleName();

    public static SelectChatRecipientsFragment newInstance(String groupId, ArrayList<String> previousUsers, boolean showAllButton)
    {
        final SelectChatRecipientsFragment fragment = new SelectChatRecipientsFragment();

        final Bundle args = new Bundle();
        args.putString("ArgumentGroupId", groupId);

        // A null or empty list leaves "Assignees" out of the arguments entirely instead of storing
        // an empty list.
        if (previousUsers != null && previousUsers.size() != 0)
        {
            args.putStringArrayList("Assignees", previousUsers);
        }

        args.putBoolean("ShowDefaultButton", showAllButton);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    protected String getInstructionsText()
    {
        // Uses getActivity(), so these text getters need the fragment to be attached to an
        // activity.
        return getActivity().getString(R.string.create_chat_recipients_instructions);
    }

    @Override
    protected String getDefaultButtonText()
    {
        // The default and selection labels reuse the card-recipient strings; only the instructions
        // text is chat-specific.
        return getActivity().getString(R.string.create_card_recipients_default);
    }

    @Override
    protected String getFamilyListTitleText()
    {
        return getActivity().getString(R.string.create_card_recipients_select);
    }

    @Override
    protected String getAnalyticsComponent()
    {
        return "chat";
    }

    @Override
    protected void onTrackDefaultButtonAnalytic()
    {
        FlurryAgent.logEvent("Chat_CreateEveryone");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed", "create_chat_with_everyone", null);
    }

    @Override
    protected void onTrackCancelButtonAnalytic()
    {
        FlurryAgent.logEvent("Chat_CancelNewChat");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed", "cancel_create_chat", null);
    }

    @Override
    protected void onTrackNextButtonAnalytic()
    {
        FlurryAgent.logEvent("Chat_NewPrivateChat");
        AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed", "create_private_chat", null);
    }
}
