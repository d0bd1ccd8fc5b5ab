/*
 * Holds the list of pending invitees for InviteFamilyFragment through its OnInviteeListener
 * methods and sends them in a background task when asked to invite. While the user types, the
 * fragment adds, removes, checks and counts entries. performInvite then starts InviteMemberTask,
 * which sends each invitee through CircusService, records failures by email, syncs new users and
 * reports back on the main thread. Failures are grouped by status into one dialog whose OK button
 * finishes the activity.
 */
package com.lanrodex.circus.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.base.CabinSherlockFragmentActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.Invitee;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.sync.UsersSynchronizer;
import com.lanrodex.circus.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class InviteUsersActivity
				extends CabinSherlockFragmentActivity
				implements InviteFamilyFragment.OnInviteeListener {
	private static final String TAG = InviteUsersActivity.class.getSimpleName();
	/**
	 * Platform line separator, used between failed emails and between the two parts of the error
	 * message.
	 */
	public static final String INVITEE_ERROR_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Owned here and handed by reference to InviteMemberTask, which iterates this same list.
	 */
	protected List<Invitee> mInvitees;
	protected InviteFamilyFragment mInviteFragment;

	private InviteMemberTask mInviteTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInvitees = new ArrayList<Invitee>();
		setContentView(R.layout.activity_invite_users);
		useCustomActionBar();
		// The fragment is declared in the layout, so it is looked up by id rather than created
		// here.
		mInviteFragment = (InviteFamilyFragment) getSupportFragmentManager().findFragmentById(R.id.invite_family);
	}

	/**
	 * Method controlling menu handling.
	 *
	 * @param item The {@link MenuItem} selected.
	 *
	 * @return
	 *     Returns {@code true} to consume a menu item selection.
	 *     Returns {@code false} to allow normal menu processing to proceed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void addInvitee(final String inviteeEmail, final String inviteeName) {
		final Invitee newInvitee = ModelFactory.INSTANCE.createInvitee(inviteeEmail, inviteeName);
		mInvitees.add(newInvitee);
	}

	@Override
	public boolean removeInvitee(final String inviteeEmail) {
		// Remove based on the email: the name is not guaranteed to be
		// the same string on delete as it was on add.
		for (final Invitee anInvitee : mInvitees) {
			if (anInvitee.getEmail().equalsIgnoreCase(inviteeEmail)) {
				// Only the first case-insensitive match is removed, and the method returns right
				// away so the for-each loop never advances past the removal.
				mInvitees.remove(anInvitee);
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return mInvitees.size();
	}

	@Override
	public void performInvite () {
		// Ignored while a task is running; onPostExecute and onCancelled clear the field. With an
		// empty list the task still runs, sends nothing, skips the sync and returns true, so the
		// activity finishes.
		if (mInviteTask == null) {
			mInviteTask = new InviteMemberTask(this, mInvitees);
			mInviteTask.execute();
			EasyTracker.getTracker().sendEvent("account_management", "button_pressed", "perform_invite", null);
		}
	}

	@Override
	public boolean hasInvitee (String inviteeEmail) {
		for (final Invitee anInvitee : mInvitees) {
			// Case-insensitive, matching how removeInvitee finds entries and how the fragment
			// rejects duplicates.
			if (anInvitee.getEmail().equalsIgnoreCase(inviteeEmail)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getUserEmail () {
		return CircusService.INSTANCE.getCurrentUser(this).getEmail();
	}

	/*
	 * Display error alerts for the entire group of invitees if there were any failures to invite
	 */
	public static void displayInviteeStatusErrors (final Activity activity,
			final Hashtable<String, CircusService.InviteeStatus> unsuccessfulInvites,
			final DialogInterface.OnClickListener dialogAction) {

		if (!unsuccessfulInvites.isEmpty()) {
			String dialogMessage = null;
			StringBuffer existingMembers = new StringBuffer();
			StringBuffer overGroupLimit = new StringBuffer();

			Enumeration<String> invitees = unsuccessfulInvites.keys();
			while (invitees.hasMoreElements()) {
				final String email = invitees.nextElement();
				final CircusService.InviteeStatus status = unsuccessfulInvites.get(email);
				// Each email goes into one bucket followed by a separator; statuses other than
				// these two are only logged and add nothing to the message.
				switch (status) {
					case AlreadyInvitedToAnotherGroup:
						existingMembers.append(email + INVITEE_ERROR_SEPARATOR);
						break;

					case OverGroupLimit:
						overGroupLimit.append(email + INVITEE_ERROR_SEPARATOR);
						break;

					default:
						// Unknown or unexpected status
						Log.d(TAG, "No known handler for status: " + status);
				}
			}

			// Assemble the message from the buckets prepared above.
			if (existingMembers.length() > 0) {
				dialogMessage = activity.getString(R.string.invite_error_already_member_multiple, existingMembers.toString());
			}
			if (overGroupLimit.length() > 0) {
				// When both buckets have entries, the two messages are joined by a separator; when
				// every failure had an unhandled status, dialogMessage stays null, so no dialog
				// appears and dialogAction never runs.
				dialogMessage = (dialogMessage == null ? "" : dialogMessage + INVITEE_ERROR_SEPARATOR)
						+ activity.getString(R.string.invite_error_max_members_multiple, overGroupLimit.toString());
			}

			// Only if there is any content
			if (!TextUtils.isEmpty(dialogMessage)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// trim drops the separator left after the last email of a bucket.
				builder.setMessage(dialogMessage.trim())
					.setPositiveButton(android.R.string.ok, dialogAction);

				builder.show();
			}
		}
	}

	/**
	 * Holds the activity weakly so it can be collected while the network calls run; each callback
	 * checks the reference for null before using it.
	 */
	private class InviteMemberTask extends AsyncTask<Void, String, Boolean> {
		protected WeakReference<Activity> mActivityRef;
		protected Hashtable<String, CircusService.InviteeStatus> mUnsuccessfulInvitees;
		protected ProgressDialog mDialog;
		protected List<Invitee> mInvitees;
		/**
		 * Set in doInBackground and read in onPostExecute to choose the no-network toast over
		 * every other outcome.
		 */
		protected boolean mHasNetwork = true;

		public InviteMemberTask(final Activity activity, final List<Invitee> invitees) {
			super();
			mActivityRef = new WeakReference<Activity>(activity);
			mInvitees = invitees;
			mUnsuccessfulInvitees = new Hashtable<String, CircusService.InviteeStatus>();
		}

		@Override
		protected Boolean doInBackground (Void... params) {
			// Only the early returns below give false; individual failures go into
			// mUnsuccessfulInvitees instead, so the result stays true even when some invites fail.
			boolean result = true;
			final Activity activity = mActivityRef.get();

			if (activity == null) {
				return false;
			}

			mHasNetwork = NetworkUtils.hasNetworkConnection(activity);
			if (!mHasNetwork) {
				return false;
			}

			mUnsuccessfulInvitees.clear();
			for (final Invitee anInvitee : mInvitees) {
				// Shows the current invitee's name in the progress dialog through
				// onProgressUpdate.
				publishProgress(anInvitee.getName());
				// Failures are keyed by email, so the table holds one status per address.
				CircusService.InviteeStatus status = CircusService.INSTANCE.addInvitee(activity, anInvitee);
				// Did an invitation fail?
				if (status != CircusService.InviteeStatus.Success) {
					// Store the failure for later display to the user
					mUnsuccessfulInvitees.put(anInvitee.getEmail(), status);
				}
				else {
					result = true;
				}
			}

			// Pull down the users we just added
			if (result && !mInvitees.isEmpty()) {
				// The sync runs after any attempt with a non-empty list, so invitees that
				// succeeded are pulled down even when others failed.
				new UsersSynchronizer(activity).synchronize(SynchronizeAction.ALL_NEW);
			}

			return result;
		}

		@Override
		protected void onPostExecute (Boolean result) {
			super.onPostExecute(result);
			// Cleared first so that performInvite can start a new task whatever the outcome.
			mInviteTask = null;
			final Activity activity = mActivityRef.get();

			if (activity != null) {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached; the exception is logged and ignored so the outcome handling below
				// still runs.
				try {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
				catch (final IllegalArgumentException iae) {
					Log.w(TAG, "Squashing view not attached to window manager", iae);
				}
				if (!mHasNetwork) {
					Toast.makeText(activity, activity.getString(R.string.invite_error_no_network), Toast.LENGTH_LONG).show();
				}
				else {
					// All successful finishes the activity
					// Some errors falls through the cracks and goes to the toast below
					// but if we have specific errors to report, it goes through the custom dialog flow
					if (result && mUnsuccessfulInvitees.isEmpty()) {
						activity.finish();
					}
					else if (!mUnsuccessfulInvitees.isEmpty()) {
						displayInviteeStatusErrors(activity,
								mUnsuccessfulInvitees,
								new DialogInterface.OnClickListener() {
									// after displaying the invitee status errors, finish the activity
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.finish();
									}
						});
					}
					else {
						// Unhandled error - fall back to the lowest common denominator error
						Toast.makeText(activity, activity.getString(R.string.invite_error_general), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		protected void onCancelled () {
			// Clears the guard as onPostExecute does, so a cancelled task doesn't block later
			// invites.
			mInviteTask = null;
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate (final String... values) {
			super.onProgressUpdate(values);
			final Activity activity = mActivityRef.get();

			if (activity != null && values != null && values.length >= 1) {
				// No dialog exists when the list was empty, and progress is then ignored.
				if (mDialog != null) {
					mDialog.setMessage(activity.getString(R.string.invite_status_progress, values[0]));
				}
			}
		}

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			final Activity activity = mActivityRef.get();
			if (activity != null && !mInvitees.isEmpty()) {
				mDialog = ProgressDialog.show(activity, null,
						activity.getString(R.string.invite_status_start));
				// Not cancelable, so the user can't dismiss the dialog while invites are being
				// sent.
				mDialog.setCancelable(false);
				mDialog.setIndeterminate(true);
			}
		}
	}
}
