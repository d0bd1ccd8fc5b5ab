/*
 * Runs the profile step of sign-up: it validates the entered name, email, password and terms
 * locally, then starts a SignupTask and reacts to its SignupEventListener callbacks. The values
 * live in the host activity's ProfileDetails. The terms checkbox and photo choice are written
 * there at once; the text fields are written only when an attempt passes validation, and
 * populateViews copies them back when the view is rebuilt. Choosing a photo creates a new cache
 * path and remembers it across recreation; the chooser result stores the filename and that path in
 * the details, and updatePhoto switches between the add button and the preview. mSignupTask allows
 * one task at a time until clearSignupTask.
 */
package com.brarano.cabin.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.accounts.PasswordHelper;
import com.brarano.cabin.Constants;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinOnboardingFragment;
import com.brarano.cabin.photos.PhotoResultActivity;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.CircusAnimationUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.UUID;

/**
 * First sign-up step: name, email, password, optional profile photo and acceptance of the terms,
 * kept in the activity's {@link ProfileDetails}. Its action starts the {@link SignupTask}.
 */
public class SignupProfileFragment extends CabinOnboardingFragment implements SignupEventListener {
	public static final String TAG = SignupProfileFragment.class.getSimpleName();
	/**
	 * Matched in onActivityResult to pick out the photo chooser's result.
	 */
	protected static final int REQUEST_PROFILE_PHOTO = 1;
	private EditText mNickname;
	protected EditText mLastname;
	protected EditText mEmail;
	protected EditText mPassword;
	protected Button mAddPhoto;
	protected ImageView mProfilePhoto;
	protected TextView mAgreeTerms;
	protected View mFormView;
	protected View mStatusView;
	/** Non-null while a sign-up runs, so a second tap cannot start another. */
	protected SignupTask mSignupTask;
	/** Where the photo chooser writes the processed photo; kept by the details only once chosen. */
	private String mPendingPhotoLocation;
	private static final String STATE_PENDING_PHOTO_LOCATION = "PendingPhotoLocation";

