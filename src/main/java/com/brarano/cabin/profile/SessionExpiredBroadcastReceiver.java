/*
 * Reacts to app-wide logout broadcasts for one activity. Four actions show a shared alert whose
 * message comes from LogoutReason. Its OK button opens the login screen, prefilled with the last
 * email used, and finishes the parent activity. A static lock keeps only one such dialog up across
 * every receiver instance. The logout action instead makes the receiver unregister itself and
 * records that it did. Callers register it with getIntentFilter().
 */
package com.brarano.cabin.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brarano.api.v1.model.CircusService;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.R;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionExpiredBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Each reason carries the string resource shown as the dialog message.
	 */
	public enum LogoutReason {
		SessionExpired(R.string.session_expired), AccountFrozen(
				R.string.account_frozen), RemovedFromGroup(
				R.string.account_removed), UpgradeRequired(
				R.string.upgrade_required);

		LogoutReason(int text) {
			mTextId = text;
		}

		public int getTextId() {
			return mTextId;
		}

		private int mTextId;
	}

	private static final String TAG = SessionExpiredBroadcastReceiver.class
			.getSimpleName();

	/**
	 * Used to lock the dialog when it is shown
	 */
	protected static AtomicBoolean mDialogLock = new AtomicBoolean(false);
	/**
	 * Held weakly so the receiver does not keep the activity alive. The OK handler checks whether
	 * the reference has been cleared.
	 */
	protected WeakReference<Activity> mParentActivity;
	protected String mParentTag;
	protected IntentFilter mFilter;
	/**
	 * Volatile so other threads see the flag set by the logout branch.
	 */
	protected volatile boolean mHasLoggedOut;

	public SessionExpiredBroadcastReceiver(Activity parentActivity) {
		mParentActivity = new WeakReference<Activity>(parentActivity);
		mParentTag = parentActivity.getClass().getSimpleName();
		mFilter = new IntentFilter();
		mFilter.addAction("com.brarano.cabin.SESSION_EXPIRED");
		mFilter.addAction("com.lanrodex.circus.accountFrozen");
		mFilter.addAction("com.lanrodex.circus.removedFromGroup");
		mFilter.addAction("com.lanrodex.circus.upgradeRequired");
		mFilter.addAction("com.lanrodex.circus.logout");
		mHasLoggedOut = false;
	}

	public IntentFilter getIntentFilter() {
		return mFilter;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Each branch compares the action with the same strings added to the filter; an unmatched
		// or null intent is ignored.
		if (intent != null && "com.brarano.cabin.SESSION_EXPIRED".equals(intent.getAction())) {
			Log.d(TAG, mParentTag
					+ " received session expired broadcast.  Starting session expired activity.");
			showDialog(context, mParentActivity, LogoutReason.SessionExpired);
		} else if (intent != null && "com.lanrodex.circus.accountFrozen".equals(intent.getAction())) {
			Log.d(TAG, mParentTag
					+ " received account frozen broadcast.  Starting account frozen activity.");
			showDialog(context, mParentActivity, LogoutReason.AccountFrozen);
		} else if (intent != null && "com.lanrodex.circus.removedFromGroup".equals(intent.getAction())) {
			Log.d(TAG, mParentTag
					+ " received account removed broadcast.  Starting account removed activity.");
			showDialog(context, mParentActivity, LogoutReason.RemovedFromGroup);
		} else if (intent != null && "com.lanrodex.circus.upgradeRequired".equals(intent.getAction())) {
			Log.d(TAG, mParentTag
					+ " received upgrade required broadcast.  Starting login activity.");
			showDialog(context, mParentActivity, LogoutReason.UpgradeRequired);
		} else if (intent != null && "com.lanrodex.circus.logout".equals(intent.getAction())) {
			mHasLoggedOut = true;
			try {
				// unregisterReceiver throws IllegalArgumentException if this receiver is not
				// registered on that context, so the failure is only logged.
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException iae) {
				Log.w(TAG,"Could not unregister itself after receiving logout notification.", iae);
			}
		}
	}

	public boolean hasUnregisteredReceiver() {
		return mHasLoggedOut;
	}

	protected static void showDialog(final Context context,
			final WeakReference<Activity> parentActivityRef,
			LogoutReason reason) {
		// Only the caller that flips false to true goes on. The lock is released on cancel, on OK,
		// or when there is no logged-in user.
		if (!mDialogLock.compareAndSet(false, true)) {
			Log.d(TAG, "Not showing dialog as it is already being shown");
		} else {
			// Read before the dialog is built so the OK handler can pass the email to the login
			// intent.
			final String email = PreferenceUtils
					.getMultiProcessAwarePreferences(context,
							"PersistentPreferences").getString(
							"LastEmailLogin",
							null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(reason.getTextId()));
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mDialogLock.getAndSet(false);
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(StartActivity.getLoginIntent(context, email));
					Activity parentActivity = parentActivityRef.get();
					if (parentActivity != null) {
						parentActivity.finish();
					}
					mDialogLock.getAndSet(false);
				}
			});
			// The dialog shows only when a user is logged in and a current user exists. The
			// application's onLogout runs right after show(), before the user taps OK.
			if (CurrentUserHelper.hasLoggedIn(context)
					&&  CircusService.INSTANCE.getCurrentUser(context) != null) {
				builder.show();
				((CircusApplication) context.getApplicationContext())
						.onLogout(null);
			} else {
				Log.d(TAG, "Not showing dialog as there is no logged in user.");
				mDialogLock.getAndSet(false);
			}
		}
	}
}
