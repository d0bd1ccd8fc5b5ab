package com.brarano.cabin.sync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.MultiProcessAwareCookieStore;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.communication.CircusRequestFacade;
import com.brarano.api.v1.communication.ServerTimeHelper;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.models.Cache;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.PreferenceUtils;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract class containing common support for synchronizers
 * 
 */
@SuppressLint("SimpleDateFormat")
public abstract class AbstractSynchronizer implements Synchronizer {
	/** Tag for logging */
	private static final String TAG = AbstractSynchronizer.class
			.getSimpleName();

	/**
	 * Setting to `true` enables a lot of logging, which can be useful for
	 * debugging.
	 */
	protected static boolean ENABLE_TRACING = false;
	
	/**
	 * Setting to `true` enables generic debug logging.
	 */
	protected static boolean ENABLE_LOGGING = false;

	/** The name of the shared preference file for storing sync state. */
	public static final String SYNC_STATE_PREFERENCE_FILE = "SyncState";

	/** Where clause for all location data specific to current user */
	public static final String LOCATION_SELECTION = "user = ? AND isDeleted = ? ";

	/** Where clause for unique location items */
	public static final String UNIQUE_LOCATION_SELECTION = "_id = ? AND isDeleted = ? ";
	
	/** Where clause for unique content items */
	public static final String UNIQUE_CONTENT_SELECTION = "_id = ? AND isDeleted = ? ";

	/** Selection clause for deleting 'dirty' content items */
	public static final String DELETE_CONTENT_SELECTION = "isDirty = ?";

	/** Selection arguments for deleting 'dirty' content items */
	public static final String[] DELETE_CONTENT_SELECTION_ARGUMENTS = new String[] { String
			.valueOf(1) };

	/** Number of threads in the sync executor */
	protected static final int THREAD_POOL_SIZE = 4;

	/** Time client waits for server get server time response */
	protected static final int GET_SERVER_TIME_TIMEOUT = 10;

	/** Where clause for resetting the dirty bit on a content item */
	public static final String RESET_DIRTY_CARD_SELECTION = "_id = ?";

	/** Default timeout for server query if none is specified */
	protected static final int SERVER_QUERY_TIMEOUT_DEFAULT = 60;

	/** Date formatter based on ISO 9601 standard */
	protected static final SimpleDateFormat ISO_9601 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	/** The application context */
	protected WeakReference<Context> mContext;

	/** The current user */
	protected CircusUser mCurrentUser;

	/** Http client to be used in calling server */
	private AsyncHttpClient mHttpClient;

	/** The date and time when this update task was initiated */
	protected Date mUpdateTimestamp;

	/** The date and time when the last update took place */
	protected Date mLastUpdateDate;

	/** Executor for threads that are created for syncing */
	protected ExecutorService mExecutor;

	/** Indicates whether this synchronizer has been canceled */
	protected volatile boolean mIsCanceled;

	/**
	 * Indicates that there was an error during the synchronization that should
	 * not be ignored.
	 */
	protected volatile boolean mHasSyncError;

	/** Receiver which listens for logout broadcast and cancels sync */
	protected BroadcastReceiver mLogoutReceiver;

	/**
	 * Creates an instance of this class.
	 * 
	 * @param context
	 *            The current application context.
	 */
	public AbstractSynchronizer(Context context) {
		// Held weakly so a pending sync does not keep the context alive; once it is collected,
		// canSynchronize() returns false.
		mContext = new WeakReference<Context>(context);
		mHttpClient = new AsyncHttpClient();
		// Each synchronizer gets its own fixed pool of THREAD_POOL_SIZE (4) threads.
		mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		mIsCanceled = false;
	}

