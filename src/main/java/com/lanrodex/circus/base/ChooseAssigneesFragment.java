package com.lanrodex.circus.base;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.tasks.FamilyListAdapter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lets the user pick family members, or a single default-assignee literal, and hands the result to
 * the AssignableContentActivity host; the host must be that type or the casts fail.
 */
public abstract class ChooseAssigneesFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ChooseAssigneesFragment.class.getSimpleName();

    protected static final String BUNDLE_ASSIGNEES = "Assignees";

    /**
     * "_id" is included because cursor adapters need that column.
     */
    protected static final String[] USERS_PROJECTION = {
            "_id", "id",
            "nickName", "email",
            "profilePhoto"
    };

    protected CircusUser mCurrentUser;

    protected Button mDefaultAssignees;
    protected ListView mFamilyList;
    protected FamilyListAdapter mFamilyAdapter;

    protected Button mNextButton, mCancelButton;

    private static final int LOADER_USERS = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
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
                // The literal stands in for any specific member, which is why the selection was
                // cleared first.
                defaultAssignees.add(AssignableContentActivity.DEFAULT_ASSIGNEE);
                ((AssignableContentActivity) getActivity()).onFinishAssigningUsers(defaultAssignees);

                EasyTracker.getTracker().sendEvent(getAnalyticsComponent(), "button_pressed",
                        "assign_default", null);
            }
        });

        mFamilyList = (ListView) rootView.findViewById(R.id.family_members);
        ((TextView) header.findViewById(R.id.family_title_text)).setText(getFamilyListTitleText());
        mFamilyList.addHeaderView(header);
        mFamilyAdapter = new FamilyListAdapter(getActivity(), null);
        // getArguments() must be non-null: this reads it here and writes it in onDetach, so
        // callers must always set arguments.
        if (getArguments().containsKey(BUNDLE_ASSIGNEES)) {
            mFamilyAdapter.selectMembers(getArguments().getStringArrayList(BUNDLE_ASSIGNEES));
        }
        mFamilyList.setAdapter(mFamilyAdapter);
        mFamilyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String userId = mFamilyAdapter.getUserId(position);
                if (mFamilyAdapter.isSelectedMember(userId)) {
                    mFamilyAdapter.deselectMember(userId);
                    EasyTracker.getTracker().sendEvent(getAnalyticsComponent(), "button_pressed",
                            "remove_assignee", null);
                } else {
                    mFamilyAdapter.selectMember(userId);
                    EasyTracker.getTracker().sendEvent(getAnalyticsComponent(), "button_pressed",
                            "add_assignee", null);
                }
                // The default button is usable only while no member is picked, keeping the literal
                // and explicit members apart.
                mDefaultAssignees.setEnabled(mFamilyAdapter.getSelectedMembers().size() == 0);
            }
        });

        mNextButton = (Button) rootView.findViewById(R.id.positive_button);
        mNextButton.setText(R.string.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AssignableContentActivity) getActivity()).onFinishAssigningUsers(mFamilyAdapter.getSelectedMembers());

                EasyTracker.getTracker().sendEvent(getAnalyticsComponent(), "button_pressed",
                        "finish_assign", null);
            }
        });

        mCancelButton = (Button) rootView.findViewById(R.id.negative_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent(getAnalyticsComponent(), "button_pressed",
                        "cancel_assign", null);
                // Cancel goes through the host's back routing, which may return to details or
                // leave the activity.
                getActivity().onBackPressed();
            }
        });

        getLoaderManager().initLoader(LOADER_USERS, null, this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getTracker().sendView(TAG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Saves the selection into the arguments so a re-created view reselects the same members.
        ArrayList<String> assignedMembers = new ArrayList<String>();
        assignedMembers.addAll(mFamilyAdapter.getSelectedMembers());
        getArguments().putStringArrayList(BUNDLE_ASSIGNEES, assignedMembers);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            // Sorting by "id = '<current>' DESC" puts the current user's row (true) first; with no
            // user the comparison is against 0.
            case LOADER_USERS: {
                // Current user first, then the others by nickname
                loader = new CursorLoader(getActivity(), CircusContentContract.Users.CONTENT_URI,
                        USERS_PROJECTION, getUsersQuery(), getUsersQueryArguments(),
                        new StringBuilder("id").append(" = '").append(mCurrentUser != null ? mCurrentUser.getId() : 0)
                                .append("' DESC, LOWER(")
                                .append("nickName").append(") ASC").toString());
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case ChooseAssigneesFragment.LOADER_USERS: {
                // An empty cursor is ignored, so the adapter keeps any earlier rows.
                if (cursor != null && cursor.moveToFirst()) {
                    mFamilyAdapter.changeCursor(cursor);
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    protected abstract String getFamilyListTitleText();

    protected abstract String getDefaultButtonText();

    protected abstract String getUsersQuery();

    protected abstract String[] getUsersQueryArguments();

    protected abstract String getAnalyticsComponent();

    protected abstract String getInstructionsText();
}
