package com.brarano.cabin.accounts;

import android.os.Bundle;

import com.brarano.api.v2.model.impl.PendingInviteDetails;
import com.brarano.cabin.R;
import com.brarano.cabin.groups.CreateGroupFragment;
import com.brarano.cabin.groups.CreateNewGroupActivity;
import com.brarano.cabin.utils.AnalyticsHelper;

import java.util.ArrayList;

/**
 * Sign-up: the profile step signs the user up and logs them in; then the pending invites are shown
 * to accept, and a first group may be created (the group creation steps of
 * {@link CreateNewGroupActivity}). On leaving it returns {@link #RESULT_QUIT_START} so the start
 * screen closes behind the group list.
 */
public class CabinSignupActivity extends CreateNewGroupActivity {
    /**
     * The activity's own log tag; it takes the place of the one in the group creation steps.
     */
    protected static final String TAG = CabinSignupActivity.class.getSimpleName();
    /** Result that makes the StartActivity that opened sign-up finish. */
    public static final int RESULT_QUIT_START = 23423;
    protected static final String BUNDLE_PROFILE_DETAILS = "BundleProfileDetails";
    protected static final String BUNDLE_SIGNED_UP = "BundleSignedUp";

    protected ProfileDetails mDetails;
    /** Set once the user exists; from then on there is no way back to the profile step. */
    protected boolean mSignedUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // CreateNewGroupActivity adds its first group step only when it is not given a saved
        // state; sign-up starts with the profile step instead, so an empty state is passed.
        super.onCreate(savedInstanceState != null ? savedInstanceState : new Bundle());
        
        // read in information from the savedInstance
        if (savedInstanceState != null) {
            // Restored from onSaveInstanceState. After sign-up the password in these details is
            // already null.
            mDetails = savedInstanceState.getParcelable(BUNDLE_PROFILE_DETAILS);
            mSignedUp = savedInstanceState.getBoolean(BUNDLE_SIGNED_UP);
        } else {
            mDetails = new ProfileDetails();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SignupProfileFragment())
                    .commit();
        }
    }

    public ProfileDetails getProfileDetails() {
        return mDetails;
    }

    /**
     * Called by the {@link SignupTask} once the user is signed up and logged in. Pending invites
     * are offered first, otherwise the user goes straight to creating a group.
     */
    public void onSignedUp(ArrayList<PendingInviteDetails> pendingInvites) {
        // Set before the fragment is swapped, so a back press from here on is handled by the
        // signed-up branch of onBackPressed.
        mSignedUp = true;
        // The password is not kept any longer than needed.
        mDetails.setPassword(null);
        // This runs when the sign-up task finishes, which can be after the state was saved. A
        // plain commit() would then throw IllegalStateException.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, pendingInvites != null && !pendingInvites.isEmpty()
                        ? AcceptInvitesFragment.newInstance(pendingInvites)
                        : CreateGroupFragment.newInstance())
                .commitAllowingStateLoss();
        AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "signup", "signed_up", null);
    }

    /**
     * Replaces the invites step without adding it to the back stack, so back does not return to
     * the invites.
     */
    public void onCreateGroupAfterAcceptingInvites() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, CreateGroupFragment.newInstance())
                .commit();
    }

    public void onCompletedAcceptInvites() {
        onCompletedAction(null);
    }

    @Override
    public CabinSignupActivity onSkipCreateGroup() {
        onCompletedAction(null);
        return this;
    }

    /**
     * Leaves sign-up for the group list (focused on the new group, if any) and closes the start
     * screen.
     */
    @Override
    protected void onCompletedAction(String groupId) {
        // The caller only sees a result that was set before the activity finishes. So it is set
        // before handing over to the group list.
        setResult(RESULT_QUIT_START);
        super.onCompletedAction(groupId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_PROFILE_DETAILS, mDetails);
        outState.putBoolean(BUNDLE_SIGNED_UP, mSignedUp);
    }

    @Override
    public void onBackPressed() {
        // Once signed up, the first step after the profile has nothing to go back to; its action
        // moves on instead.
        if (mSignedUp && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Steps pushed onto the back stack after sign-up still pop normally. Only the bottom
            // step swallows back.
            return;
        }
        super.onBackPressed();
        // Before sign-up, back leaves the profile step and so sign-up itself. After that it only
        // pops a later step.
        if (!mSignedUp) {
            AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "exit_signup", null);
        }
    }
}
