/*
 * Shows the first sign-up step: nickname, email, an optional profile photo and the terms checkbox,
 * all driven by the hosting SignUpActivity's sign-up details. The fragment reads prefilled values
 * from those details and forwards terms agreement and, for invited users, the finish click back to
 * that activity. Photos from the camera or gallery are resized by ResizeAndUploadPhoto tasks that
 * call updatePhoto when done. populateViews is called from onAttach and onCreateView and does
 * nothing until both the activity and the views exist, so whichever comes last fills the views.
 */
package com.lanrodex.circus.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.models.CircusUser.Role;
import com.lanrodex.circus.photos.CreatePhotoDialogFragment;
import com.lanrodex.circus.photos.ResizeAndUploadPhoto.OnPhotoProgressListener;
import com.lanrodex.circus.photos.ResizeAndUploadPhoto.ResizeAndUploadExistingPhoto;
import com.lanrodex.circus.photos.ResizeAndUploadPhoto.ResizeAndUploadNewPhoto;

import java.io.File;

/**
 * Implements the photo progress listener so the resize tasks started in onActivityResult can
 * deliver their bitmap to updatePhoto.
 */
public class SignUpStep1Fragment extends SherlockFragment implements OnPhotoProgressListener {
	public static final String TAG = SignUpStep1Fragment.class.getSimpleName();
	protected TextView mInstructions;
	protected TextView mRoleInstructions;
	private EditText mNickname;
	protected TextView mEmail;
	protected Button mMomRole;
	protected Button mDadRole;
	protected Button mAddPhoto;
	protected ImageView mProfilePhoto;
	protected ImageView mProfilePhotoEdit;
	protected TextView mAgreeTerms;
	protected Button mContinueButton;
	protected Drawable mRoleSelected;
	protected Drawable mRoleNotSelected;

	public static SignUpStep1Fragment newInstance(String param1, String param2) {
		SignUpStep1Fragment fragment = new SignUpStep1Fragment();
		return fragment;
	}

