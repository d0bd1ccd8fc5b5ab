package com.brarano.cabin.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.photos.CreatePhotoDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity that switches one container between a details fragment and an assignee picker, and
 * tracks whether the first assignee choice is still being made.
 */
public abstract class AssignableContentActivity extends CabinFragmentActivity {
    private static final String TAG = AssignableContentActivity.class.getSimpleName();
    public static final String DEFAULT_ASSIGNEE = "DefaultAssigneeLiteral";
    public static final String EXTRA_PRESELECTED_ASSIGNEES = "PreselectedAssignees";
    protected int mUsersInGroup;
    protected boolean mSettingInitialAssigners;
    protected ArrayList<String> mPreselectedAssignees;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize state
        mUsersInGroup = ((CircusApplication) getApplication()).getAllUsers(true).size();
        mPreselectedAssignees = null;
        if (getIntent() != null && getIntent().hasExtra(EXTRA_PRESELECTED_ASSIGNEES)) {
            mPreselectedAssignees = getIntent().getStringArrayListExtra(EXTRA_PRESELECTED_ASSIGNEES);
        }
        // Done last so subclasses overriding it can read mPreselectedAssignees.
        initSettingInitialAssignersState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // give low level fragment to handle its results
        if ((CreatePhotoDialogFragment.isRequestTakePhoto(requestCode) || CreatePhotoDialogFragment.isRequestPickImage(requestCode))
                && getDetailsFragment() != null) {
            getDetailsFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(getFragmentContainer());
        // Assignee and details fragments are matched by class rather than identity, since the
        // getters may return new instances.
        // A null details fragment (CreateChatActivity) is matched by identity only.
        Fragment detailsFragment = getDetailsFragment();
        if (mUsersInGroup < 2 && (currentFragment == detailsFragment || (currentFragment != null
                && detailsFragment != null && detailsFragment.getClass().equals(currentFragment.getClass())))) {
            // Nothing to assign if there's no one in this group
            super.onBackPressed();
        } else if (currentFragment != null && getAssigneeFragment().getClass().equals(currentFragment.getClass())) {
            // user inside getAssigneeFragment, switch to getDetailsFragment.
            if (!mSettingInitialAssigners && getDetailsFragment() != null) {
                getReplaceTransaction().replace(getFragmentContainer(), getDetailsFragment()).commit();
            } else {
                // back out of the activity while the initial assigners are being set
                super.onBackPressed();
            }
        } else if (currentFragment != null && getDetailsFragment().getClass().equals(currentFragment.getClass())) {
            // user inside details fragment
            if (isEditingContent() || hasPreselectedAssignees()) {
                // inside details if editing content, so just back out of the activity
                super.onBackPressed();
            } else {
                try {
                    getReplaceTransaction().replace(getFragmentContainer(), getAssigneeFragment()).commit();
                    // Set only after commit returns, so a failed commit leaves the flag unchanged.
                    mSettingInitialAssigners = true;
                } catch (IllegalStateException ise) {
                    // The commit fails if the back press arrives after onSaveInstanceState.
                    Log.w(TAG, "Could not replace fragment", ise);
                }
            }
        }
    }

    protected abstract Fragment getDetailsFragment();

    protected abstract Fragment getAssigneeFragment();

    protected abstract int getFragmentContainer();

    protected abstract void updateDetailsFragment(HashSet<String> assignees);

    protected abstract void updateAssigneeFragment(ArrayList<String> orderedAssignees);

    /**
     * Called from the getAssigneeFragment
     * @param newAssignees users that will be assigned to this content.
     */
    public void onFinishAssigningUsers(HashSet<String> newAssignees) {
        // Cleared even on a null result, so the next Back from the picker goes to details instead
        // of leaving the activity.
        mSettingInitialAssigners = false;

        // A null set means the picker was left without a choice; the current fragment stays.
        if (newAssignees != null) {
            updateDetailsFragment(newAssignees);
            getReplaceTransaction().replace(getFragmentContainer(), getDetailsFragment()).commit();
        }
    }

    /**
     * Called from the getDetailsFragment to edit the list of users to assign
     */
    public void editAssignees(HashSet<String> assignees) {
        // Copies the set into a list because the picker takes an ordered list; the order is
        // whatever the set iterates in.
        ArrayList<String> orderedAssignees = new ArrayList<String>();
        orderedAssignees.addAll(assignees);
        updateAssigneeFragment(orderedAssignees);
        // switch to the assignee fragment
        getReplaceTransaction().replace(getFragmentContainer(), getAssigneeFragment()).commit();
    }

    protected void initSettingInitialAssignersState() {
        mSettingInitialAssigners = true;
    }

    protected boolean isEditingContent() {
        return false;
    }

    protected boolean hasPreselectedAssignees() {
        return (getIntent() != null && getIntent().hasExtra(EXTRA_PRESELECTED_ASSIGNEES));
    }

    protected FragmentTransaction getReplaceTransaction() {
        return getSupportFragmentManager().beginTransaction();
    }
}