	/**
	 * Template method indicating whether the synchronizer meets minimum
	 * requirements for syncing. In particular this method does the following:
	 * <ul>
	 * <li>Checks for presence and validity of the context</li>
	 * <li>Gets the current user and verifies that it exists</li>
	 * <li>Registers a broadcast receiver for logout</li>
	 * </ul>
	 * If the above conditions are met and the synchronizer has not been
	 * canceled this method returns `true`, otherwise it returns `false`.
	 * 
	 * @return `true` if the synchronizer meets the minimum requirements, or
	 *         false otherwise.
	 */
	protected boolean canSynchronize() {
		// Three conditions must all hold before true: a live context, a current user, and no
		// cancellation by the time the logout receiver is registered.
		boolean canSync = Boolean.FALSE;
		Context context = mContext.get();
		if (context == null) {
			Log.w(getTag(),
					"Could not perform synchronization as context no longer exists.");
		} else {
			mCurrentUser = CircusService.INSTANCE.getCurrentUser(context);
			if (mCurrentUser == null) {
				Log.w(getTag(),
						"Could not perform synchronization as there is no current user");
			} else {
				// A logout during the sync sets both flags, so the remaining steps stop and the
				// stored sync time is not advanced.
				mLogoutReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if ("com.lanrodex.circus.logout".equals(intent
								.getAction())) {
							mIsCanceled = true;
							mHasSyncError = true;
							logD("Received logout broadcast.");
						}
					}
				};
				// The receiver is registered before the cancellation check, so a logout from this
				// point on is still seen.
				context.registerReceiver(mLogoutReceiver, new IntentFilter(
						"com.lanrodex.circus.logout"));
				// mIsCanceled is never reset in this class, so once a logout has been received
				// every later call on this instance reports it cannot sync.
				if (mIsCanceled) {
					Log.i(getTag(),
							"Could not perform synchronization as the action has already been cancelled.");
				} else {
					canSync = true;
				}
			}
		}
		return canSync;
	}

	/**
	 * Indicates whether the synchronizer has been canceled and should exit as
	 * soon as it is possible to do so.
	 * 
	 * @return `true` if the Synchronizer has been canceled, or `false`
	 *         otherwise.
	 */
	protected boolean isCancelled() {
		if (mIsCanceled) {
			logV("Reported cancel request to synchronizer.");
		}
		return mIsCanceled;
	}

	@Override
	public CabinSynchronizer.SynchronizationStatus synchronize(
			SynchronizeAction action) {
		CabinSynchronizer.SynchronizationStatus status = new CabinSynchronizer.SynchronizationStatus();
		if (!canSynchronize()) {
			status = status.setSyncEnabled(false);
		} else {
			// This may be null even after canSynchronize() succeeded, so every later use checks
			// it.
			Context context = mContext.get();

			final long localStartTime = System.currentTimeMillis();
			// -1 means "do not store a new sync time"; it stays -1 for push-only actions or when
			// no preference key is defined.
			long startTime = -1;

			// Check if we are supposed to store the sync'd date
			mLastUpdateDate = new Date(0);
			if (!TextUtils.isEmpty(getSynchronizationPreference())) {
				if (action.equals(SynchronizeAction.ALL_NEW)
						|| action.equals(SynchronizeAction.REFRESH)
						|| (((action instanceof SynchronizeFetch) && ((SynchronizeFetch) action)
								.isUpdateSyncTime()))) {
					// The server time is taken before any work is done, so items changed while
					// this sync runs fall after the stored time and are fetched again next time.
					startTime = ServerTimeHelper
							.getServerTime(context);
				}
				if (context != null) {
					SharedPreferences prefs = PreferenceUtils
							.getMultiProcessAwarePreferences(context,
									SYNC_STATE_PREFERENCE_FILE);
					// If the key is missing, 0 is read, which is the epoch as above.
					mLastUpdateDate = new Date(prefs.getLong(
							getSynchronizationPreference(), 0));
					logD("Setting last synchronize date to "
							+ ISO_9601.format(mLastUpdateDate));
				}
			}

			// Reset the errors
			mHasSyncError = false;

			// The started broadcast is sent only when the subclass defines an action; the complete
			// broadcast in the finally block follows the same rule.
			if (getSyncStartedBroadcast() != null && context != null) {
				context.sendBroadcast(new Intent(getSyncStartedBroadcast()));
			}

			logD("Performing synchronization actions: " + action);
			try {
				// Deletions are pushed first, then dirty items, then server items are fetched;
				// cancellation is checked after each step, and the steps already done keep their
				// counts in the status.
				if (action.equals(SynchronizeAction.ALL_NEW)
						|| action.equals(SynchronizeAction.PUSH_DELETIONS)) {
					status.setEntriesDeleted(synchronizeDeleted(action));
					if (status.getEntriesDeleted() > 0) {
						logV(status.getEntriesDeleted() + " entries deleted.");
					}
					if (isCancelled()) {
						logD("Adhering to cancellation request in synchronize() (after delete)");
						status = status.setSyncCancelled(true);
						return status;
					}
				}
				if (action.equals(SynchronizeAction.ALL_NEW)
						|| action.equals(SynchronizeAction.PUSH_DIRTY)) {
					status.setEntriesPushed(synchronizeDirty(action));
					if (status.getEntriesPushed() > 0) {
						logV(status.getEntriesPushed()
								+ " entries updated on server.");
					}
					if (isCancelled()) {
						logD("Adhering to cancellation request in synchronize() (after dirty)");
						status = status.setSyncCancelled(true);
						return status;
					}
				}
				if (action.equals(SynchronizeAction.ALL_NEW)
						|| action.equals(SynchronizeAction.REFRESH)
						|| action instanceof SynchronizeFetch) {
					status.setEntriesRetrieved(synchronizeNewServerItems(action));
					if (status.getEntriesRetrieved() > 0) {
						logV(status.getEntriesRetrieved()
								+ " entries retrieved from server.");
					}
					if (isCancelled()) {
						logD("Adhering to cancellation request in synchronize() (after new)");
						status = status.setSyncCancelled(true);
						return status;
					}
				}
			} catch (SessionExpiredException sessionExpired) {
				Log.i(TAG,
						"Terminating sync as session has expired.");
				mHasSyncError = true;
				return status;
			} finally {
				// Runs on every exit, including cancellation, so the error flag set by a logout
				// reaches the caller and the logout receiver is unregistered.
				status.setSyncEncounteredError(mHasSyncError);
				if (getSyncCompleteBroadcast() != null && context != null) {
					context.sendBroadcast(new Intent(getSyncCompleteBroadcast()));
				}

				// Unregister the receiver
				if (mLogoutReceiver != null && context != null) {
					try {
						// Unregistering twice throws IllegalArgumentException, so the field is cleared
						// after a successful unregister.
						context.unregisterReceiver(mLogoutReceiver);
						mLogoutReceiver = null;
					} catch (IllegalArgumentException ex) {
						Log.w(getTag(), "Could not unregister logout receiver.");
					}
				}
			}

			// The time is advanced only if something was done, no error was raised and a server
			// time was fetched; otherwise the next sync starts from the old time.
			if (status.wasActionPerformed() && !mHasSyncError
					&& startTime != -1) {
				updateSynchronizationPreference(new Date(startTime));
			}

			logV("Synchronization completed.  Took: "
					+ (System.currentTimeMillis() - localStartTime) + " ms.");
		}
		return status;
	}

	@Override
	public void updateSynchronizationPreference(Date newDate) {
		// Update the last updated date preference
		if (!TextUtils.isEmpty(getSynchronizationPreference())) {
			Context context = mContext.get();
			if (context == null) {
				Log.w(getTag(),
						"Could not update synchronization preference as context no longer exists.");
			} else {
				// Stored as milliseconds since the epoch, the same unit synchronize() reads back
				// with getLong.
				logV("Updated synchronization preference to " + newDate.getTime());
				PreferenceUtils
						.getMultiProcessAwarePreferences(context,
								SYNC_STATE_PREFERENCE_FILE).edit()
						.putLong(getSynchronizationPreference(),
								newDate.getTime()).commit();
			}
		}
	}

	/**
	 * Indicates which preference should be used in storing last synchronized
	 * date/time
	 * 
	 * @return A string indicating which preference should be used to store last
	 *         synchronized date/time.
	 */
	protected abstract String getSynchronizationPreference();

	/**
	 * Performs the work of synchronizing dirty items to the server. This method
	 * runs on the current thread and does not return until it is completed.
	 * This method does nothing by default and should be overridden as
	 * appropriate.
	 * 
	 * @param action
	 *            The {@link SynchronizeAction} which should be performed.
	 * 
	 * @return The total number of dirty entries pushed to server.
	 */
	protected int synchronizeDirty(SynchronizeAction action) {
		return 0;
	}

	/**
	 * Performs the work of synchronizing deleted items to the server. This
	 * method runs on the current thread and does not return until it is
	 * completed. This method does nothing by default and should be overridden
	 * as appropriate.
	 * 
	 * @param action
	 *            The {@link SynchronizeAction} which should be performed.
	 * 
	 * @return The total number of deleted entries marked as deleted on the
	 *         server.
	 */
	protected int synchronizeDeleted(SynchronizeAction action) {
		return 0;
	}

	/**
	 * Performs the work of synchronizing new items from the server. This method
	 * runs on the current thread and does not return until it is completed.
	 * This method does nothing by default and should be overridden as
	 * appropriate.
	 * 
	 * @param action
	 *            The {@link SynchronizeAction} which should be performed.
	 * 
	 * @return The total number of new entries retrieved from server and added
	 *         to local database.
	 */
	protected int synchronizeNewServerItems(SynchronizeAction action) {
		return 0;
	}

	/**
	 * Adds a field and value to the content values if the value is not null
	 * 
	 * @param values
	 *            The content values to be updated
	 * @param field
	 *            The field to be added
	 * @param value
	 *            The value corresponding to the field
	 */
	protected void addField(Hashtable<String, String> values, String field,
			String value) {
		if (value != null) {
			values.put(field, value);
		}
	}

	/**
	 * Returns the client to be used in passing data to server.
	 * 
	 * @param context
	 *            The application context.
	 * 
	 * @return The configured http client.
	 */
	protected AsyncHttpClient getClient(Context context) {
		// Get cookies for session
		MultiProcessAwareCookieStore store = new MultiProcessAwareCookieStore(
				context);
		// Only logged; the request is still made without a session.
		if (store.getCookies() == null || store.getCookies().isEmpty()) {
			Log.w(TAG,
					"No cookies when attempting to call server for synchronization!");
		}
		// The shared client is given a fresh cookie store on every call.
		mHttpClient.setCookieStore(store);
		return mHttpClient;
	}

	/**
	 * Executes a synchronize action.  Most subclasses should use this method for communicating with the server.
	 * 
	 * @param context
	 *            The application context.
	 * @param path
	 *            The path which will be concatenated with the server end point.
	 * @param data
	 *            The data to be passed to the server.
	 * @param action
	 *            The {@link BaseRoutes.Action} to be performed.
	 * 
	 * @return Returns a {@link ServerResponse} indicating the result of the
	 *         call.
	 */
	protected ServerResponse executeSync(Context context, String path,
			Hashtable<String, String> data, BaseRoutes.Action action) {
		// Get cookies for session
		MultiProcessAwareCookieStore store = new MultiProcessAwareCookieStore(
				context);
		// Only logged; the request is still made.
		if (store.getCookies() == null || store.getCookies().isEmpty()) {
			Log.w(TAG,
					"No cookies when attempting to call server for synchronization!");
		}
		return CircusRequestFacade.getInstance().executeSync(context, path,
				data, action);
	}

	/**
	 * Returns the specific Synchronizer tag which can be used for logging.
	 * 
	 * @return A string with the tag, never `null`.
	 */
	protected abstract String getTag();

	/**
	 * Broadcast action which should be sent when this Synchronizer initiates a
	 * sync action.
	 * 
	 * @return The action which should be used to broadcast a sync has started.
	 */
	protected String getSyncStartedBroadcast() {
		return null;
	}

	/**
	 * Broadcast action which should be sent when this Synchronizer completes
	 * the sync action.
	 * 
	 * @return The action which should be used to broadcast a sync is complete.
	 */
	protected String getSyncCompleteBroadcast() {
		return null;
	}

	/**
	 * Writes a debug statement to the log when generic logging is enabled.
	 * 
	 * @param message
	 *            The message to be logged.
	 */
	protected void logD(String message) {
		if (ENABLE_LOGGING) {
			Log.d(getTag(), message);
		}
	}
	
	/**
	 * Writes a verbose statement to the log when generic logging is enabled.
	 * 
	 * @param message
	 *            The message to be logged.
	 */
	protected void logV(String message) {
		if (ENABLE_LOGGING) {
			Log.v(getTag(), message);
		}
	}

	/**
	 * Writes a tracing statement to the log when tracing is enabled.
	 * 
	 * @param message
	 *            The message to be logged.
	 */
	protected void logTrace(String message) {
		if (ENABLE_TRACING) {
			Log.d(getTag(), message);
		}
	}
	
	/**
	 * <p>Determines whether the synchronizer can call a URL back to the server.</p>
	 * 
	 * <p>By default this method will return true if the URL is not null or empty and does not start with 'file://'.</p>
	 * 
	 * @param photoUrl The URL of the photo that should be checked.
	 */
	@SuppressLint("DefaultLocale")
	protected boolean canSyncUrlToServer(String photoUrl) {
		return !TextUtils.isEmpty(photoUrl)
				&& !photoUrl.toLowerCase().startsWith("file://");
	}

	/**
	 * For the rows in the specified cursor, marks them as NOT dirty so that
	 * they are not attempted for sync.
	 * 
	 * @param context
	 *            The application context
	 * @param uri
	 *            The URI to be modified if changes are pending
	 * @param cursor
	 *            The cursor indicating the rows to be reset.
	 * @return The set of row IDs which were modified
	 */
	protected HashSet<Long> resetDirtyFlagOnRows(Context context, Uri uri,
			Cursor cursor) {
		HashSet<Long> modifiedRows = new HashSet<Long>();
		// The cursor must already be on its first row, because the do/while reads the current row
		// before moving.
		if (cursor.getCount() >= 1) {
			// Set up the update operations
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			do {
				long rowId = CursorUtils.safeGetLong(cursor, "_id",
						-1);
				// Rows without an _id are added as -1; restoreDirtyFlagOnRows skips -1, so the
				// returned set can be passed to it as is.
				modifiedRows.add(rowId);
				if (rowId != -1) {
					// Build the operation to update the isDirty flag to false
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newUpdate(uri)
							.withSelection(RESET_DIRTY_CARD_SELECTION,
									new String[] { String.valueOf(rowId) })
							.withValue("isDirty", 0);
					ops.add(builder.build());
				}
			} while (cursor.moveToNext());

			// Run the operation
			cursor.moveToFirst();
			ContentProviderResult[] results = null;
			try {
				// A failure of the whole batch is only logged; the IDs are still returned as
				// modified.
				results = context.getContentResolver().applyBatch(
						"com.brarano.cabin.content", ops);
			} catch (Exception ex) {
				Log.e(TAG, "Could not reset dirty flags on batch items.", ex);
			}
			if (results != null) {
				for (int i = 0; i < results.length; i++) {
					// Each update selects by a single _id, so a count other than 1 means that row
					// was not reset.
					if (results[i].count.intValue() != 1) {
						Log.w(TAG, "Could not reset dirty row for position: "
								+ i);
					}
				}
			}
		}
		return modifiedRows;
	}

	/**
	 * Restores the dirty flag to the rows indicated.
	 * 
	 * @param context
	 *            The context to be used
	 * @param rows
	 *            The database IDs of the rows in the content provider.
	 * @param uri
	 *            The URI to be used in retrieving rows.
	 */
	protected void restoreDirtyFlagOnRows(Context context, HashSet<Long> rows,
			Uri uri) {
		if (rows != null && !rows.isEmpty()) {
			for (Long rowId : rows) {
				// -1 marks a row that had no _id when the flags were reset.
				if (rowId != -1) {
					boolean restored = Cache.INSTANCE
							.updateDirtyFlag(context, uri,
									"_id = ?",
									new String[] { String.valueOf(rowId) },
									true,
									-1L);
					if (!restored) {
						Log.w(TAG,
								"Could not reset dirty flag to true for database id: "
										+ rowId + " in " + uri.toString());
					}
				}
			}
		}
	}
}
