/*
 * Drives a two-step flow in which a details fragment and an assignee-choosing fragment replace
 * each other in one container. onFinishAssigningUsers moves from the chooser to the details
 * screen, and editAssignees moves back. Back presses are routed from the current fragment, the
 * group size counted in onCreate, mSettingInitialAssigners and the preselection extra. Subclasses
 * supply the fragments, the container id and the hooks that pass assignees into each fragment.
 */
package com.lanrodex.circus.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.photos.CreatePhotoDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class AssignableContentActivity extends CabinSherlockFragmentActivity {

    private static final String TAG = AssignableContentActivity.class.getSimpleName();

    /**
     * Having the extra at all, even with an empty list, counts as preselected in
     * hasPreselectedAssignees.
     */
    public static final String EXTRA_PRESELECTED_ASSIGNEES = "PreselectedAssignees";
    /**
     * Placed alone in the result set to mean "default assignee" instead of user ids.
     */
    public static final String DEFAULT_ASSIGNEE = "DefaultAssigneeLiteral";

    /**
     * True while the chooser is the first step, so back from it leaves the activity; once
     * assignees are chosen it is false, and back returns to details.
     */
    protected boolean mSettingInitialAssigners;
    /**
     * Counted once in onCreate and not refreshed later.
     */
    protected int mUsersInGroup;
    protected ArrayList<String> mPreselectedAssignees;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUsersInGroup = ((CircusApplication) getApplication()).getAllUsers(true).size();
        mPreselectedAssignees = null;
        // Left null when the intent has no such extra.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_PRESELECTED_ASSIGNEES))
            mPreselectedAssignees = getIntent().getStringArrayListExtra(EXTRA_PRESELECTED_ASSIGNEES);

        // Called last so that an override can rely on the fields set above.
        initSettingInitialAssignersState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only camera and gallery results are forwarded, and only when a details fragment exists.
        if ((CreatePhotoDialogFragment.isRequestTakePhoto(requestCode) || CreatePhotoDialogFragment.isRequestPickImage(requestCode)) && getDetailsFragment() != null) {
            // Resend result to the details fragment to handle
            getDetailsFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(getFragmentContainer());
        Fragment detailsFragment = getDetailsFragment();
        // Matches the details fragment by identity or by class; with fewer than two users there is
        // no one else to pick, so back leaves the activity.
        if (mUsersInGroup < 2 && (currentFragment == detailsFragment || (currentFragment != null
                && detailsFragment != null && detailsFragment.getClass().equals(currentFragment.getClass())))) {
            // Bubble back press event if there are less than two users in group since there's only one available assignee
            super.onBackPressed();
        } else if (currentFragment != null && getAssigneeFragment().getClass().equals(currentFragment.getClass())) {
            // A chooser shown as the first step leaves on back; one opened from the details screen
            // returns to it.
            if (mSettingInitialAssigners) {
                super.onBackPressed();
            } else {
                // Assignee fragment was shown and came from details fragment; go back to the details fragment
                getReplaceTransaction().replace(getFragmentContainer(), getDetailsFragment()).commit();
            }
        } else if (currentFragment != null && getDetailsFragment().getClass().equals(currentFragment.getClass())) {
            // Details fragment was shown.
            if (isEditingContent()) {
                // Editing existing content leaves directly instead of stepping back to the
                // chooser.
                super.onBackPressed();
            } else if (hasPreselectedAssignees()) {
                // Skip the choose assignees fragment
                super.onBackPressed();
            } else {
                // New content with no preselection steps back to the chooser, which again counts
                // as the first step, so a further back leaves.
                getReplaceTransaction().replace(getFragmentContainer(), getAssigneeFragment()).commit();
                mSettingInitialAssigners = true;
            }
        }
    }

    public void onFinishAssigningUsers(HashSet<String> newAssignees) {
        // Cleared even when the set is null.
        mSettingInitialAssigners = false;

        // A null set skips both the update and the navigation.
        if (newAssignees != null) {
            updateDetailsFragment(newAssignees);

            getReplaceTransaction()
                    .replace(getFragmentContainer(), getDetailsFragment())
                    .commit();
        }
    }

    public void editAssignees(HashSet<String> assignees) {
        // Copied into a list for the chooser; its order is the set's iteration order.
        ArrayList<String> orderedAssignees = new ArrayList<String>();
        orderedAssignees.addAll(assignees);

        updateAssigneeFragment(orderedAssignees);

        getReplaceTransaction()
                .replace(getFragmentContainer(), getAssigneeFragment())
                .commit();
    }

    /**
     * Set the initial state of mSettingInitialAssigners. This value indicates the initial view
     * properties that kick off the back pressed routing.
     */
    protected void initSettingInitialAssignersState() {
        // By default the activity is treated as starting on the chooser; a subclass that starts on
        // details can override this.
        mSettingInitialAssigners = true;
    }

    protected boolean isEditingContent() {
        return false;
    }

    protected boolean hasPreselectedAssignees() {
        // Checks only that the extra is present, not what the list contains.
        return (getIntent() != null && getIntent().hasExtra(EXTRA_PRESELECTED_ASSIGNEES));
    }

    protected FragmentTransaction getReplaceTransaction() {
        // Each call starts a new transaction, which the caller must commit.
        return getSupportFragmentManager().beginTransaction();
    }

    protected abstract void updateDetailsFragment(HashSet<String> newAssignees);

    protected abstract void updateAssigneeFragment(ArrayList<String> orderedAssignees);

    protected abstract int getFragmentContainer();

    protected abstract Fragment getAssigneeFragment();

    protected abstract Fragment getDetailsFragment();
}
