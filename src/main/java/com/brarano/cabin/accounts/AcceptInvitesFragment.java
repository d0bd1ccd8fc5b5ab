package com.brarano.cabin.accounts;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.api.v2.model.impl.PendingInviteDetails;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinOnboardingFragment;
import com.brarano.cabin.groups.AcceptInviteTask;
import com.brarano.cabin.groups.GroupCreationListener;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusAnimationUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding step that lists the user's pending group invites with accept and decline buttons,
 * plus a footer button that creates a new group instead.
 */
public class AcceptInvitesFragment extends CabinOnboardingFragment {

    private static final String TAG = AcceptInvitesFragment.class.getSimpleName();

    protected static final String ARGUMENT_PENDING_INVITES = "ArgumentPendingInvites";

    protected ListView mInvitesList;

    protected View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionClicked();
        }
    };
    protected View mCreateGroupButton;

    /**
     * The list is put into the arguments only when it is non-empty. Otherwise the key is absent
     * and onCreateView reads null for the invite list.
     */
    public static AcceptInvitesFragment newInstance(ArrayList<PendingInviteDetails> pendingInviteDetailsList) {
        AcceptInvitesFragment acceptInvitesFragment = new AcceptInvitesFragment();

        Bundle args = new Bundle();
        if (pendingInviteDetailsList != null && pendingInviteDetailsList.size() > 0) {
            args.putParcelableArrayList(ARGUMENT_PENDING_INVITES, pendingInviteDetailsList);
        }

        acceptInvitesFragment.setArguments(args);
        return acceptInvitesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView is itself the layout's root view, so it is cast and returned directly.
        mInvitesList = (ListView) inflater.inflate(R.layout.fragment_accept_invites, null);

        // inflate the footer of this listview containing a button for creating a group
        View footer = inflater.inflate(R.layout.accept_invites_footer, null);
        mCreateGroupButton = footer.findViewById(R.id.accept_invites_create_group);
        mCreateGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof CabinSignupActivity) {
                    ((CabinSignupActivity) getActivity()).onCreateGroupAfterAcceptingInvites();
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "create_group_from_accept_invites", null);
                    FlurryAgent.logEvent("Signup_CreateGroupFromAcceptInvites");
                }
            }
        });
        // The footer is added before setAdapter, as older platform versions require for ListView
        // header and footer views.
        mInvitesList.addFooterView(footer);

        ArrayList<PendingInviteDetails> pendingInvites = getArguments().getParcelableArrayList(ARGUMENT_PENDING_INVITES);

        InvitesToAcceptAdapter adapter = new InvitesToAcceptAdapter(
                getActivity(),
                pendingInvites,
                mActionClickListener);
        mInvitesList.setAdapter(adapter);

        return mInvitesList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title and action are set only while hosted by a GroupCreationListener. The action
        // starts as the plain label and switches to the done label once an invite is accepted.
        if (getActivity() instanceof GroupCreationListener) {
            setTitle(R.string.signup_invites_title)
                    .setAction(R.string.signup_invites_action, mActionClickListener);
        }
    }

    public void onInvitationAccepted() {
        if (getActivity() instanceof GroupCreationListener) {
            setTitle(R.string.signup_invites_title)
                    .setAction(R.string.signup_invites_action_done, mActionClickListener);
        }
    }

    /**
     * Finishes the invite step. It takes effect only inside CabinSignupActivity and does nothing
     * in other hosts.
     */
    protected void onActionClicked() {
        if (getActivity() != null && getActivity() instanceof CabinSignupActivity) {
            ((CabinSignupActivity) getActivity()).onCompletedAcceptInvites();
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "accept_invites_done", null);
            FlurryAgent.logEvent("Signup_AcceptInvitesDone");
        }
    }

    protected class InvitesToAcceptAdapter extends ArrayAdapter<PendingInviteDetails> {

        protected View.OnClickListener mActionClickListener;

        public InvitesToAcceptAdapter(Context context, List<PendingInviteDetails> objects, View.OnClickListener actionClickListener) {
            // A resource id of -1 is passed because getView below always inflates its own row
            // layout and never uses the ArrayAdapter default.
            super(context, -1, objects);

            mActionClickListener = actionClickListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Listeners are wired once per inflated row. The row being shown is identified through
            // the button tags set below, so recycled rows act on their current invite.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.accept_invites_item, null);

                final ViewHolder holder = new ViewHolder();
                holder.instruction = (TextView) convertView.findViewById(R.id.accept_invites_instructions);
                holder.buttonsHolder = convertView.findViewById(R.id.accept_invites_action_buttons);
                holder.acceptButton = convertView.findViewById(R.id.accept_invites_confirm);
                holder.declineButton = convertView.findViewById(R.id.accept_invites_decline);

                holder.progressHolder = convertView.findViewById(R.id.accept_invites_progress_holder);
                holder.progressSpinner = convertView.findViewById(R.id.accept_invites_progress);
                holder.progressText = convertView.findViewById(R.id.accept_invites_completed);

                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AcceptInviteTask acceptInviteTask = new AcceptInviteTask(getContext()) {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                // The buttons are swapped for a spinner while the request runs,
                                // which stops a second tap on the same row.
                                holder.buttonsHolder.setVisibility(View.GONE);
                                holder.progressHolder.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);

                                if (result) {
                                    // show success
                                    CircusAnimationUtils.fadeInOutViews(holder.progressSpinner, holder.progressText);
                                    if (InvitesToAcceptAdapter.this.getContext() instanceof GroupCreationListener) {
                                        AcceptInvitesFragment.this.setTitle(R.string.signup_invites_title)
                                                .setAction(R.string.signup_invites_action_done, InvitesToAcceptAdapter.this.mActionClickListener);
                                    }
                                } else {
                                    // show an error depending on the network
                                    if (!mHasNetwork) {
                                        holder.buttonsHolder.setVisibility(View.VISIBLE);
                                        holder.progressHolder.setVisibility(View.GONE);
                                        Toast.makeText(
                                                InvitesToAcceptAdapter.this.getContext(),
                                                InvitesToAcceptAdapter.this.getContext().getString(R.string.signup_accept_invites_error_no_network),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        };

                        // The accept button's tag carries the invite id, and the decline button's
                        // tag carries the whole invite object.
                        String inviteId = (String) v.getTag();
                        acceptInviteTask.execute(inviteId);
                    }
                });

                holder.declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining removes the invite only from this local list. No request is
                        // sent.
                        if (v.getTag() instanceof PendingInviteDetails) {
                            // remove invite from list when clicking don't invite
                            remove((PendingInviteDetails) v.getTag());
                            notifyDataSetChanged();
                        }
                    }
                });

                convertView.setTag(holder);
            }

            PendingInviteDetails item = getItem(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.acceptButton.setTag(item.getId());
            holder.declineButton.setTag(item);

            String groupName = item.getGroupName();
            // An empty or null group name falls back to the generic default group name.
            if (TextUtils.isEmpty(groupName)) {
                groupName = getContext().getString(R.string.group_default_name);
            }

            //set the text of the instruction
            holder.instruction.setText(Html.fromHtml(getContext().getString(R.string.signup_invites_instructions, item.getInviterNickname(), groupName)));

            return convertView;
        }

        protected class ViewHolder {

            TextView instruction;

            View buttonsHolder;
            View acceptButton;
            View declineButton;

            View progressHolder;
            View progressSpinner;
            View progressText;
        }
    }

}
