/*
 * Lets an activity react to session broadcasts: the activity registers a receiver with
 * getIntentFilter, and a session-expired or account-frozen action shows an alert whose OK clears
 * the local login state, opens LoginActivity and finishes that activity. A logout action makes the
 * receiver unregister itself and set the flag that hasUnregisteredReceiver reports. A static lock
 * shared by every instance keeps at most one alert up across activities; it is released on OK, on
 * cancel, or at once when no user is logged in.
 */
package com.lanrodex.circus.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.login.LoginActivity;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionExpiredBroadcastReceiver extends BroadcastReceiver {
	// enum to hold various text label ids for dialog
	public enum LogoutReason {
		/**
		 * Each reason carries the string resource id used as the alert message.
		 */
		SessionExpired(R.string.session_expired), AccountFrozen(
				R.string.account_frozen);

		private LogoutReason(int text) {
			mTextId = text;
		}

		private int mTextId;

		public int getTextId() {
			return mTextId;
		}
	}

	private static final String TAG = SessionExpiredBroadcastReceiver.class
			.getSimpleName();

	/**
	 * Holds the three actions that onReceive handles; any other action is ignored there.
	 */
	protected IntentFilter mFilter;

	// WeakReference so as to not prevent Garbage Collection
	// of the parent activity
	protected WeakReference<Activity> mParentActivity;
	/**
	 * Used only to tag log lines with the parent activity's class name.
	 */
	protected String mParentTag;

	// Set once the receiver has unregistered itself
	// after a logout broadcast
	protected volatile boolean mHasLoggedOut;

	// only allow one dialog to be active
	protected static AtomicBoolean mDialogLock = new AtomicBoolean(false);

	public SessionExpiredBroadcastReceiver(Activity parentActivity) {
		mParentActivity = new WeakReference<Activity>(parentActivity);
		mParentTag = parentActivity.getClass().getSimpleName();

		mFilter = new IntentFilter();
		mFilter.addAction("com.lanrodex.circus.sessionExpired");
		mFilter.addAction("com.lanrodex.circus.accountFrozen");
		mFilter.addAction("com.lanrodex.circus.logout");
		mHasLoggedOut = false;
	}

	public IntentFilter getIntentFilter() {
		return mFilter;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent != null
				&& "com.lanrodex.circus.sessionExpired".equals(intent.getAction())) {
			Log.d(TAG, mParentTag
					+ " received session expired broadcast.  Starting session expired activity.");

			showDialog(context, mParentActivity, LogoutReason.SessionExpired);
		} else if (intent != null
				&& "com.lanrodex.circus.accountFrozen".equals(intent.getAction())) {
			Log.d(TAG, mParentTag
					+ " received account frozen broadcast.  Starting account frozen activity.");

			showDialog(context, mParentActivity, LogoutReason.AccountFrozen);
		} else if (intent != null
				&& "com.lanrodex.circus.logout".equals(intent.getAction())) {
			mHasLoggedOut = true;

			try {
				// unregisterReceiver throws IllegalArgumentException when this receiver is not
				// registered with the given context; that is logged, and the flag stays set.
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException iae) {
				Log.w(TAG,
						"Could not unregister itself after receiving logout notification.",
						iae);
			}
		}
	}

	public boolean hasUnregisteredReceiver() {
		return mHasLoggedOut;
	}

	protected static void showDialog(final Context context,
			final WeakReference<Activity> parentActivityRef,
			LogoutReason reason) {

		// compareAndSet fails while another caller holds the lock, for example a second activity's
		// receiver getting the same broadcast, so only the first caller goes on.
		if (mDialogLock.compareAndSet(false, true) == false) {
			Log.d(TAG, "Not showing dialog as it is already being shown");
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read now and captured by the click handler, so the login screen gets the email stored at
		// this moment; a missing or empty value adds no extra.
		final String email = prefs.getString("StateCurrentEmail", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(reason.getTextId()));
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((CircusApplication) context.getApplicationContext())
								.removeLocalLoggedInState(null);
						Intent loginIntent = new Intent(context,
								LoginActivity.class).setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						if (!TextUtils.isEmpty(email)) {
							loginIntent.putExtra("ExtraLastLogoutEmail", email);
						}
						context.startActivity(loginIntent);

						// The parent is finished only if it has not been collected in the
						// meantime.
						Activity parentActivity = parentActivityRef.get();
						if (parentActivity != null) {
							parentActivity.finish();
						}

						// Releases the lock when OK is pressed; cancelling the dialog releases
						// it in the cancel listener below.
						mDialogLock.getAndSet(false);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mDialogLock.getAndSet(false);
			}
		});
		// Without a logged-in user the alert is not shown and the lock is freed right away, since
		// no OK or cancel would ever release it.
		if (PreferenceUtils.quickLoggedInCheck(context)
				&& CircusService.INSTANCE.getCurrentUser(context) != null) {
			builder.show();
		} else {
			Log.d(TAG, "Not showing dialog as there is no logged in user.");
			mDialogLock.getAndSet(false);
		}

	}
}
