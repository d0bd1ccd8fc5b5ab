/*
 * A screen for choosing assignees: it lists family members, and the user either toggles specific
 * people or presses a button for the single default-assignee literal. Subclasses supply the header
 * texts and analytics hooks, and may override showSelf. The fragment's arguments bundle is its
 * shared state: it seeds the starting selection and group filter, and onDetach writes the
 * selection back, so a later onCreateView on the same instance restores it. A UserStore loaded in
 * onCreateView feeds every user update through updateUsers, which filters and sorts the rows. The
 * Next and default buttons both pass a set to the host, which must be an
 * AssignableContentActivity.
 */
package com.brarano.cabin.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.UserGroupData;
import com.brarano.cabin.R;
import com.brarano.cabin.tasks.FamilyListAdapter;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.users.UserStore;
import com.brarano.cabin.utils.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * The arguments bundle must be set before the view is created, because onCreateView, updateUsers
 * and onDetach all read it without a null check.
 */
public abstract class ChooseAssigneesFragment extends CabinFragment {

    private static final String TAG = ChooseAssigneesFragment.class.getSimpleName();

    /**
     * Holds a string ArrayList of user ids: the preselection on the way in, and the latest
     * selection after onDetach.
     */
    protected static final String BUNDLE_ASSIGNEES = "Assignees";
    protected static final String BUNDLE_GROUP_ID = "ArgumentGroupId";
    protected static final String BUNDLE_SHOW_DEFAULT_BUTTON = "ShowDefaultButton";

    /**
     * Set in onAttach, which runs before onCreateView, so it is ready for the filtering and
     * sorting in updateUsers.
     */
    protected String mCurrentUserId;

    protected UserStore mUserStore;

    protected Button mDefaultAssignees;
    protected ListView mFamilyList;
    /**
     * Owns the selection state; it is created in onCreateView, so onDetach assumes the view was
     * created at least once.
     */
    protected FamilyListAdapter mFamilyAdapter;

    protected Button mNextButton, mCancelButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCurrentUserId = CurrentUserHelper.getCurrentUserId(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the XML that describes our top-level layout for the fragment.
        View rootView = inflater.inflate(R.layout.fragment_choose_assignees, null);

        // Set up the list header.
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.family_members_list_header, null);
        ((TextView) header.findViewById(R.id.choose_assignee_instructions)).setText(getInstructionsText());

        mDefaultAssignees = (Button) header.findViewById(R.id.default_assignee);
        mDefaultAssignees.setText(getDefaultButtonText());
        mDefaultAssignees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assign the default assignee literal instead of specific members.
                mFamilyAdapter.clearSelectedMembers();
                HashSet<String> defaultAssignees = new HashSet<String>();
                defaultAssignees.add(AssignableContentActivity.DEFAULT_ASSIGNEE);
                ((AssignableContentActivity) getActivity()).onFinishAssigningUsers(defaultAssignees);

