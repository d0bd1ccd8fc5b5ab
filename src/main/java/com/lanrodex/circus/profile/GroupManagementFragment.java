/*
 * Shows every non-removed group member from the users content provider in a list and lets members
 * act on each row. The loader feeds a cursor into CircusUserAdapter, whose bindView decides for
 * each row which of the resend, cancel, freeze/unlock and remove buttons appear and stores the
 * row's id, email or name-and-email pair in each button's tag. Button taps reach the fragment's
 * onClick, which routes by view id to a handler that reads the tag back, usually asks for
 * confirmation, and starts an UpdateAccountTask. That task calls CircusService off the main
 * thread, resyncs users on success and reports failures with a toast.
 */
package com.lanrodex.circus.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.lanrodex.circus.invite.InviteUsersActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.sync.UsersSynchronizer;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.NetworkUtils;

import java.lang.ref.WeakReference;

public class GroupManagementFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	public static final String TAG = GroupManagementFragment.class
			.getSimpleName();

	protected Button mAddMember;

	public static GroupManagementFragment newInstance() {
		return new GroupManagementFragment();
	}

	CircusUser mCurrentUser;
	CircusUserAdapter mAdapter;
	ImageLoader mImageLoader;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_management,
				container, false);
		// The layout's positive button serves as the add-member button and opens the invite
		// screen.
		mAddMember = (Button) view.findViewById(R.id.positive_button);
		mAddMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						InviteUsersActivity.class));
				EasyTracker.getTracker().sendEvent("account_management",
						"button_pressed", "add_member", null);
			}
		});
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCurrentUser = CircusService.INSTANCE.getCurrentUser(getActivity());
		mImageLoader = ImageLoader.getInstance();
		// With these arguments the listener lets images keep loading during a normal scroll but
		// pauses loading during a fling.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				mImageLoader, false, true);
		getListView().setOnScrollListener(listener);

		if (mCurrentUser != null) {
			// The adapter starts with no cursor; rows appear once onLoadFinished swaps in the
			// loaded one.
			mAdapter = new CircusUserAdapter(getActivity(), null,
					mCurrentUser.getId());
			setListAdapter(mAdapter);
			// The loader starts only when there is a current user, since onCreateLoader and
			// onLoadFinished both use mCurrentUser and mAdapter without a null check.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	public void onStart() {
		super.onStart();

		EasyTracker.getTracker().sendView(TAG);
	}

	/**
	 * Loads every user whose isRemoved is 0. The first sort term compares each id with the current
	 * user's id, so that row (value 1) comes first under DESC; accepted members (isInvited 0)
	 * follow before pending invites, then nickname ignoring case. For example, with current id B
	 * and rows A (invited), B, d, C, the order is B, C, d, A.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(
				getActivity(),
				CircusContentContract.Users.CONTENT_URI,
				new String[] { "_id", "id", "email", "nickName",
						"profilePhoto", "isInvited", "updatedAt", "isFrozen" },
				"isRemoved = 0",
				null,
				"id = '" + mCurrentUser.getId()
						+ "' DESC, isInvited ASC, LOWER(nickName) ASC");
	}

	/**
	 * The loader owns the cursor, so swapCursor is used rather than changeCursor, which leaves the
	 * old cursor for the loader to close.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * The tag is the InviteHolder set in bindView, and the task receives the name first and the
	 * email second, which is the order doInBackground expects for RESEND_INVITE.
	 */
	public void onResendInviteClick(View view) {

		// use info from person and email this person

		final CircusUserAdapter.InviteHolder invite = (CircusUserAdapter.InviteHolder) view
				.getTag();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.resend_invite_dialog_title))
				.setMessage(
						getString(R.string.resend_invite_dialog_message,
								invite.email))
				.setPositiveButton(
						getString(R.string.resend_invite_dialog_position_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								new UpdateAccountTask(getActivity(),
										UpdateAccountTask.Op.RESEND_INVITE)
										.execute(invite.name, invite.email);

								EasyTracker.getTracker().sendEvent(
										"account_management",
										"button_pressed", "resend_invite",
										null);
							}
						})
				.setNegativeButton(
						getString(R.string.resend_invite_dialog_negative_button),
						null).create();
		dialog.show();
	}

	public void onCancelInviteClick(View view) {
		// The cancel button's tag is the invitee's email, which becomes the task's single
		// parameter.
		final String email = (String) view.getTag();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.cancel_invite_dialog_title))
				.setMessage(getString(R.string.cancel_invite_dialog_message))
				.setPositiveButton(
						getString(R.string.cancel_invite_dialog_position_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new UpdateAccountTask(getActivity(),
										UpdateAccountTask.Op.CANCEL_INVITE)
										.execute(email);

								EasyTracker.getTracker().sendEvent(
										"account_management",
										"button_pressed", "cancel_invite",
										null);
							}
						})
				.setNegativeButton(
						getString(R.string.cancel_invite_dialog_negative_button),
						null).create();
		dialog.show();
	}

	/**
	 * Freezing or unlocking happens only while the current cursor holds more than one accepted
	 * member; with one or none the tap does nothing. The button's label tells the actions apart:
	 * the freeze label asks for confirmation first, and any other label, such as the unlock text
	 * set in bindView, unlocks at once. The tag holds the member's id.
	 */
	public void onFreezeAccountClick(View view) {

		Cursor cursor = mAdapter.getCursor();
		int count = getActiveUserCount(cursor);
		if (count > 1) {
			final String id = (String) view.getTag();
			TextView tv = (TextView) view;
			if (tv.getText().toString()
					.equals(getString(R.string.freeze_account))) {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.freeze_account_dialog_title))
						.setMessage(
								getString(R.string.freeze_account_dialog_message))
						.setPositiveButton(
								getString(R.string.freeze_account_dialog_position_button),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										new UpdateAccountTask(getActivity(),
												UpdateAccountTask.Op.FREEZE_ACCOUNT)
												.execute(id);

										EasyTracker.getTracker().sendEvent(
												"account_management",
												"button_pressed",
												"freeze_account", null);
									}
								})
						.setNegativeButton(
								getString(R.string.freeze_account_dialog_negative_button),
								null).create();
				dialog.show();
			} else {
				new UpdateAccountTask(getActivity(),
						UpdateAccountTask.Op.UNLOCK_ACCOUNT).execute(id);
				EasyTracker.getTracker().sendEvent("account_management",
						"button_pressed", "unlock_account", null);
			}
		}
	}

	public void onRemoveAccountClick(View view) {
		// Removal always asks for confirmation first; the tag is the member's id set in bindView.
		final String id = (String) view.getTag();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.remove_account_dialog_title))
				.setMessage(getString(R.string.remove_account_dialog_message))
				.setPositiveButton(
						getString(R.string.remove_account_dialog_position_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								new UpdateAccountTask(getActivity(),
										UpdateAccountTask.Op.REMOVE_ACCOUNT)
										.execute(id);

								EasyTracker.getTracker().sendEvent(
										"account_management",
										"button_pressed", "remove_account",
										null);
							}
						})
				.setNegativeButton(
						getString(R.string.remove_account_dialog_negative_button),
						null).create();
		dialog.show();
	}

	/**
	 * Binds one row per user and passes row data to the fragment through button tags. Column
	 * indexes are cached per cursor in setupIndexes. Admin status is read once, at construction,
	 * from the StateAdminUserId preference, so a later change to that preference shows only in a
	 * new adapter.
	 */
	private class CircusUserAdapter extends CursorAdapter {
		/**
		 * Holds a row's views; newView creates it and stores it as the row's tag so bindView can
		 * skip repeated lookups.
		 */
		class ViewHolder {
			ImageView profileImage;
			TextView name;
			TextView email;
			TextView subtext;
			Button mResendInviteButton;
			Button mCancelInviteButton;
			Button mFreezeAccountButton;
			Button mRemoveAccountButton;
		}

		protected String mAdminId;
		LayoutInflater mInflater;
		int idIndex;
		int profileImageIndex;
		int nameIndex;
		int emailIndex;
		int invitedIndex;
		boolean mIsAdmin;
		private String mCurrentUserId;

		/**
		 * Tag for the resend button that carries the name and the email together, because the
		 * resend call needs both.
		 */
		public class InviteHolder {
			public InviteHolder(String name, String email) {
				this.name = name;
				this.email = email;
			}

			String name;
			String email;
		}

		public CircusUserAdapter(Context context, Cursor c, String userId) {
			super(context, c, false);

			mInflater = LayoutInflater.from(context);
			mCurrentUserId = userId;
			mAdminId = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("StateAdminUserId", null);
			// Only a user whose id equals the stored admin id counts as admin; a null current id
			// or a missing preference gives false.
			mIsAdmin = mCurrentUserId != null
					&& (mCurrentUserId.equals(mAdminId));
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			setupIndexes(cursor);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			Cursor c = super.swapCursor(newCursor);
			// Indexes are set up after the swap so the cached values match the cursor that
			// bindView will read.
			setupIndexes(newCursor);
			return c;
		}

		private void setupIndexes(Cursor cursor) {
			// Indexes are refreshed only for a non-empty cursor. For a null or empty cursor the
			// old values stay, and bindView never reads them because it runs only for existing
			// rows.
			if (cursor != null && cursor.getCount() > 0) {
				idIndex = cursor.getColumnIndexOrThrow("id");
				nameIndex = cursor.getColumnIndexOrThrow("nickName");
				profileImageIndex = cursor
						.getColumnIndexOrThrow("profilePhoto");
				invitedIndex = cursor.getColumnIndexOrThrow("isInvited");
				emailIndex = cursor.getColumnIndexOrThrow("email");
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();

			String id = cursor.getString(idIndex);
			String email = cursor.getString(emailIndex);
			String nickname = cursor.getString(nameIndex);
			vh.name.setText(nickname);
			vh.email.setText(email);
			// Clearing the image first stops a recycled row from showing the previous user's photo
			// while the new one loads; the listener is given the row's email.
			vh.profileImage.setImageBitmap(null);
			mImageLoader.displayImage(cursor.getString(profileImageIndex),
					vh.profileImage, new ProfileImageLoadingListener(context,
							CursorUtils.safeGetString(cursor, "email")));
			vh.mResendInviteButton.setTag(new InviteHolder(nickname, email));
			vh.mCancelInviteButton.setTag(email);
			vh.mFreezeAccountButton.setTag(id);
			vh.mRemoveAccountButton.setTag(id);

			// Rows are recycled, so every toggled view is hidden first and the branches below show
			// only what this row needs.
			vh.mCancelInviteButton.setVisibility(View.GONE);
			vh.mFreezeAccountButton.setVisibility(View.GONE);
			vh.mRemoveAccountButton.setVisibility(View.GONE);
			vh.mResendInviteButton.setVisibility(View.GONE);
			vh.subtext.setVisibility(View.GONE);

			// A pending invite shows the invite subtext, and only the admin gets the resend and
			// cancel buttons for it.
			if (cursor.getInt(invitedIndex) == 1) {
				vh.subtext.setText(context.getString(R.string.slider_invite));
				vh.subtext.setVisibility(View.VISIBLE);
				if (mIsAdmin) {
					vh.mResendInviteButton.setVisibility(View.VISIBLE);
					vh.mCancelInviteButton.setVisibility(View.VISIBLE);
				}
			} else {

				// On the user's own row the freeze button appears only when at least two accepted
				// members exist, and there it always reads freeze; no unlock or remove is offered
				// for oneself.
				if (mCurrentUserId.equals(id)) {
					int pos = cursor.getPosition();
					int count = getActiveUserCount(cursor);

					// counting moves the cursor, so restore its position
					cursor.moveToPosition(pos);

					if (count > 1) {
						vh.mFreezeAccountButton.setVisibility(View.VISIBLE);
						vh.mFreezeAccountButton.setText(context
								.getString(R.string.freeze_account));
					}

				} else {

					// For other accepted members, the admin may remove them and any member may
					// freeze or unlock them. The label comes from isFrozen, and false is passed as
					// the fallback value.
					if (mIsAdmin) {
						vh.mRemoveAccountButton.setVisibility(View.VISIBLE);
					}
					vh.mFreezeAccountButton.setVisibility(View.VISIBLE);

					boolean isFrozen = CursorUtils.safeGetIntBackedBoolean(
							cursor, "isFrozen", false);
					if (isFrozen) {
						vh.mFreezeAccountButton.setText(context
								.getString(R.string.unlock_account));
					} else {
						vh.mFreezeAccountButton.setText(context
								.getString(R.string.freeze_account));
					}
				}

			}
			// The admin's row gets the red admin subtext, which replaces an invite subtext if both
			// apply. Every other row is reset to the normal colour because a recycled view may
			// still be red.
			if (id.equals(mAdminId)) {
				vh.subtext.setText(context.getString(R.string.group_admin));
				vh.subtext.setVisibility(View.VISIBLE);
				vh.subtext.setTextColor(getResources().getColor(
						R.color.foreground_red));
			} else {
				vh.subtext
						.setTextColor(getResources().getColor(
								R.color.slider_details_color));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.group_management_list_item,
					parent, false);
			ViewHolder vh = new ViewHolder();
			vh.name = (TextView) view.findViewById(R.id.name);
			vh.email = (TextView) view.findViewById(R.id.email);
			vh.subtext = (TextView) view.findViewById(R.id.subtext);
			vh.profileImage = (ImageView) view.findViewById(R.id.profile_image);
			vh.mResendInviteButton = (Button) view
					.findViewById(R.id.resend_invite_button);
			// Each button routes to the fragment's onClick, which dispatches on the view id.
			vh.mResendInviteButton.setOnClickListener(GroupManagementFragment.this);
			vh.mCancelInviteButton = (Button) view
					.findViewById(R.id.cancel_invite_button);
			vh.mCancelInviteButton.setOnClickListener(GroupManagementFragment.this);
			vh.mFreezeAccountButton = (Button) view
					.findViewById(R.id.freeze_account_button);
			vh.mFreezeAccountButton.setOnClickListener(GroupManagementFragment.this);
			vh.mRemoveAccountButton = (Button) view
					.findViewById(R.id.remove_account_button);
			vh.mRemoveAccountButton.setOnClickListener(GroupManagementFragment.this);
			view.setTag(vh);

			return view;
		}
	}

	/**
	 * Counts the rows that are not pending invites by walking the whole cursor from the first row;
	 * true is passed as the isInvited fallback. The walk leaves the cursor past its end, so
	 * callers that need the position must restore it. A null or empty cursor gives 0, and
	 * isInvited values 0, 1, 0 give 2.
	 */
	private int getActiveUserCount(Cursor cursor) {
		int count = 0;
		if (cursor != null && cursor.moveToFirst()) {
			for (; !cursor.isAfterLast(); cursor.moveToNext()) {
				boolean invited = CursorUtils.safeGetIntBackedBoolean(cursor,
						"isInvited", true);
				if (!invited)
					count++;
			}
		}
		return count;
	}

	@Override
	public void onClick(View view) {

		// Clicks from ids not listed here are ignored.
		switch (view.getId()) {
		case R.id.resend_invite_button:
			onResendInviteClick(view);
			break;

		case R.id.cancel_invite_button:
			onCancelInviteClick(view);
			break;

		case R.id.remove_account_button:
			onRemoveAccountClick(view);
			break;

		case R.id.freeze_account_button:
			onFreezeAccountClick(view);
			break;
		default:
			return;
		}
	}

	/**
	 * Runs one account operation in the background. The constructor picks the progress and error
	 * strings, onPreExecute shows a blocking progress dialog, doInBackground calls CircusService
	 * and resyncs users on success, and onPostExecute dismisses the dialog and shows a network or
	 * general error. The context is held weakly so a pending task does not keep the activity
	 * alive, and each step skips its UI work once the context is gone.
	 */
	private static class UpdateAccountTask extends
			AsyncTask<String, Void, Boolean> {
		enum Op {
			FREEZE_ACCOUNT, UNLOCK_ACCOUNT, REMOVE_ACCOUNT, RESEND_INVITE, CANCEL_INVITE
		}

		WeakReference<Context> mRef;
		Op mOp;
		boolean mHasNetwork;
		ProgressDialog mDialog;
		int mProgressString;
		int mNetworkErrorString;
		int mErrorString;

		public UpdateAccountTask(Context context, Op op) {
			mRef = new WeakReference<Context>(context);
			// Starts true so that a run which skips the network check, because there is no context
			// or the first parameter is empty, reports the general error rather than the network
			// one.
			mHasNetwork = true;
			mOp = op;

			switch (op) {
			case FREEZE_ACCOUNT:
				mProgressString = R.string.freezing_account;
				mNetworkErrorString = R.string.freeze_account_error_no_network;
				mErrorString = R.string.freeze_account_error_general;
				break;
			case UNLOCK_ACCOUNT:
				mProgressString = R.string.unlocking_account;
				mNetworkErrorString = R.string.unlock_account_error_no_network;
				mErrorString = R.string.unlock_account_error_general;
				break;
			case REMOVE_ACCOUNT:
				mProgressString = R.string.removing_account;
				mNetworkErrorString = R.string.remove_account_error_no_network;
				mErrorString = R.string.remove_account_error_general;
				break;
			case CANCEL_INVITE:
				mProgressString = R.string.cancelling_invitation;
				mNetworkErrorString = R.string.cancel_invite_error_no_network;
				mErrorString = R.string.cancel_invite_error_general;
				break;
			case RESEND_INVITE:
				mProgressString = R.string.resend_invite_status;
				mNetworkErrorString = R.string.resend_invite_error_no_network;
				mErrorString = R.string.resend_invite_error_general;
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Context context = mRef.get();
			if (context != null) {
				mDialog = ProgressDialog.show(context, null,
						context.getString(mProgressString));
				// The dialog cannot be cancelled, so it stays until onPostExecute or onCancelled
				// dismisses it.
				mDialog.setCancelable(false);
				mDialog.setIndeterminate(true);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The first parameter is the id or email for most operations but the name for
			// RESEND_INVITE; when it is empty nothing is called and the result stays false.
			String param = params[0];
			Boolean result = false;
			Context context = mRef.get();
			if (context != null && !TextUtils.isEmpty(param)) {
				mHasNetwork = NetworkUtils.hasNetworkConnection(context);
				if (!mHasNetwork) {
					return result;
				}
				switch (mOp) {
				case FREEZE_ACCOUNT:
					result = CircusService.INSTANCE.freezeAccount(context,
							param);
					break;
				case UNLOCK_ACCOUNT:
					result = CircusService.INSTANCE
							.unlockAccount(context, param);
					break;
				case REMOVE_ACCOUNT:
					result = CircusService.INSTANCE
							.removeAccount(context, param);
					break;
				case CANCEL_INVITE:
					result = CircusService.INSTANCE.cancelInvitation(context,
							param);
					break;
				case RESEND_INVITE:
					// expects the invitee's name and email
					if (params != null && params.length == 2) {
						CircusService.InviteeStatus status = CircusService.INSTANCE
								.resendInvitation(context, params[0], params[1]);
						// Only Success counts as done. Two known failure statuses replace the
						// message with a more specific one, and any other failure keeps the
						// general message; onPostExecute reads the updated field after this method
						// returns.
						result = status == CircusService.InviteeStatus.Success;

						switch (status) {
						case AlreadyInvitedToAnotherGroup:
							mErrorString = R.string.invite_error_already_member;
							break;

						case OverGroupLimit:
							mErrorString = R.string.invite_error_max_members;
							break;
						}
					} else {
						Log.w(TAG, "Incorrect parameters for resending invitation: " + param);
					}
					break;
				}

				// A successful change triggers a sync of users so the local user rows catch up
				// with it.
				if (result) {
					new UsersSynchronizer(context)
							.synchronize(SynchronizeAction.ALL_NEW);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Context context = mRef.get();
			if (context != null) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				// The network message takes precedence and stays on screen longer; success shows
				// nothing.
				if (!mHasNetwork) {
					Toast.makeText(context,
							context.getString(mNetworkErrorString),
							Toast.LENGTH_LONG).show();
				} else if (!result) {
					Toast.makeText(context, context.getString(mErrorString),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
