/*
 * Lists the users held in a user store, minus the current user and anyone already invited in the
 * create-group details argument, sorted by nickname. Tapping a row toggles that user in a
 * selection keyed by lower-cased email, and the adapter reads that selection back through
 * isEmailSelected to draw names and checkmarks. The done button and the action bar action both
 * turn the selection into invitees, ask for confirmation through a dialog when some look like
 * iOS-only users, and then pass the invitees to the activity if it is a GroupInviteListener.
 */
package com.brarano.cabin.groups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.model.Client;
import com.brarano.api.model.Invitee;
import com.brarano.api.model.impl.InviteeImpl;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinOnboardingFragment;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Screen that lists all existing users of Cabin (as it exists in {@link com.brarano.cabin.users.UserStore}).
 * Users may be invited to a group currently being created (passed from the caller)
 * through this screen.
 */
public class InviteCabinMembersFragment extends CabinOnboardingFragment implements
        PossibleiOSInviteFragment.OnPossibleiOSInviteResponse {
    private static final String TAG = InviteCabinMembersFragment.class.getSimpleName();
    protected ListView mCabinUsersList;
    protected UserStore mUserStore;
    /**
     * Filtered, sorted list that backs the adapter; it is replaced whenever the user store reports
     * an update.
     */
    protected List<CabinUser> mAllUsers;
    /**
     * Keyed by lower-cased email, so a user's selection survives the adapter being rebuilt, since
     * the key does not depend on list position.
     */
    protected Hashtable<String, CabinUser> mSelectedUsers;
    /**
     * Rebuilt by onCheckSelection; onSaveSelection sends whatever it holds, so a save only
     * reflects the selection after a check has run.
     */
    protected List<Invitee> mInvitees;
    protected InviteCabinMembersFragmentAdapter mAdapter;
    /**
     * Set in onCreateView before the user store loads, because the update callback compares every
     * user ID against it.
     */
    protected String mCurrentUserId;

    /**
     * Create a fragment for inviting Cabin members to the given create group details.
     *
     * @param details Details for current group
     * @return InviteCabinMembersFragment with passed parcelable stored in fragment arguments
     */
    public static InviteCabinMembersFragment newInstance(CreateGroupDetails details) {
        InviteCabinMembersFragment fragment = new InviteCabinMembersFragment();
        Bundle args = new Bundle();
        // The key here must match the one read in onUsersUpdated, or existing invitees will not be
        // filtered out.
        args.putParcelable("ArgumentCreateGroupDetails", details);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set up defaults
     */
    public InviteCabinMembersFragment() {
        super();

        // Created up front so isEmailSelected and onSaveSelection work before any user has been
        // selected or checked.
        mSelectedUsers = new Hashtable<>();
        mInvitees = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
        View contentView = inflater.inflate(R.layout.fragment_invite_cabin_members, null);
        mCabinUsersList = (ListView) contentView.findViewById(R.id.group_create_invites_cabin_list);
        mCabinUsersList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                // Taps that arrive while the fragment has no activity are ignored.
                if (getActivity() != null) {
                    CabinUser user = mAdapter.getItem(position);
                    String email = user.getEmail().toLowerCase();
                    if (mSelectedUsers.containsKey(email)) {
                        mSelectedUsers.remove(email);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                "groups",
                                "button_pressed",
                                "invite_cabin_unselect_user", null);
                        FlurryAgent.logEvent("Invite_UnselectCabinMember");
                    } else {
                        mSelectedUsers.put(email, user);
                        AnalyticsHelper.sendEvent(mAnalyticsTracker,
                                "groups",
                                "button_pressed",
                                "invite_cabin_select_user", null);
                        FlurryAgent.logEvent("Invite_SelectCabinMember");
                    }
                    // Redraws rows so the changed name colour and checkmark show.
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        mUserStore = new UserStore(getActivity(), getLoaderManager())
                .registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
            @Override
            public void onUsersUpdated(Hashtable<String, CabinUser> users) {
                // Each update starts from an empty list, so users removed from the store disappear
                // from the screen.
                mAllUsers = new ArrayList<>();
                HashSet<String> existingInvites = new HashSet<>();

                // Emails already invited through the passed details are collected in lower case so
                // they can be excluded below.
                if (getArguments() != null
                        && getArguments().containsKey("ArgumentCreateGroupDetails")) {
                    CreateGroupDetails args = getArguments().getParcelable(
                            "ArgumentCreateGroupDetails");
                    List<Invitee> invitees = args.getInvitees();

                    for (Invitee invitee : invitees) {
                        existingInvites.add(invitee.getEmail().toLowerCase());
                    }
                }
                // A user is shown only if not already invited and not the current user; for
                // example, with store users A (current), B (already invited) and C, only C is
                // listed.
                for (CabinUser user : users.values()) {
                    if (!existingInvites.contains(user.getEmail().toLowerCase())
                            && !mCurrentUserId.equals(user.getId())) {
                        mAllUsers.add(user);
                    }
                }

                // Sorted by nickname ignoring case, so "bob" comes before "Carol".
                Collections.sort(mAllUsers, new Comparator<CabinUser>() {
                    @Override
                    public int compare(CabinUser user1, CabinUser user2) {
                        return user1.getNickname().compareToIgnoreCase(user2.getNickname());
                    }
                });
                // A fresh adapter replaces any previous one; selection state lives in the
                // fragment, so it carries over.
                mAdapter = new InviteCabinMembersFragmentAdapter(getActivity(), InviteCabinMembersFragment.this,
                        mAllUsers);
                mCabinUsersList.setAdapter(mAdapter);
            }
        }).load();

        View doneButton = contentView.findViewById(R.id.group_create_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the same selection flow as the action bar action set in
                // onActivityCreated.
                onCheckSelection();
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "groups",
                        "button_pressed",
                        "selected_existing_cabin_members_button", null);
                FlurryAgent.logEvent("Invite_SelectCabinMembersDone");
            }
        });

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.group_create_invites_cabin_title)
                .setAction(R.string.group_create_invites_cabin_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckSelection();
                AnalyticsHelper.sendEvent(mAnalyticsTracker,
                        "groups",
                        "button_pressed",
                        "selected_existin_cabin_members_actionbar", null);
                FlurryAgent.logEvent("Invite_SelectCabinMembersActionbar");
            }
        });
    }

    /**
     * Collect the selected users as invitees, asking for confirmation of possible iOS users
     * before saving.
     */
    protected void onCheckSelection() {
        // Invitee order follows the selected-users table, not the on-screen list order.
        mInvitees = new ArrayList<>();
        List<Invitee> possibleiOSClients = new ArrayList<>();

        for (CabinUser user : mSelectedUsers.values()) {
            Invitee invitee = new InviteeImpl(user.getEmail(), user.getNickname());
            mInvitees.add(invitee);

            // Users whose only client is an iOS device are flagged as possible iOS users.
            List<Client> clients = user.getClients();
            // A user with exactly one client of type ios is flagged; one with both an iOS and an
            // Android client is not.
            if (clients.size() == 1 && clients.get(0).getType() == Client.ClientType.ios) {
                Log.d(TAG, user.getNickname() + " is possible iOS user");
                possibleiOSClients.add(invitee);
            }
        }

        if (!possibleiOSClients.isEmpty()) {
            // The dialog gets only the flagged invitees, but its reply comes back through
            // onContinue, which saves the full mInvitees list.
            PossibleiOSInviteFragment dialog = PossibleiOSInviteFragment.newInstance(true,
                    possibleiOSClients.toArray(new InviteeImpl[0]));
            dialog.show(getChildFragmentManager(), "dialog");
        } else {
            // With no flagged users there is nothing to confirm, so the selection is sent straight
            // away.
            onSaveSelection();
        }
    }

    /**
     * Send the selected invitees to the activity
     */
    protected void onSaveSelection() {
        // Nothing is sent when nothing is selected or when the host activity does not implement
        // GroupInviteListener.
        if (getActivity() instanceof GroupInviteListener && !mInvitees.isEmpty()) {
            ((GroupInviteListener)getActivity()).onSelectedCabinUsers(mInvitees);
        }
    }

    /**
     * Is the given user's email currently selected?
     *
     * @param email Email to test
     * @return True if email is selected, false otherwise
     */
    public boolean isEmailSelected(String email) {
        // Callers must pass the email already lower-cased, as the keys are.
        return mSelectedUsers.containsKey(email);
    }

    @Override
    public void onContinue(boolean isFinishingInvites, ArrayList<Invitee> invitee) {
        // The invitee list from the dialog is not used; a true flag sends the invitees gathered in
        // onCheckSelection.
        if (isFinishingInvites) {
            onSaveSelection();
        }
    }

    /**
     * Cancelling leaves the selection in place, so the user can change it and press done again.
     */
    @Override
    public void onCancel() {}

    /**
     * Adapter for viewing lists of Cabin users.
     */
    protected static class InviteCabinMembersFragmentAdapter extends ArrayAdapter<CabinUser> {
        /**
         * Kept so each row can ask the fragment whether its user is selected.
         */
        protected InviteCabinMembersFragment mFragment;
        protected int mSelectedNameColor;
        protected int mDefaultNameColor;

        public InviteCabinMembersFragmentAdapter(Context context, InviteCabinMembersFragment fragment, List<CabinUser> objects) {
            // No layout resource is given because getView inflates its own row layout.
            super(context, -1, objects);
            mFragment = fragment;
            mSelectedNameColor = getContext().getResources().getColor(R.color.group_create_invites_cabin_selected);
            mDefaultNameColor = getContext().getResources().getColor(R.color.group_create_invites_cabin_default);
        }

        /**
         * Each item should be displayed with its name and corresponding email
         * as second-row text.
         */
        @SuppressWarnings("deprecation")
        @Override
        @SuppressLint("DefaultLocale")
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // New rows get a ViewHolder stored as their tag; recycled rows reuse it to skip
            // repeated view lookups.
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.group_create_invites_cabin_item, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.name);
                viewHolder.email = (TextView) rowView.findViewById(R.id.email);
                viewHolder.checkbox = (ImageView) rowView.findViewById(R.id.checkbox);
                rowView.setTag(viewHolder);
            }

            CabinUser user = getItem(position);
            ViewHolder holder = (ViewHolder) rowView.getTag();

            holder.name.setText(user.getNickname());
            holder.email.setText(user.getEmail());

            // Lower-cased here so the lookup matches the keys written by the click listener.
            if (mFragment.isEmailSelected(user.getEmail().toLowerCase())) {
                holder.name.setTextColor(mSelectedNameColor);
                holder.checkbox.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark));
            } else {
                holder.name.setTextColor(mDefaultNameColor);
                // Recycled rows may still carry a checkmark from another user, so unselected rows
                // clear it explicitly.
                holder.checkbox.setImageDrawable(null);
            }

            return rowView;
        }

        private static class ViewHolder {
            TextView name;
            TextView email;
            ImageView checkbox;
        }
    }
}