	public void onCreate(Bundle savedInstanseState) {
		super.onCreate(savedInstanseState);
		// The instance survives activity recreation; onAttach then runs again with the new
		// activity, which is why it also calls populateViews.
		setRetainInstance(true);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends one screen view named by TAG each time the fragment starts.
		EasyTracker.getTracker().sendView(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signup_step_1, container, false);
		mInstructions = (TextView) view.findViewById(R.id.instructions);
		mNickname = (EditText) view.findViewById(R.id.nickname);
		mEmail = (TextView) view.findViewById(R.id.email);
		mAddPhoto = (Button) view.findViewById(R.id.add_photo);
		mProfilePhoto = (ImageView) view.findViewById(R.id.profilePhoto);
		mProfilePhotoEdit = (ImageView) view.findViewById(R.id.profilePhotoEdit);

		mAgreeTerms = (TextView) view.findViewById(R.id.accept_terms_instructions);
		mAgreeTerms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the bundled tos.html asset in a WebView inside a dialog with only an OK
				// button.
				WebView webView = new WebView(getActivity());
				webView.loadUrl("file:///android_asset/tos.html");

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
				// The checkbox state goes to the activity on every click; checking clears the
				// error, while unchecking leaves any error text to updateAgreeTerms.
				getSignUpActivity().onAcceptTerms(agreeTerms.isChecked());
				if (agreeTerms.isChecked())
					mAgreeTerms.setError(null);
			}
		});

		mContinueButton = (Button) view.findViewById(R.id.step1Continue);

		populateViews();
		return view;
	}

	@Override
	public void onAttach(Activity arg0) {
		super.onAttach(arg0);
		populateViews();
	}

	protected void populateViews() {
		// Returns early while detached, under another host activity, or before onCreateView has
		// found the views.
		if (getSignUpActivity() == null || mEmail == null)
			return;

		if (getSignUpActivity().getSignUpDetails() != null) {
			mEmail.setText(getSignUpActivity().getSignUpDetails().getEmail());
			mNickname.setText(getSignUpActivity().getSignUpDetails().getNickname());

			// A non-null inviter email makes this the last step: the instructions name the inviter
			// and the button becomes Finish, calling onFinishedButtonClick.
			if (getSignUpActivity().getSignUpDetails().getInviterEmail() != null) {
				// If someone invited us, this step finishes the sign up.
				mInstructions.setText(getString(R.string.signup_invitee_instruction, getSignUpActivity().getSignUpDetails().getInviterNickname()));
				mContinueButton.setText(getString(R.string.btn_finish));
				mContinueButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SignUpStep1Fragment.this.getSignUpActivity().onFinishedButtonClick(mContinueButton);
					}
				});
			}

			if (getSignUpActivity().getSignUpDetails().getPhotoUri() != null) {
				// Loads the processed image from its local path; getPhotoView also swaps the
				// add-photo button for the photo views.
				ImageView photoView = getPhotoView();
				ImageLoader.getInstance().displayImage("file://" + getSignUpActivity().getSignUpDetails().getProcessedPhotoPath(), photoView);
			}

			// A prefilled nickname hides the keyboard and moves focus to Continue; an empty one
			// puts focus in the nickname field.
			if (!TextUtils.isEmpty(mNickname.getText())) {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mNickname.getWindowToken(), 0);
				Log.d(TAG, "Hiding keyboard as nickname is pre-populated");

				mContinueButton.requestFocus();
			} else {
				mNickname.requestFocus();
			}
		} else {
			Log.e(TAG, "No sign up details provided so fragment could not setup correctly.");
		}
	}

	public String getNickname() {
		return (mNickname
				.getText() != null) ? mNickname
						.getText().toString() : null;
	}

	/**
	 * Returns null when detached or hosted by any activity other than SignUpActivity.
	 */
	public SignUpActivity getSignUpActivity() {
		return (getActivity() instanceof SignUpActivity) ? (SignUpActivity) getActivity() : null;
	}

	/**
	 * Each call, even one made only to read the view, hides the add-photo button and shows the
	 * photo and its edit overlay.
	 */
	public ImageView getPhotoView() {
		mAddPhoto.setVisibility(View.GONE);
		mProfilePhoto.setVisibility(View.VISIBLE);
		mProfilePhotoEdit.setVisibility(View.VISIBLE);

		return mProfilePhoto;
	}

	public synchronized void updateSelectedRoleButton(Role aRole) {
		// A null role clears both buttons; DAD or MOM highlights just that button, and any other
		// role leaves both as they were.
		if (aRole == null) {
			mDadRole.setBackgroundDrawable(mRoleNotSelected);
			mMomRole.setBackgroundDrawable(mRoleNotSelected);
		} else if (aRole == Role.DAD) {
			mDadRole.setBackgroundDrawable(mRoleSelected);
			mMomRole.setBackgroundDrawable(mRoleNotSelected);
		} else if (aRole == Role.MOM) {
			mDadRole.setBackgroundDrawable(mRoleNotSelected);
			mMomRole.setBackgroundDrawable(mRoleSelected);
		}
	}

	public void updateAgreeTerms(boolean agreed) {
		if (!agreed) {
			// Shows the agree-terms error on the link text when not agreed, and clears it
			// otherwise.
			mAgreeTerms.setError(getString(R.string.signup_error_agree_terms));
		} else
			mAgreeTerms.setError(null);
	}

	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		Log.v(TAG, "activity.onActivityResult: " + reqCode + " " + resCode);
		if (CreatePhotoDialogFragment.isRequestTakePhoto(reqCode)) {
			// The camera wrote to the file behind the stored photo URI, so that file is resized
			// and saved to the processed photo path.
			if (resCode == Activity.RESULT_OK && getSignUpActivity().getSignUpDetails().getPhotoUri() != null) {
				File imageFileThumb = new File(getSignUpActivity().getSignUpDetails().getPhotoUri().getPath());
				new ResizeAndUploadNewPhoto(getActivity(), getSignUpActivity().getSignUpDetails().getPhotoFilename(), Constants.PhotoType.PROFILE, imageFileThumb).setPhotoProgressListener(this).setProcessedPhotoLocation(new File(getSignUpActivity().getSignUpDetails().getProcessedPhotoPath())).execute();
			}
		} else if (CreatePhotoDialogFragment.isRequestPickImage(reqCode)) {
			// A gallery pick passes the whole result intent to the resize task; a cancelled or
			// empty pick only logs.
			if (resCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				new ResizeAndUploadExistingPhoto(getActivity(), getSignUpActivity().getSignUpDetails().getPhotoFilename(), Constants.PhotoType.PROFILE, data).setPhotoProgressListener(this).setProcessedPhotoLocation(new File(getSignUpActivity().getSignUpDetails().getProcessedPhotoPath())).execute();
			} else {
				Log.w(TAG, "No photo returned on selection.");
			}
		}
	}

	@Override
	public void updatePhoto(Bitmap newPhoto) {
		// Because getPhotoView never returns null once views exist, a null bitmap takes the second
		// branch: the photo views are first shown by getPhotoView, then hidden again, with the
		// add-photo button restored.
		if (getPhotoView() != null && newPhoto != null) {
			getPhotoView().setImageBitmap(newPhoto);
		} else if (getPhotoView() != null) {
			getPhotoView().setImageBitmap(null);
			mAddPhoto.setVisibility(View.VISIBLE);
			mProfilePhoto.setVisibility(View.GONE);
			mProfilePhotoEdit.setVisibility(View.GONE);
		}
	}
}