	/**
	 * Retaining the instance keeps this fragment and its running task across configuration
	 * changes, so the task keeps reporting to the same object.
	 */
	public void onCreate(Bundle savedInstanseState) {
		super.onCreate(savedInstanseState);
		setRetainInstance(true);
		// A retained instance keeps the field across configuration changes, so saved state is read
		// only when the fragment was recreated and the field is still null.
		if (savedInstanseState != null && mPendingPhotoLocation == null) {
			mPendingPhotoLocation = savedInstanseState.getString(STATE_PENDING_PHOTO_LOCATION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when null, so a recreated fragment gets null back.
		outState.putString(STATE_PENDING_PHOTO_LOCATION, mPendingPhotoLocation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signup_profile, container, false);
		mFormView = view.findViewById(R.id.signup_form);
		mStatusView = view.findViewById(R.id.signup_status);
		mNickname = (EditText) view.findViewById(R.id.nickname);
		mLastname = (EditText) view.findViewById(R.id.signup_last_name);
		mEmail = (EditText) view.findViewById(R.id.email);
		mPassword = (EditText) view.findViewById(R.id.signup_password);
		mAddPhoto = (Button) view.findViewById(R.id.add_photo);
		mProfilePhoto = (ImageView) view.findViewById(R.id.profilePhoto);
		// One listener serves the button and the preview, so tapping the preview reopens the
		// chooser to replace or remove the photo.
		OnClickListener photoListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddPhoto();
			}
		};
		mAddPhoto.setOnClickListener(photoListener);
		mProfilePhoto.setOnClickListener(photoListener);

		mAgreeTerms = (TextView) view.findViewById(R.id.accept_terms_instructions);
		mAgreeTerms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The terms are shown in a WebView inside a dialog with only an OK button; viewing
				// them does not change acceptance.
				WebView webView = new WebView(getActivity());
				webView.loadUrl(Constants.TOS_PATH);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.about_app_tos);
				builder.setView(webView);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		});

		final CheckBox agreeTerms = (CheckBox) view.findViewById(R.id.accept_terms);
		agreeTerms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// One checkbox sets both terms and privacy acceptance on the details at once.
				// Ticking it clears the error set by attemptSignup.
				getDetails().setAcceptedTos(agreeTerms.isChecked()).setReviewedPrivacy(agreeTerms.isChecked());
				if (agreeTerms.isChecked())
					mAgreeTerms.setError(null);
			}
		});
		// Restored from the details, so a rebuilt view keeps the ticked state.
		agreeTerms.setChecked(getDetails().isAcceptedTos());

		// Runs after every view is looked up, because populateViews and updatePhoto write to them.
		populateViews();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set once the activity exists. setAction refreshes the options menu, and the menu item
		// calls attemptSignup with a null view.
		setTitle(R.string.signup_profile_title).setAction(R.string.signup_profile_action, new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSignup();
			}
		});
	}

	protected void populateViews() {
		ProfileDetails details = getDetails();
		mNickname.setText(details.getNickname());
		mLastname.setText(details.getLastname());
		mEmail.setText(details.getEmail());
		// Empty after sign-up, since CabinSignupActivity.onSignedUp sets the password to null.
		mPassword.setText(details.getPassword());
		updatePhoto();
	}

	public ProfileDetails getDetails() {
		// The cast requires a CabinSignupActivity host; any other host throws ClassCastException.
		return ((CabinSignupActivity) getActivity()).getProfileDetails();
	}

	/**
	 * Checks the fields in the order shown, marks every invalid one and focuses the first; the
	 * sign-up starts only when all are valid and the terms are accepted.
	 */
	protected void attemptSignup() {
		// A tap while a task runs is ignored.
		if (mSignupTask != null) {
			return;
		}
		// The name and email are trimmed; the password is not, so its spaces are validated and
		// sent.
		String nickname = mNickname.getText().toString().trim();
		String email = mEmail.getText().toString().trim();
		String password = mPassword.getText().toString();
		View focusView = null;

		// Each later check overwrites focusView, so the nickname check runs last and wins.
		// Example: an empty nickname and an invalid password are both marked, and focus goes to
		// the nickname.
		if (!getDetails().isAcceptedTos()) {
			mAgreeTerms.setError(getString(R.string.signup_error_agree_terms));
			focusView = mAgreeTerms;
		}
		if (PasswordHelper.validatePassword(password) != PasswordHelper.PasswordValidationResult.Valid) {
			mPassword.setError(getString(R.string.error_invalid_password));
			focusView = mPassword;
		}
		// An empty email gets the "required" error; otherwise it must match
		// Patterns.EMAIL_ADDRESS, so "name" with no '@' gets the invalid-email error.
		if (TextUtils.isEmpty(email)) {
			mEmail.setError(getString(R.string.error_email_required));
			focusView = mEmail;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mEmail.setError(getString(R.string.error_invalid_email));
			focusView = mEmail;
		}
		if (TextUtils.isEmpty(nickname)) {
			mNickname.setError(getString(R.string.signup_error_no_name));
			focusView = mNickname;
		}

		if (focusView != null) {
			focusView.requestFocus();
		} else {
			// The last name is optional and unchecked; the text fields reach the details only
			// here, after every check passes.
			getDetails().setNickname(nickname).setLastname(mLastname.getText().toString().trim())
					.setEmail(email).setPassword(password);
			// The task reports to this fragment and reads the same details object the activity
			// holds.
			mSignupTask = new SignupTask(this, getDetails());
			mSignupTask.execute();
			AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "perform_signup", null);
		}
	}

	/**
	 * Opens the photo chooser. The processed (resized) photo is written to a new random file in
	 * the external cache directory, which the details keep for the preview once a photo is chosen.
	 */
	protected void onAddPhoto() {
		AnalyticsHelper.sendEvent(mAnalyticsTracker, "login", "button_pressed", "signup_add_photo", null);
		// A new random name on each call means a later pick never writes over the file the details
		// already point to.
		String processedPhotoLocation = new File(getActivity().getExternalCacheDir(), UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
		Intent photoIntent = new Intent(getActivity(), PhotoResultActivity.class);
		photoIntent.putExtra(PhotoResultActivity.EXTRA_SOURCE, PhotoResultActivity.PhotoResultSource.Signup.toString());
		photoIntent.putExtra(PhotoResultActivity.EXTRA_DIALOG_TITLE, R.string.signup_button_add_photo);
		photoIntent.putExtra(PhotoResultActivity.EXTRA_PROCESSED_PHOTO_LOCATION, processedPhotoLocation);
		// "Remove" is offered only when a photo is already set.
		photoIntent.putExtra(PhotoResultActivity.EXTRA_SHOW_REMOVE, !TextUtils.isEmpty(getDetails().getProfilePhotoFilename()));
		// Stored before launching, because the result can arrive after the fragment is recreated;
		// onSaveInstanceState keeps it.
		mPendingPhotoLocation = processedPhotoLocation;
		startActivityForResult(photoIntent, REQUEST_PROFILE_PHOTO);
	}

	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Cancel, or RESULT_OK with null data, leaves the details unchanged, but the photo views
		// are still refreshed.
		super.onActivityResult(reqCode, resCode, data);
		Log.v(TAG, "activity.onActivityResult: " + reqCode + " " + resCode);
		if (reqCode == REQUEST_PROFILE_PHOTO) {
			if (resCode == PhotoResultActivity.RESULT_CODE_REMOVE_PHOTO) {
				// Removing clears both the filename and the preview path, so updatePhoto shows the
				// add button again.
				getDetails().setPhotoFilename(null).setProfilePhotoCacheLocation(null);
			} else if (resCode == Activity.RESULT_OK && data != null) {
				// The filename comes from the result, while the preview uses the pending path
				// chosen in onAddPhoto.
				getDetails().setPhotoFilename(data.getStringExtra(PhotoResultActivity.RESULT_EXTRA_FILENAME))
						.setProfilePhotoCacheLocation(mPendingPhotoLocation);
			}
			updatePhoto();
		}
	}

	/**
	 * Shows the processed photo in place of the add-photo button, or the button when there is no
	 * photo.
	 */
	protected void updatePhoto() {
		// The filename alone decides whether a photo is shown.
		boolean hasPhoto = !TextUtils.isEmpty(getDetails().getProfilePhotoFilename());
		mAddPhoto.setVisibility(hasPhoto ? View.GONE : View.VISIBLE);
		mProfilePhoto.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
		if (hasPhoto) {
			ImageLoader.getInstance().displayImage("file://" + getDetails().getProfilePhotoCacheLocation(), mProfilePhoto);
		}
	}

	// SIGNUP EVENT LISTENER

	@Override
	public void showSignupProgress(boolean shown) {
		// true fades the form out and the status view in; false does the reverse.
		if (shown) {
			CircusAnimationUtils.fadeInOutViews(mFormView, mStatusView, true);
		} else {
			CircusAnimationUtils.fadeInOutViews(mStatusView, mFormView, true);
		}
	}

	@Override
	public void handleInvalidEmail() {
		// Server-side rejection; the email field shows the user-exists message and takes focus.
		mEmail.setError(getString(R.string.signup_error_user_exists));
		mEmail.requestFocus();
	}

	@Override
	public void handleInvalidPassword() {
		mPassword.setError(getString(R.string.error_invalid_password));
		mPassword.requestFocus();
	}

	@Override
	public void handleInvalidNickname() {
		mNickname.setError(getString(R.string.signup_error_no_name));
		mNickname.requestFocus();
	}

	@Override
	public void handleInvalidLastname() {
		mLastname.setError(getString(R.string.signup_error_last_name));
		mLastname.requestFocus();
	}

	@Override
	public void clearSignupTask() {
		// Lets attemptSignup start a new task.
		mSignupTask = null;
	}
}
