/*
 * Shows the name and dark type icon of a group described by a CreateGroupDetails and lets the user
 * go on to invite members or finish. The invite row calls onShowAddInviteScreen on the host
 * GroupCreationListener. The done button and the action bar action both call onSkipInvites and
 * differ only in the analytics they log. Clicks do nothing when the host does not implement the
 * listener.
 */
package com.brarano.cabin.groups;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinOnboardingFragment;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

public class CreateGroupSummaryFragment extends CabinOnboardingFragment {

    @SuppressWarnings("unused")
    private static final String TAG = CreateGroupSummaryFragment.class.getSimpleName();

    protected View mAddInvites;

    /**
     * The details go under "ArgumentCreateGroupDetails", which onCreateView reads back. A bundle
     * is always set, so getArguments is non-null when the fragment is built here.
     */
    public static CreateGroupSummaryFragment newInstance(CreateGroupDetails details) {
        CreateGroupSummaryFragment fragment = new CreateGroupSummaryFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ArgumentCreateGroupDetails", details);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This assumes arguments exist, as newInstance guarantees. Null details leave the name and
        // icon as the layout defines them.
        CreateGroupDetails details = (CreateGroupDetails) getArguments().getParcelable("ArgumentCreateGroupDetails");

        View view = inflater.inflate(R.layout.fragment_create_group_summary, null);

        TextView groupName = (TextView) view.findViewById(R.id.group_create_name);
        ImageView groupIcon = (ImageView) view.findViewById(R.id.group_create_summary_icon);

        if (details != null) {
            groupName.setText(details.getGroupName());
            // The icon comes from the details' type through GroupTypeHelper.getDarkIconId, the
            // same lookup the create screen uses for its header.
            groupIcon.setImageDrawable(getActivity().getResources().getDrawable(GroupTypeHelper.getDarkIconId(details.getType())));
        }

        mAddInvites = view.findViewById(R.id.group_create_add_invite);
        mAddInvites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is checked on every click because getActivity is null after detach, and
                // instanceof is then false.
                if (getActivity() instanceof GroupCreationListener) {
                    ((GroupCreationListener) getActivity()).onShowAddInviteScreen();
                    AnalyticsHelper.sendEvent(mAnalyticsTracker , "groups", "button_pressed", "add_invites_to_new_group", null);
                    FlurryAgent.logEvent("CreateGroup_AddInvites");
                }
            }
        });

        View doneButton = view.findViewById(R.id.group_create_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof GroupCreationListener) {
                    ((GroupCreationListener) getActivity()).onSkipInvites();
                    AnalyticsHelper.sendEvent(mAnalyticsTracker , "groups", "button_pressed", "finish_create_group_from_summary", null);
                    FlurryAgent.logEvent("CreateGroup_FinishFromSummary");
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof GroupCreationListener) {
            // setTitle returns an object that setAction can be chained on, so the title and action
            // are set in one expression. This action leads to the same onSkipInvites as the done
            // button.
            setTitle(R.string.group_create_summary_title)
                    .setAction(R.string.group_create_summary_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() instanceof GroupCreationListener) {
                                ((GroupCreationListener) getActivity()).onSkipInvites();
                                AnalyticsHelper.sendEvent(mAnalyticsTracker , "groups", "button_pressed", "skip_invite_from_summary", null);
                                FlurryAgent.logEvent("CreateGroup_SkipInvitesFromSummary");
                            }
                        }
                    });
        }
    }
}
