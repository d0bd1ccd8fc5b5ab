/*
 * Collects invitee names and emails for a group, validates each entry, and shows accepted entries
 * as removable rows, while the hosting activity keeps the actual list through OnInviteeListener.
 * onAttach binds the listener, hides the address-book option when no app can handle the pick
 * intent, and starts a thread that lowers mMaxInvitees by the number of current group members. The
 * add button and the invite button both run validateAndAddFamilyMember, and only the invite button
 * then asks the listener to send invitations. A contact picked from the address book comes back
 * through onActivityResult and fills the two fields, which the user still has to confirm.
 */
package com.lanrodex.circus.invite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.CircusProperties;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.CursorUtils;

import java.util.List;

public class InviteFamilyFragment extends Fragment {
	/**
	 * Contract the host activity implements so the fragment can store invitees, check duplicates
	 * and the cap, and send invitations; if the activity doesn't implement it, the listener stays
	 * null and every check that uses it is skipped.
	 */
	public interface OnInviteeListener {
		void addInvitee(String inviteeEmail, String inviteeName);
		boolean removeInvitee(String inviteeEmail);
		boolean hasInvitee(String inviteeEmail);
		int getCount();
		void performInvite();
		String getUserEmail();
	}

	public static final String TAG = InviteFamilyFragment.class.getSimpleName();

	protected OnInviteeListener mAddInviteeListener;

	protected EditText mName;
	protected EditText mEmail;
	protected Button mAddMember;
	protected Button mAddressBookButton;
	protected LinearLayout mInvitedMembers;
	protected Button mDoInvite;
	protected TextView mInvitedMembersHeader;

	/**
	 * Cleared in onAttach when no activity resolves the pick intent; onCreateView reads it because
	 * onAttach runs before the button exists.
	 */
	protected boolean mCanSupportAddressBook = true;

	/**
	 * Upper bound on group size, read from the properties with 20 as the default.
	 */
	protected int mGroupMaxMembers = CircusProperties.getInstance().getIntProperty("group.size.max", 20);
	/**
	 * Starts one below the maximum and is later replaced by the thread started in onAttach with
	 * the maximum minus the count of non-removed users, e.g. 20 - 3 = 17 invitees allowed.
	 */
	protected int mMaxInvitees = mGroupMaxMembers - 1;