                onTrackDefaultButtonAnalytic();
            }
        });
        // Callers that leave the key out keep the default button.
        if (!getArguments().getBoolean(BUNDLE_SHOW_DEFAULT_BUTTON, true)) {
            mDefaultAssignees.setVisibility(View.GONE);
        }

        mFamilyList = (ListView) rootView.findViewById(R.id.family_members);
        ((TextView) header.findViewById(R.id.family_title_text)).setText(getFamilyListTitleText());
        mFamilyList.addHeaderView(header);
        mFamilyAdapter = new FamilyListAdapter(getActivity());
        // Without the key the list starts with nothing selected.
        if (getArguments().containsKey(BUNDLE_ASSIGNEES)) {
            mFamilyAdapter.selectMembers(getArguments().getStringArrayList(BUNDLE_ASSIGNEES));
        }
        mFamilyList.setAdapter(mFamilyAdapter);
        mFamilyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row takes list position 0, so adapter positions are one less.
                int adapterPosition = position - mFamilyList.getHeaderViewsCount();
                // A tap on the header row gives -1 here and is ignored.
                if (adapterPosition < 0) {
                    return;
                }
                String userId = mFamilyAdapter.getUserId(adapterPosition);
                // Each tap toggles the row and sends a matching add or remove event.
                if (mFamilyAdapter.isSelectedMember(userId)) {
                    mFamilyAdapter.deselectMember(userId);
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed",
                            "remove_assignee", null);
                } else {
                    mFamilyAdapter.selectMember(userId);
                    AnalyticsHelper.sendEvent(mAnalyticsTracker, getAnalyticsComponent(), "button_pressed",
                            "add_assignee", null);
                }
                // Keeps the default button and specific picks apart: selecting one member makes
                // the size 1 and disables it, and deselecting that member makes it 0 and enables
                // it again.
                mDefaultAssignees.setEnabled(mFamilyAdapter.getSelectedMembers().size() == 0);
            }
        });

        mNextButton = (Button) rootView.findViewById(R.id.positive_button);
        mNextButton.setText(R.string.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AssignableContentActivity) getActivity()).onFinishAssigningUsers(mFamilyAdapter.getSelectedMembers());

                onTrackNextButtonAnalytic();
            }
        });

        mCancelButton = (Button) rootView.findViewById(R.id.negative_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked before the host's back routing runs, since that routing may replace this
                // fragment or finish the activity.
                onTrackCancelButtonAnalytic();
                getActivity().onBackPressed();
            }
        });

        // Matches the preselection: if the arguments carried any ids, the default button starts
        // disabled.
        mDefaultAssignees.setEnabled(mFamilyAdapter.getSelectedMembers().size() == 0);

        // Both callbacks rebuild the list from the full user table, so a group-data update can add
        // members that the earlier users update skipped.
        mUserStore = new UserStore(getActivity(), getLoaderManager())
                .registerCallbacks(new UserStore.UserStoreCallbacksAdapter() {
                    @Override
                    public void onUsersUpdated(Hashtable<String, CabinUser> allUsers) {
                        updateUsers(allUsers);
                    }

                    @Override
                    public void onUserGroupDataUpdated(Hashtable<String, CabinUser> allUsers) {
                        updateUsers(allUsers);
                    }
                }).load();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Copied into a list because the bundle key holds an ArrayList; the order is the set's
        // iteration order.
        ArrayList<String> assignedMembers = new ArrayList<String>();
        assignedMembers.addAll(mFamilyAdapter.getSelectedMembers());
        getArguments().putStringArrayList(BUNDLE_ASSIGNEES, assignedMembers);
    }

    /**
     * Lists the members of the "ArgumentGroupId" group (every user when no group is given), the
     * current user first when {@link #showSelf()} allows it, then the others by nickname.
     */
    protected void updateUsers(Hashtable<String, CabinUser> allUsers) {
        // A null or empty id turns off group filtering, so every user passes that check.
        String groupId = getArguments().getString(BUNDLE_GROUP_ID);
        List<CabinUser> users = new ArrayList<CabinUser>();
        for (CabinUser user : allUsers.values()) {
            // The current user is dropped unless showSelf returns true.
            if (user.getId().equals(mCurrentUserId) && !showSelf()) {
                continue;
            }
            // Group data arrives after the users; until then a group member cannot be told apart.
            if (!TextUtils.isEmpty(groupId)) {
                UserGroupData groupData = user.getGroupDataFor(groupId);
                // Users with no data for the group, or only an invitation to it, are left out.
                if (groupData == null || groupData.isInvited()) {
                    continue;
                }
            }
            users.add(user);
        }
        // Sorts the current user first, then by nickname ignoring case; for example self "Zed"
        // with "bob" and "Amy" gives Zed, Amy, bob.
        Collections.sort(users, new Comparator<CabinUser>() {
            @Override
            public int compare(CabinUser lhs, CabinUser rhs) {
                boolean lhsSelf = lhs.getId().equals(mCurrentUserId);
                if (lhsSelf != rhs.getId().equals(mCurrentUserId)) {
                    // Reached only when exactly one side is the current user.
                    return lhsSelf ? -1 : 1;
                }
                // String.valueOf turns a null nickname into "null", so it sorts by that text
                // instead of throwing.
                return String.valueOf(lhs.getNickname()).compareToIgnoreCase(String.valueOf(rhs.getNickname()));
            }
        });
        // Replaces the adapter's rows wholesale; the selection is kept separately in the adapter.
        mFamilyAdapter.updateData(users);
    }

    /**
     * @return true if the current user is listed among the members to choose from
     */
    protected boolean showSelf() {
        return false;
    }

    /**
     * The three track hooks run from the default, cancel and Next click handlers.
     */
    protected abstract void onTrackDefaultButtonAnalytic();

    protected abstract void onTrackCancelButtonAnalytic();

    protected abstract void onTrackNextButtonAnalytic();

    /**
     * The text hooks are read once, while the view is being built.
     */
    protected abstract String getFamilyListTitleText();

    protected abstract String getDefaultButtonText();

    /**
     * Passed to AnalyticsHelper with each add or remove event.
     */
    protected abstract String getAnalyticsComponent();

    protected abstract String getInstructionsText();
}
