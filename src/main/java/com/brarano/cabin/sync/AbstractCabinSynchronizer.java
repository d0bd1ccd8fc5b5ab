/*
 * Runs one synchronization pass for a subclass. synchronize resets per-run flags, loads the
 * current user and calls performSync, which checks canSynchronize and then runs the deletion,
 * dirty-push and server-fetch hooks in that order, as chosen by the SynchronizeAction. A logout
 * broadcast registered during canSynchronize can cancel the run between steps, and synchronize
 * unregisters it in a finally block. On a successful non-push run, the server time taken at the
 * start is saved in the CabinSyncState preferences under the subclass's key. applyBatchOperations
 * gives subclasses a batch writer that counts successful results.
 */
package com.brarano.cabin.sync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.communication.ServerTimeHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class AbstractCabinSynchronizer implements CabinSynchronizer {
	private static final String TAG = AbstractCabinSynchronizer.class
			.getSimpleName();

	/**
	 * Held weakly, so a synchronizer that outlives its context finds null and reports an error
	 * rather than running.
	 */
	protected WeakReference<Context> mContextReference;
	protected String mCurrentUserId;
	protected long mLastUpdateDate;
	/**
	 * Volatile so that writes from the logout receiver are seen by the thread running the sync.
	 */
	protected volatile boolean mIsCanceled;
	protected boolean mShowTimings;
	protected BroadcastReceiver mLogoutReceiver;
	protected volatile boolean mHasSyncError;

	@SuppressLint("DefaultLocale")
	public static boolean isUrlRemoteAccessible(String url) {
		return !TextUtils.isEmpty(url)
				&& !url.toLowerCase().startsWith("file://");
	}

	public AbstractCabinSynchronizer(Context context) {
		mContextReference = new WeakReference<Context>(context);
		mIsCanceled = false;
		mShowTimings = false;
	}

	protected void resetState() {
		mHasSyncError = false;
		mIsCanceled = false;
		mLastUpdateDate = 0;
	}

	protected abstract String getTag();

	protected abstract String getSynchronizationPreference();

	protected void setup(Context context) {
		mCurrentUserId = CurrentUserHelper.getCurrentUserId(context);
	}

	@Override
	public SynchronizationStatus synchronize(SynchronizeAction action) {
		// Clears error, cancel and last-update state left from a previous run on this instance.
		resetState();
		SynchronizationStatus status = new SynchronizationStatus();
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(getTag(), "No context available to run synchronizer");
			status = status.setSyncEncounteredError(true);
		} else {
			setup(context);
			status = new SynchronizationStatus();
			try {
				status = performSync(context, action);
			} finally {
				// Runs even if performSync throws, so the error flag is copied onto the status and
				// the receiver from canSynchronize is released.
				status.setSyncEncounteredError(mHasSyncError);
				if (mLogoutReceiver != null && context != null) {
					try {
						context.unregisterReceiver(mLogoutReceiver);
						mLogoutReceiver = null;
					} catch (IllegalArgumentException e) {
						Log.w(getTag(), "Could not unregister logout receiver.");
					}
				}
			}
		}
		return status;
	}

	/**
	 * Override method to use your own custom way to determine if a
	 * synchronizing can be performed or not.
	 */
	protected boolean canSynchronize(Context context) {
		boolean isSync = false;
		if (TextUtils.isEmpty(mCurrentUserId)) {
			Log.w(getTag(),
					"Could not perform synchronization as there is no current user");
		} else if (!CurrentUserHelper.hasLoggedIn(context)) {
			Log.w(getTag(),
					"Could not perform synchronization as there is no logged in user");
		} else {
			// Cancel the running sync if the user logs out
			mLogoutReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.lanrodex.circus.logout".equals(intent.getAction())) {
						mIsCanceled = true;
						mHasSyncError = true;
						Log.d(getTag(), "Received logout broadcast.");
					}
				}
			};
			// The receiver is registered before the cancel check and stays registered until
			// synchronize unregisters it; it is only created when a user id exists and a user is
			// logged in.
			context.registerReceiver(mLogoutReceiver, new IntentFilter(
					"com.lanrodex.circus.logout"));
			if (isCancelled()) {
				Log.i(getTag(),
						"Could not perform synchronization as the action has already been cancelled.");
			} else {
				isSync = true;
			}
		}
		return isSync;
	}

	/**
	 * Main method to override to add your own code for synchronizing for server
	 * to local, local to server, or for deleting entries.
	 */
	protected SynchronizationStatus performSync(Context context,
			SynchronizeAction action) {
		SynchronizationStatus status = new SynchronizationStatus();
		if (!canSynchronize(context)) {
			status = status.setSyncEnabled(false);
		} else {
			long startTiming = System.currentTimeMillis();
			long serverTime = -1;
			SharedPreferences prefs = PreferenceUtils
					.getMultiProcessAwarePreferences(context,
							"CabinSyncState");
			// Push-only actions neither read nor save the last-sync time; serverTime stays -1 for
			// them, which later blocks saving.
			if (!TextUtils.isEmpty(getSynchronizationPreference())
					&& (action != SynchronizeAction.PUSH_DIRTY && action != SynchronizeAction.PUSH_DELETIONS)) {
				serverTime = ServerTimeHelper.getServerTime(context);
				mLastUpdateDate = prefs.getLong(
						getSynchronizationPreference(), -1);
				Log.v(getTag(), "Setting last synchronize date to " + new Date(mLastUpdateDate));
			}
			try {
				// Example: ALL_NEW runs all three steps, PUSH_DELETIONS only deletions, PUSH_DIRTY
				// only dirty pushes, and REFRESH or any SynchronizeFetch only the fetch.
				if (action.equals(SynchronizeAction.ALL_NEW) || action.equals(SynchronizeAction.PUSH_DELETIONS)) {
					status.setEntriesDeleted(synchronizeDeleted(
							context, action));
					if (status.getEntriesDeleted() > 0) {
						Log.v(getTag(), status.getEntriesDeleted()
								+ " entries deleted.");
					}
					// Returning here skips the timestamp save below, leaving the stored last-sync
					// time unchanged.
					if (isCancelled()) {
						status = status.setSyncCancelled(true);
						return status;
					}
				}
				if (action.equals(SynchronizeAction.ALL_NEW) || action.equals(SynchronizeAction.PUSH_DIRTY)) {
					status.setEntriesPushed(synchronizeDirty(context,
							action));
					if (status.getEntriesPushed() > 0) {
						Log.v(getTag(), status.getEntriesPushed()
								+ " entries updated on server.");
					}
					if (isCancelled()) {
						status = status.setSyncCancelled(true);
						return status;
					}
				}
				if (action.equals(SynchronizeAction.ALL_NEW)
						|| action.equals(SynchronizeAction.REFRESH)
						|| action instanceof SynchronizeFetch) {
					status.setEntriesRetrieved(synchronizeNewServerItems(
									context, action));
					if (status.getEntriesRetrieved() > 0) {
						Log.v(getTag(), status.getEntriesRetrieved()
								+ " entries retrieved from server.");
					}
					if (isCancelled()) {
						status = status.setSyncCancelled(true);
						return status;
					}
				}
			} catch (SessionExpiredException e) {
				// A session expiry ends the pass with the error flag set and without saving the
				// timestamp.
				Log.i(getTag(), "Terminating sync as session has expired.");
				mHasSyncError = true;
				return status;
			}

			// The stored value is the server time read before the steps ran, not the finish time;
			// a run where wasActionPerformed is false, an error occurred or the time could not be
			// read keeps the old value.
			if (status.wasActionPerformed() && !mHasSyncError
					&& serverTime != -1
					&& (action != SynchronizeAction.PUSH_DIRTY && action != SynchronizeAction.PUSH_DELETIONS)) {
				SharedPreferences.Editor edit = PreferenceUtils
						.getMultiProcessAwarePreferences(context,
								"CabinSyncState").edit();
				edit.putLong(getSynchronizationPreference(), serverTime)
						.commit();
			}
			showTiming(startTiming, "Sync completed");
		}
		return status;
	}

	protected boolean isCancelled() {
		return mIsCanceled;
	}

	protected void showTiming(long startTime, String message) {
		// Timing logs appear only when mShowTimings is set; the constructor starts it false.
		if (mShowTimings) {
			Log.v(getTag(), "Timing ["
					+ (System.currentTimeMillis() - startTime) + "ms]: "
					+ message);
		}
	}

	/**
	 * Returns the number of entries that succeeded
	 */
	protected int applyBatchOperations(Context context,
			ArrayList<ContentProviderOperation> batchOperations) {

		int entriesSucceeded = 0;
		ContentProviderResult[] result = null;
		// An empty list returns 0 without calling the content resolver.
		if (batchOperations.size() > 0) {
			Log.d(getTag(),
					"Executing " + batchOperations.size() + " operations");
			try {
				result = context.getContentResolver().applyBatch(
						"com.brarano.cabin.content",
						batchOperations);
				int errorCount = 0;
				// A result counts as failed when it has no uri and a count of zero or less, as for
				// an update or delete that touched no rows; for example, three operations with one
				// such result give 2.
				for (int x = 0; x < result.length; x++) {
					ContentProviderResult cResult = result[x];
					if (cResult.uri == null && cResult.count <= 0) {
						++errorCount;
					}
				}
				entriesSucceeded = result.length - errorCount;
			} catch (Exception e) {
				// Any exception from the batch leaves the count at 0 and marks the whole sync as
				// errored.
				Log.e(getTag(), "Could not apply batch operation.", e);
				mHasSyncError = true;
			}
		}

		return entriesSucceeded;
	}

	/**
	 * Synchronize deleted entries that are to be only be deleted locally or on
	 * both server and local. The default does nothing.
	 */
	protected int synchronizeDeleted(Context context, SynchronizeAction action) {
		return 0;
	}

	/**
	 * Synchronize local items that need to be saved to the server. The default
	 * does nothing.
	 */
	protected int synchronizeDirty(Context context, SynchronizeAction action) {
		return 0;
	}

	/**
	 * Synchronize items taken from the server that need to be saved locally.
	 * The default does nothing.
	 */
	protected int synchronizeNewServerItems(Context context,
			SynchronizeAction action) {
		return 0;
	}

	@SuppressLint("DefaultLocale")
	protected boolean canSyncUrlToServer(String filePath) {
		return !TextUtils.isEmpty(filePath)
				&& !filePath.toLowerCase().startsWith("file://");
	}
}