	protected Intent mChooseFromAddressBookIntent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);

	public static InviteFamilyFragment newInstance () {
		InviteFamilyFragment fragment = new InviteFamilyFragment();
		return fragment;
	}

	public InviteFamilyFragment () {
		// Intent.setType clears any data URI, so the Phone.CONTENT_URI from the field initializer
		// is dropped and the pick resolves on the email content type alone.
		mChooseFromAddressBookIntent.setType(CommonDataKinds.Email.CONTENT_TYPE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView(TAG);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_invite_family, container, false);

		int limit = CircusProperties.getInstance().getIntProperty("group.size.max", 20);
		((TextView) view.findViewById(R.id.signup_instructions)).setText(
			getString(R.string.signup_invite_family_instructions, limit));

		mName = (EditText) view.findViewById(R.id.nickname);
		mEmail = (EditText) view.findViewById(R.id.email);
		mAddMember = (Button) view.findViewById(R.id.save_family_member);
		mAddMember.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndAddFamilyMember(false);
				EasyTracker.getTracker().sendEvent("account_management", "button_pressed", "save_invitee", null);
			}
		});

		mInvitedMembersHeader = (TextView) view.findViewById(R.id.family_list_header);
		mInvitedMembers = (LinearLayout) view.findViewById(R.id.invited_members);

		mDoInvite = (Button) view.findViewById(R.id.perform_invite);
		mDoInvite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With both fields empty, validation returns true at once and the invite goes
				// ahead with the invitees already listed; a half-filled entry must pass
				// validation, and it is added before the invite is sent.
				if (validateAndAddFamilyMember(true) && mAddInviteeListener != null) {
					mAddInviteeListener.performInvite();
				}
			}
		});

		mAddressBookButton = (Button) view.findViewById(R.id.address_book);
		// Covers the case where onAttach already ran and found no handler; onAttach can only hide
		// the button itself if the view already exists.
		if (!mCanSupportAddressBook) {
			mAddressBookButton.setVisibility(View.GONE);
		}
		view.findViewById(R.id.address_book).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(mChooseFromAddressBookIntent, 0);
				EasyTracker.getTracker().sendEvent("account_management", "button_pressed", "invite_address_book", null);
			}
		});

		return view;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 matches the startActivityForResult call above; a cancelled pick leaves
		// the fields unchanged.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Cursor cursor = null;
			try {
				cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
				// Only the first row of the picked contact data is read.
				if (cursor != null && cursor.moveToFirst()) {
					mName.setText(CursorUtils.safeGetString(cursor, Email.DISPLAY_NAME));
					mEmail.setText(CursorUtils.safeGetString(cursor, Email.DATA));
				}
			}
			finally {
				// In finally so the cursor is closed even if the query or a read throws.
				CursorUtils.safeClose(cursor);
			}
		}
	}

	/**
	 * Checks run in this order: empty, address format, the user's own address, an address already
	 * listed; the last two compare case-insensitively. The first failing check sets its error on
	 * the email field, focuses it and returns false. The last two checks are skipped when no
	 * listener is attached.
	 */
	protected boolean validateEmail (final String email) {
		if (TextUtils.isEmpty(email)) {
			mEmail.setError(getString(R.string.error_email_required));
			mEmail.requestFocus();
		}
		else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mEmail.setError(getString(R.string.error_invalid_email));
			mEmail.requestFocus();
		}
		else if (mAddInviteeListener != null && mAddInviteeListener.getUserEmail().equalsIgnoreCase(email)) {
			mEmail.setError(getString(R.string.invite_error_invite_yourself));
			mEmail.requestFocus();
		}
		else if (mAddInviteeListener != null && mAddInviteeListener.hasInvitee(email)) {
			mEmail.setError(getString(R.string.invite_error_invite_duplicate, email));
			mEmail.requestFocus();
		}
		else {
			// We got a good email
			return true;
		}
		return false;
	}

	/**
	 * Validate all of the fields and show any appropriate error messages.
	 *
	 * If valid, update the UI and reset for the next invitee.
	 * If {@code isFinishingInvite} is {@code true}, don't perform any of the updates.
	 *
	 * @return {@code true} if the field is valid, {@code false} otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public boolean validateAndAddFamilyMember (final boolean isFinishingInvite) {
		// Errors from the previous attempt are cleared first so that only the current problem is
		// shown.
		mEmail.setError(null);
		mName.setError(null);
		final String email = mEmail.getText().toString();
		boolean success = true;
		final String name = mName.getText().toString();

		if (isFinishingInvite) {
			// If we're clicking "Invite, and these are empty, then we're done
			if (TextUtils.isEmpty(name) && TextUtils.isEmpty(email)) {
				return true;
			}
			else {
				if (!validateEmail(email)) {
					return false;
				}
				else if (TextUtils.isEmpty(name)) {
					mName.setError(getString(R.string.error_name_required));
					mName.requestFocus();
					return false;
				}
			}
		}
		else {
			if (!validateEmail(email)) {
				return false;
			}
			if (TextUtils.isEmpty(name) && !isFinishingInvite) {
				mName.setError(getString(R.string.error_name_required));
				mName.requestFocus();
				return false;
			}
		}

		// Rejects the entry when one more invitee would exceed the cap, e.g. with mMaxInvitees 17
		// and 17 already listed, 18 > 17, so the text stays in the fields and the error is shown.
		if (mAddInviteeListener != null && !TextUtils.isEmpty(email) && mAddInviteeListener.getCount() + 1 > mMaxInvitees) {
			mName.setError(getString(R.string.invite_error_max_members, mGroupMaxMembers));
			mName.requestFocus();
			success = false;
		}
		else {
			if (mAddInviteeListener != null) {
				// The entry is recorded with the listener in both modes; only the row, the field
				// reset and the keyboard handling below are skipped when finishing.
				mAddInviteeListener.addInvitee(email, name);
			}

			if (!isFinishingInvite) {
				mInvitedMembersHeader.setVisibility(View.VISIBLE);
				mInvitedMembers.setVisibility(View.VISIBLE);
				// We got here because the validation was good.
				// Update the view with the member to invite.
				final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View member = inflater.inflate(R.layout.invitee_item, null);
				// addInvitee has already run, so a count of 1 means this is the first row, and
				// that row gets the distinct background.
				if (mAddInviteeListener != null && mAddInviteeListener.getCount() == 1) {
					member.setBackgroundColor(getResources().getColor(R.color.signup_invitee_background));
				}

				final TextView nameView = (TextView) member.findViewById(R.id.name);
				nameView.setText(name);

				final TextView emailView = (TextView) member.findViewById(R.id.email);
				emailView.setText(email);
				emailView.setTypeface(null, Typeface.BOLD);

				final View delete = member.findViewById(R.id.delete_invitee);
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick (final View v) {
						// The row is removed only if the listener confirms the address was in its
						// list; the email used is the one captured when this row was built.
						if (mAddInviteeListener != null && mAddInviteeListener.removeInvitee(email)) {
							mInvitedMembers.removeView(member);
							if (mInvitedMembers.getChildCount() == 0) {
								if (BuildUtils.isPostGingerbread()) {
									// Fades the emptied list out, then restores its alpha so later
									// rows are visible, and hides only the header; the list itself
									// stays visible but empty.
									mInvitedMembers.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd (final Animator animation) {
											mInvitedMembers.setAlpha(1);
											mInvitedMembersHeader.setVisibility(View.GONE);
										}
									});
								}
								else {
									// This path hides the list itself, not the header; adding the
									// next invitee makes the list visible again.
									mInvitedMembers.setVisibility(View.GONE);
								}
							}
						}
					}
				});

				mInvitedMembers.addView(member);

				// reset for the next invitee and return to the text field.
				mEmail.setText(null);
				mName.setText(null);
				mName.requestFocus();

				// Warns ahead of time that the next add would exceed the cap, without failing this
				// add.
				if (mAddInviteeListener != null && mAddInviteeListener.getCount() + 1 > mMaxInvitees) {
					mName.setError(getString(R.string.invite_error_max_members, mGroupMaxMembers));
				}

				// Hide the soft keyboard
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
			}
		}

		return success;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only the activity itself can act as the listener.
		if (activity instanceof OnInviteeListener) {
			mAddInviteeListener = (OnInviteeListener) activity;
		}

		final List<ResolveInfo> addressBookHandlers = activity.getPackageManager().
						queryIntentActivities(mChooseFromAddressBookIntent, 0 /* no flags */);

		if (addressBookHandlers == null || addressBookHandlers.isEmpty()) {
			mCanSupportAddressBook = false;
			if (mAddressBookButton != null) {
				mAddressBookButton.setVisibility(View.GONE);
			}
		}
		// Runs the content query off the main thread; until it finishes, mMaxInvitees keeps its
		// initial value.
		final Thread getNumberOfGroupMembers = new Thread() {
			@Override
			public void run () {
				Cursor c = null;
				try {
					// Counts users whose isRemoved column is 0; that row count is subtracted from
					// the group maximum.
					c = getActivity().getContentResolver().query(CircusContentContract.Users.CONTENT_URI, new String[] { "id" },
							"isRemoved = ?", new String[] { String.valueOf(0) }, null);
					if (c != null) {
						mMaxInvitees = mGroupMaxMembers - c.getCount();
					}
				}
				finally {
					CursorUtils.safeClose(c);
				}
			}
		};
		getNumberOfGroupMembers.start();
	}
}
