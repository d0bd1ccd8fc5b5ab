/*
 * Runs a two-step sign-up flow in one activity by hiding one fragment and showing the other. Step
 * 1 is a form for nickname, role, photo and terms, and the second step is an invite fragment for
 * adding family members. All entered data lives in one SignUpDetails, built from the launching
 * intent or restored from saved state, and written back in onSaveInstanceState. The fragments
 * reach it through getSignUpDetails and the listener methods. mCurrentFragment records which step
 * is visible and drives Back and the header styling. When an inviter email is present, the invite
 * step is skipped and continuing submits through SignUpTask directly.
 */
package com.lanrodex.circus.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.base.CabinSherlockFragmentActivity;
import com.lanrodex.circus.invite.InviteFamilyFragment;
import com.lanrodex.circus.photos.CreatePhotoDialogFragment;

import java.io.File;
import java.util.UUID;

public class SignUpActivity extends CabinSherlockFragmentActivity implements InviteFamilyFragment.OnInviteeListener,
                                                                             CreatePhotoDialogFragment.OnRemovePhotoListener {
    public static final String BUNDLE_PHOTO_ID = "photoId";
    public static final String EXTRA_EMAIL = "Email";
    public static final String EXTRA_NICKNAME = "Nickname";
    public static final String EXTRA_PASSWORD = "Password";
    public static final String EXTRA_INVITER_EMAIL = "InviterEmail";
    public static final String EXTRA_INVITER_NICKNAME = "InviterNickname";
    protected static final String TAG = SignUpActivity.class.getSimpleName();
    
    protected SignUpDetails mDetails;
    
    /**
     * Points at whichever of mStep1Fragment or mInviteFragment is visible; onBackPressed compares
     * it by identity.
     */
    protected Fragment mCurrentFragment;
    protected SignUpStep1Fragment mStep1Fragment;
    protected InviteFamilyFragment mInviteFragment;
    protected ViewGroup mStepsHeader;
    protected TextView mStep1Header;
    protected TextView mStep2Header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // read in information from the savedInstance or the intent
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so entries made before a recreation
            // survive; the intent extras are read only when there is no saved state.
            mDetails = new SignUpDetails(savedInstanceState);
        }
        else if (getIntent() != null) {
            final String email = getIntent().getStringExtra(EXTRA_EMAIL);
            final String nickname = getIntent().getStringExtra(EXTRA_NICKNAME);
            final String password = getIntent().getStringExtra(EXTRA_PASSWORD);
            final String inviterEmail = getIntent().getStringExtra(EXTRA_INVITER_EMAIL);
            final String inviterNickname = getIntent().getStringExtra(EXTRA_INVITER_NICKNAME);
            mDetails = new SignUpDetails(email, nickname, password, inviterEmail, inviterNickname);
        }

        setContentView(R.layout.activity_signup);
        
        // Step 1 is looked up rather than created, so it must already be in the fragment manager
        // after setContentView; if it is null, the click handlers do nothing.
        mStep1Fragment = (SignUpStep1Fragment)getSupportFragmentManager()
                        .findFragmentById(R.id.signup_content);

        mCurrentFragment = mStep1Fragment;
        
        // After a recreation, the invite fragment added earlier is restored by the fragment
        // manager; if it was visible, it becomes the current step again so Back acts on the right
        // step.
        final Fragment invite = getSupportFragmentManager().findFragmentById(R.id.signup_content_holder);
        if (invite instanceof InviteFamilyFragment) {
            mInviteFragment = (InviteFamilyFragment)invite;
            if (!invite.isHidden()) {
                mCurrentFragment = mInviteFragment;
            }
        }
        
        mStepsHeader = (ViewGroup)findViewById(R.id.steps);
        mStep1Header = (TextView)findViewById(R.id.step1);
        mStep2Header = (TextView)findViewById(R.id.step2);
        
        // Invited users have only one step, so the step header is hidden and the continue button
        // is relabelled as finish.
        if (mDetails.getInviterEmail() != null) {
            mStepsHeader.setVisibility(View.GONE);
            final Button step1button = (Button)findViewById(R.id.step1Continue);
            if (step1button != null) {
                step1button.setText(R.string.btn_finish);
            }
        }
    }
    
    protected SignUpStep1Fragment getStep1Fragment() {
        return mStep1Fragment;
    }
    
    protected InviteFamilyFragment getInviteFragment() {
        return mInviteFragment;
    }
    
    /**
     * Validates step 1, then either moves to the invite step or, for invited users, submits at
     * once. An empty nickname sets an error on the field and stops; without accepted terms it
     * returns after clearing that error.
     */
    public void onContinueButtonClick(View caller) {
        final SignUpStep1Fragment fragment = getStep1Fragment();
        if (fragment != null) {
            fragment.updateAgreeTerms(mDetails.isAcceptTerms());

            if (TextUtils.isEmpty(fragment.getNickname())) {
                ((TextView)findViewById(R.id.nickname)).setError(getString(R.string.signup_error_no_name));
                return;
            }
            ((TextView)findViewById(R.id.nickname)).setError(null);

            // make sure the user accepts terms
            if (mDetails.isAcceptTerms()) {
                if (mDetails.getInviterEmail() == null) {
                    getSupportFragmentManager().beginTransaction().hide(fragment).commit();
                    // The invite fragment is created once and then only shown or hidden, so the
                    // same instance is reused on later visits.
                    if (mInviteFragment == null) {
                        mInviteFragment = new InviteFamilyFragment();
                        getSupportFragmentManager().beginTransaction()
                            .add(R.id.signup_content_holder, mInviteFragment).commit();
                    }
                    else {
                        getSupportFragmentManager().beginTransaction()
                            .show(mInviteFragment).commit();
                    }
                    
                    mCurrentFragment = mInviteFragment;
                    
                    // Swaps the header styling to mark step 2 active; onBackPressed reverses
                    // exactly these changes.
                    mStep1Header.setBackgroundDrawable(getResources().getDrawable(R.drawable.signup_steps_left_default));
                    mStep1Header.setTextColor(getResources().getColor(R.color.signup_steps_default));
                    
                    mStep2Header.setBackgroundDrawable(getResources().getDrawable(R.drawable.signup_steps_right_active));
                    mStep2Header.setTextColor(getResources().getColor(R.color.signup_steps_active));
                    
                    findViewById(R.id.step1_completed).setVisibility(View.VISIBLE);
                    EasyTracker.getTracker().sendEvent("login", "button_pressed", "goto_invite_signup", null);
                }
                else {
                    // With an inviter there is no invite step, so continuing submits the sign-up
                    // directly.
                    onFinishedButtonClick(caller);
                }
            }
        }
    }

    public SignUpDetails getSignUpDetails() {
        return mDetails;
    }

    /**
     * Reads the role already held in mDetails to refresh the step 1 role buttons; it does not
     * change the role.
     */
    public void onSelectRole(View aCaller) {
        final SignUpStep1Fragment fragment = getStep1Fragment();
        if (fragment != null) {
            fragment.updateSelectedRoleButton(mDetails.getRole());
        }
    }

    public void onAcceptTerms(final boolean isChecked) {
        mDetails.setAcceptTerms(isChecked);
    }

    /**
     * Prepares a new photo target before opening the photo dialog. The capture URI is a
     * random-named .jpg under the external cache directory, and the processed image gets a
     * separate UUID-named .jpg path there. Both replace any earlier photo in mDetails before the
     * dialog is shown. hasExistingPhoto is read first, so the dialog title and remove option
     * reflect the photo held before this call.
     */
    public void onAddPhoto(View aCaller) {
        EasyTracker.getTracker().sendEvent("login", "button_pressed", "signup_add_photo", null);
        
        final String filename = FileUploadService.generateRandomFilename();
        final String filenameWithExtension = filename + ".jpg";
        
        final File processedPhotoLocation = new File(
                        getExternalCacheDir(),
                        UUID.randomUUID().toString() + ".jpg");
        
        final boolean hasExistingPhoto = mDetails.getPhotoUri() != null;
        
        mDetails.setPhotoUri(Uri.parse("file://" + getExternalCacheDir() + File.separator + filenameWithExtension),
                        filenameWithExtension,
                        processedPhotoLocation.getAbsolutePath());
        
        final CreatePhotoDialogFragment frag = CreatePhotoDialogFragment.newInstance(mDetails.getPhotoUri(), 
                        (hasExistingPhoto ? R.string.title_update_profile_photo : R.string.title_add_profile_photo), 
                        -1, 
                        hasExistingPhoto);
        
        frag.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void addInvitee(String email, String name) {
        // The argument order flips here, because SignUpDetails.addInvitee takes the name first.
        mDetails.addInvitee(name, email);
    }

    @Override
    public boolean removeInvitee(String email) {
        return mDetails.removeInvitee(email);
    }

    @Override
    public int getCount() {
        return mDetails.getInviteeEmails().size();
    }

    @Override
    public void performInvite() {
        // The invite step's final action runs the same submit path as the finish button, with no
        // view.
        onFinishedButtonClick(null);
    }

    @Override
    public boolean hasInvitee(String email) {
        for (final String inviteeEmail : mDetails.getInviteeEmails()) {
            if (inviteeEmail.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getUserEmail() {
        return mDetails.getEmail();
    }
    
    /**
     * Final submit. It requires a non-empty nickname and accepted terms, copies the nickname from
     * step 1 into mDetails, then starts SignUpTask with the shared details; nothing is sent while
     * the terms are unaccepted.
     */
    public void onFinishedButtonClick(View aCaller) {
        final SignUpStep1Fragment fragment = getStep1Fragment();
        if (fragment != null) {
            fragment.updateAgreeTerms(mDetails.isAcceptTerms());
            final TextView nicknameField = (TextView)findViewById(R.id.nickname);

            if (TextUtils.isEmpty(fragment.getNickname()) && nicknameField != null) {
                nicknameField.setError(getString(R.string.signup_error_no_name));
                return;
            }
            
            nicknameField.setError(null);

            // make sure the user accepts terms
            if (mDetails.isAcceptTerms()) {
            
                // Copied here so the submitted details carry the nickname currently in the step 1
                // form, replacing any nickname from the intent.
                mDetails.setNickname(mStep1Fragment.getNickname());
                
               new SignUpTask(this, mDetails).execute();

                EasyTracker.getTracker().sendEvent("login", "button_pressed", "perform_signup", null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Delegating to mDetails keeps every entered field, invitees included, for the
        // SignUpDetails(Bundle) constructor in onCreate.
        mDetails.saveInstance(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results arrive at the activity, and only those request codes are
        // forwarded to step 1.
        if (CreatePhotoDialogFragment.isRequestTakePhoto(requestCode)
                        || CreatePhotoDialogFragment.isRequestPickImage(requestCode)) {
            final SignUpStep1Fragment fragment = getStep1Fragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // if we are on the first fragment, exit signup
        if (mCurrentFragment == mStep1Fragment) {
            // Back on step 1 leaves sign-up for LoginActivity and finishes, so this screen does
            // not stay on the back stack.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            EasyTracker.getTracker().sendEvent("login", "button_pressed", "exit_signup", null);
        }
        else if (mCurrentFragment == mInviteFragment) {
            // Back on step 2 returns to step 1 inside the activity, undoing the header changes
            // made in onContinueButtonClick.
            getSupportFragmentManager().beginTransaction()
            .hide(mInviteFragment)
            .commit();
            
            getSupportFragmentManager().beginTransaction()
            .show(mStep1Fragment)
            .commit();
            
            mCurrentFragment = mStep1Fragment;
            
            mStep1Header.setBackgroundDrawable(getResources().getDrawable(R.drawable.signup_steps_left_active));
            mStep1Header.setTextColor(getResources().getColor(R.color.signup_steps_active));
            
            mStep2Header.setBackgroundDrawable(getResources().getDrawable(R.drawable.signup_steps_right_default));
            mStep2Header.setTextColor(getResources().getColor(R.color.signup_steps_default));

            findViewById(R.id.step1_completed).setVisibility(View.GONE);
            EasyTracker.getTracker().sendEvent("login", "button_pressed", "back_to_signup_step1", null);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRemovePhoto() {
        // Clears both the displayed photo and all three photo fields in mDetails, so no earlier
        // photo is saved or submitted.
        final SignUpStep1Fragment fragment = getStep1Fragment();
        if (fragment != null) {
            fragment.updatePhoto(null);
            mDetails.setPhotoUri(null, null, null);
        }
    }
}
