/*
 * Runs one synchronization pass between the local SQLite cache and the server; what gets deleted,
 * pushed and fetched is left to subclasses. synchronize first calls canSynchronize, which loads
 * the current user and registers a logout receiver that cancels the pass. For fetching actions it
 * asks the server for its time, reads the last sync date, and runs the delete, push and fetch
 * steps the action selects, checking for cancellation after each. Its finally block records
 * errors, broadcasts completion and unregisters the receiver. Helpers clear and restore dirty
 * flags around a push.
 */
package com.lanrodex.circus.sync;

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

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.lanrodex.circus.communication.MultiProcessAwareCookieStore;
import com.lanrodex.circus.communication.RequestFacade;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerObject;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An abstract class providing base synchronization methods between the sqlite cache and server.
 */
@SuppressLint("SimpleDateFormat")
public abstract class AbstractSynchronizer implements Synchronizer
{
	/**
	 * Arguments for DELETE_CONTENT_SELECTION: both placeholders take 1, matching rows that are
	 * flagged both deleted and dirty.
	 */
	public static final String[] DELETE_CONTENT_SELECTION_ARGUMENTS = new String[]{ String.valueOf(1), String.valueOf(1) };
	public static final String DELETE_CONTENT_SELECTION = "isDeleted = ? AND isDirty = ?";
	public static final String LOCATION_SELECTION = "user = ? AND isDeleted = ? ";
	public static final String UNIQUE_CONTENT_SELECTION = "_id = ? AND isDeleted = ? ";
	/**
	 * Addresses a single row by its local _id; used by resetDirtyFlagOnRows and
	 * restoreDirtyFlagOnRows.
	 */
	public static final String RESET_DIRTY_CARD_SELECTION = "_id = ?";
	public static final String UNIQUE_LOCATION_SELECTION = "_id = ? AND isDeleted = ? ";
	/**
	 * Preference file holding each synchronizer's last sync time in milliseconds, stored under the
	 * key from getSynchronizationPreference().
	 */
	public static final String SYNC_STATE_PREFERENCE_FILE = "SyncState";

	protected static final int SERVER_QUERY_TIMEOUT_DEFAULT = 60;
	protected static final int GET_SERVER_TIME_TIMEOUT = 10;
	/**
	 * Size of the fixed thread pool that the constructor creates for each synchronizer instance.
	 */
	protected static final int THREAD_POOL_SIZE = 4;
	protected static final SimpleDateFormat ISO_9601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private static final String TAG = AbstractSynchronizer.class.getSimpleName();

	/**
	 * Both flags start off, so logD, logV and logTrace print nothing unless they are switched on.
	 */
	protected static boolean ENABLE_TRACING = false;
	protected static boolean ENABLE_LOGGING = false;

	private AsyncHttpClient mHttpClient;
	/**
	 * Held weakly so a synchronizer does not keep its context alive; each method that needs the
	 * context checks it for null first.
	 */
	protected WeakReference<Context> mContext;
	protected ExecutorService mExecutor;
	protected CircusUser mCurrentUser;
	protected BroadcastReceiver mLogoutReceiver;
	/**
	 * volatile because the logout receiver sets these flags from the thread that delivers
	 * broadcasts, while synchronize may be running on another thread.
	 */
	protected volatile boolean mIsCanceled;
	protected volatile boolean mHasSyncError;

	protected Date mUpdateTimestamp;
	/**
	 * Loaded at the start of each synchronize from the preference file, or set to the epoch when
	 * the context is gone.
	 */
	protected Date mLastUpdateDate;

	public AbstractSynchronizer(Context context)
	{
		mContext = new WeakReference<Context>(context);
		mHttpClient = new AsyncHttpClient();
		mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		mIsCanceled = false;
	}
	
	/**
	 * Also has side effects: it stores the current user in mCurrentUser and registers
	 * mLogoutReceiver before checking the cancel flag, so a cancel recorded earlier on this
	 * instance still stops the pass.
	 */
	protected boolean canSynchronize()
	{
		Context context = mContext.get();
		if(context == null)
		{
			Log.w(getTag(), "Could not perform synchronization as context no longer exists.");
			return false;
		}
			
		mCurrentUser = CircusService.INSTANCE.getCurrentUser(context);
		if(mCurrentUser == null)
		{
			Log.w(getTag(), "Could not perform synchronization as there is no current user");
			return false;
		}
		
		
		mLogoutReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A logout both cancels the pass and marks it as failed, which stops the stored
				// sync date from being advanced.
				if("com.lanrodex.circus.logout".equals(intent.getAction()))
				{
					mIsCanceled = true;
					mHasSyncError = true;
					logD("Received logout broadcast.");
				}
			}
		};
		
		context.registerReceiver(mLogoutReceiver, new IntentFilter("com.lanrodex.circus.logout"));
		
		if(mIsCanceled)
		{
			Log.i(getTag(), "Could not perform synchronization as the action has already been cancelled.");
			return false;
		}

		return true;
	}

	protected boolean isCancelled()
	{
		if(mIsCanceled)
		{
			logV("Reported cancel request to synchronizer.");
		}

		return mIsCanceled;
	}

	@Override
	public SynchronizationStatus synchronize(SynchronizeAction actionToPerform)
	{
		SynchronizationStatus status = new SynchronizationStatus();
		if(!canSynchronize())
		{
			status.mCanSynchronize = false;
			return status;
		}
		
		Context context = mContext.get();
		long localStartTime = System.currentTimeMillis();
		long startTime = -1;
		// Only ALL_NEW, REFRESH and fetches that ask to update the sync time request the server's
		// time; every other action leaves startTime at -1. Example: PUSH_DIRTY never contacts the
		// time URL.
		if(actionToPerform.equals(SynchronizeAction.ALL_NEW) || actionToPerform.equals(SynchronizeAction.REFRESH) 
				|| actionToPerform instanceof SynchronizeFetch && ((SynchronizeFetch) actionToPerform).isUpdateSyncTime())
		{
			ServerResponse response = RequestFacade.getInstance().executeSync(context, ServerConstants.Urls.GET_TIME, null, ServerConstants.Action.GET);
			ServerObject result = response.getResponseObject();
			if(result != null)
			{
				// The server sends its time as a string of milliseconds; an empty, missing or
				// unparsable value leaves startTime at -1.
				String millisAsString = result.getString("time");
	
				if(!TextUtils.isEmpty(millisAsString))
				{
					try
					{
						startTime = Long.valueOf(millisAsString); 
					}
					catch(NumberFormatException e)
					{
						Log.w(TAG, "Could not parse time from server:" + millisAsString);
					}
				}
			}
			else
			{
				Log.w(TAG, "No response returned from server.");
			}
		}
		
		
		if(context != null)
		{
			SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context, SYNC_STATE_PREFERENCE_FILE);
			// A missing stored value defaults to 0, which gives the epoch date.
			mLastUpdateDate = new Date(prefs.getLong(getSynchronizationPreference(), 0));
			logD("Setting last synchronize date to " + ISO_9601.format(mLastUpdateDate));
			
			try
			{
				EasyTracker.getInstance().setContext(context);
			}
			catch(RuntimeException re)
			{
				Log.w(TAG, "Could not set context for analytics", re);
			}
		}
		else
		{
			mLastUpdateDate = new Date(0);
		}

		// Cleared before the steps run; the logout receiver or a SessionExpiredException can set
		// it again during the pass.
		mHasSyncError = false;
		if(getSyncStartedBroadcast() != null && context != null)
		{
			context.sendBroadcast(new Intent(getSyncStartedBroadcast()));
		}

		logD("Performing synchronization actions: " + actionToPerform);
		try
		{
			// The steps always run in the same order: deletions, then dirty pushes, then fetches.
			// ALL_NEW runs all three, while PUSH_DELETIONS, PUSH_DIRTY, and REFRESH or a
			// SynchronizeFetch each run one step.
			if(actionToPerform.equals(SynchronizeAction.ALL_NEW) || actionToPerform.equals(SynchronizeAction.PUSH_DELETIONS))
			{
				status.mEntriesDeleted = synchronizeDeleted(actionToPerform);
				if(status.getEntriesDeleted() > 0)
				{
					logV(status.getEntriesDeleted() + " entries deleted.");
				}

				// A cancel returns early with mSyncCancelled set; the finally block below still
				// runs before the return completes.
				if(isCancelled())
				{
					logD("Adhering to cancellation request in synchronize() (after delete)");
					status.mSyncCancelled = true;
					return status;
				}
			}

			if(actionToPerform.equals(SynchronizeAction.ALL_NEW) || actionToPerform.equals(SynchronizeAction.PUSH_DIRTY))
			{
				status.mEntriesPushed = synchronizeDirty(actionToPerform);
				if(status.getEntriesPushed() > 0)
				{
					logV(status.getEntriesPushed() + " entries updated on server.");
				}

				if(isCancelled())
				{
					logD("Adhering to cancellation request in synchronize() (after dirty)");
					status.mSyncCancelled = true;
					return status;
				}
			}

			
			if(actionToPerform.equals(SynchronizeAction.ALL_NEW) || actionToPerform.equals(SynchronizeAction.REFRESH) || actionToPerform instanceof SynchronizeFetch)
			{
				status.mEntriesRetrieved = synchronizeNewServerItems(actionToPerform);
				if(status.getEntriesRetrieved() > 0)
				{
					logV(status.getEntriesRetrieved() + " entries retrieved from server.");
				}

				if(isCancelled())
				{
					logD("Adhering to cancellation request in synchronize() (after new)");
					status.mSyncCancelled = true;
					return status;
				}
			}
		}
		catch(SessionExpiredException e) 
		{
			// A session expiry ends the pass and counts as an error; the finally block still
			// copies the flag and sends the complete broadcast.
			Log.i(TAG, "Terminating sync as session has expired.");
			mHasSyncError = true;
			return status;
		}
		finally 
		{
			// Runs on every exit path, so the status always carries the final error flag,
			// including when the pass was cancelled.
			status.mEncounteredError = mHasSyncError;
			if(getSyncCompleteBroadcast() != null && context != null)
			{
				context.sendBroadcast(new Intent(getSyncCompleteBroadcast()));
			}

			// Runs on the early returns too, so they do not leave the receiver registered.
			if(mLogoutReceiver != null && context != null)
			{
				try
				{
					context.unregisterReceiver(mLogoutReceiver);
					mLogoutReceiver = null;
				}
				catch(IllegalArgumentException e)
				{
					Log.w(getTag(), "Could not unregister logout receiver.");
				}
			}
		}


		// The new sync date is the server's time from before the steps ran, not the local clock.
		// It is saved only when some action was performed, no error occurred and the time was
		// parsed. Example: a REFRESH whose time request failed keeps startTime at -1 and leaves
		// the old date.
		if(status.wasActionPerformed() && !mHasSyncError && startTime > -1)
		{
			updateSynchronizationPreference(new Date(startTime));
		}
		
		logV("Synchronization completed.  Took: " + (System.currentTimeMillis() - localStartTime) + " ms.");
		return status;
	}

	/**
	 * Stores the date's milliseconds under this synchronizer's key with commit, which writes
	 * before returning; nothing is stored once the context is gone.
	 */
	@Override
	public void updateSynchronizationPreference(Date newDate)
	{
		Context context = mContext.get();
		if(context == null)
		{
			Log.w(getTag(), "Could not update synchronization preference as context no longer exists.");
			return;
		}

		logV("Updated synchronization preference to " + (newDate.getTime()));
		PreferenceUtils.getMultiProcessAwarePreferences(context, SYNC_STATE_PREFERENCE_FILE).
			edit().putLong(getSynchronizationPreference(), (newDate.getTime())).commit();
	}

	/**
	 * Each default step does nothing and returns 0, so an action touches no data unless the
	 * matching step is overridden.
	 */
	protected int synchronizeDeleted(SynchronizeAction actionToPerform)
	{
		return 0;
	}

	protected int synchronizeDirty(SynchronizeAction actionToPerform)
	{
		return 0;
	}

	protected int synchronizeNewServerItems(SynchronizeAction actionToPerform)
	{
		return 0;
	}
	

	protected abstract String getTag();

	/**
	 * Skips null values, because Hashtable.put throws on a null value.
	 */
	protected void addField(Hashtable<String, String> values, String field, String value)
	{
		if(value != null)
		{
			values.put(field, value);
		}
	}

	/**
	 * Gives the one shared client a new cookie store for the given context on each call; an empty
	 * store is only logged, and the client is still returned.
	 */
	protected AsyncHttpClient getClient(Context context)
	{
		MultiProcessAwareCookieStore store = new MultiProcessAwareCookieStore(context);
		if(store.getCookies() == null || store.getCookies().isEmpty())
		{
			Log.w(TAG, "No cookies when attempting to call server for synchronization!");
		}

		mHttpClient.setCookieStore(store);

		return mHttpClient;
	}

	/**
	 * Makes the same empty-cookie check as getClient, but the store built here serves only that
	 * check; the request itself goes to RequestFacade.
	 */
	protected ServerResponse executeSync(Context context, String url, Hashtable<String, String> parameters, ServerConstants.Action action)
	{
		MultiProcessAwareCookieStore store = new MultiProcessAwareCookieStore(context);
		if(store.getCookies() == null || store.getCookies().isEmpty())
		{
			Log.w(TAG, "No cookies when attempting to call server for synchronization!");
		}

		return RequestFacade.getInstance().executeSync(context, url, parameters, action);
	}

	/**
	 * Both return null, so synchronize sends no start or complete broadcast unless a subclass
	 * returns an action name.
	 */
	protected String getSyncStartedBroadcast()
	{
		return null;
	}

	protected String getSyncCompleteBroadcast()
	{
		return null;
	}
	
	protected void logD(String message)
	{
		if(ENABLE_LOGGING)
		{
			Log.d(getTag(), message);
		}
	}

	protected void logV(String message)
	{
		if(ENABLE_LOGGING)
		{
			Log.v(getTag(), message);
		}
	}

	protected void logTrace(String message)
	{
		if(ENABLE_TRACING)
		{
			Log.d(getTag(), message);
		}
	}

	@SuppressLint("DefaultLocale")
	protected boolean canSyncUrlToServer(String url)
	{
		return !TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("file://");
	}
	
	/**
	 * 
	 * @param context
	 * @param contentUri
	 * @param results
	 * @return the set of IDs that need the dirty flag restored if synchronization fails
	 */
	protected HashSet<Long> resetDirtyFlagOnRows(Context context, Uri contentUri, Cursor results)
	{
		// Expects the cursor already positioned on a row, because the do-while reads before
		// moving. Clears isDirty on every row in one batch and returns every id read, so the
		// caller can restore with restoreDirtyFlagOnRows the ids whose push did not succeed.
		HashSet<Long> rowIds = new HashSet<Long>();
		if(results.getCount() >= 1)
		{
			ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>();
			do
			{
				// A row without a readable _id is recorded as -1 but gets no update, and
				// restoreDirtyFlagOnRows skips -1 as well.
				long dbId = CursorUtils.safeGetLong(results, "_id", -1);
				rowIds.add(dbId);
				
				if(dbId != -1)
				{
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(contentUri)
							.withSelection(RESET_DIRTY_CARD_SELECTION, new String[] { String.valueOf(dbId) })
							.withValue("isDirty", 0);
					
					updates.add(builder.build());
				}
			} while(results.moveToNext());


			// Rewinds the cursor so the caller can read the same rows again after the flags are
			// cleared.
			results.moveToFirst();
			ContentProviderResult[] updateResults = null;
			try
			{
				// A failed batch is only logged; the ids are still returned even though the rows
				// may still be dirty.
				updateResults = context.getContentResolver().applyBatch("com.brarano.cabin.content", updates);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Could not reset dirty flags on batch items.", e);
			}
			
			if(updateResults != null)
			{
				for(int i = 0; i < updateResults.length; i++)
				{
					// Each update addresses a single _id, so any count other than 1 means that
					// row's flag was not cleared.
					if(updateResults[i].count != 1)
					{
						Log.w(TAG, "Could not reset dirty row for position: " + i);
					}
				}
			}
		}
		
		return rowIds;
	}
	
	/**
	 * Sets isDirty back to true row by row through the cache; a null or empty set does nothing,
	 * and a failed row is only logged.
	 */
	protected void restoreDirtyFlagOnRows(Context context, HashSet<Long> remainingRows, Uri contentUri)
	{
		if(remainingRows == null || remainingRows.isEmpty())
		{
			return;
		}
		
		for(Long dbId : remainingRows)
		{
			if(dbId != -1)
			{
				boolean setDirty = Cache.INSTANCE.updateDirtyFlag(context, 
						contentUri,
						RESET_DIRTY_CARD_SELECTION,
						new String[] { String.valueOf(dbId) },
						true, -1L);
				
				if(!setDirty)
				{
					Log.w(TAG, "Could not reset dirty flag to true for database id: " + dbId 
							+ " in " + contentUri.toString());
				}
			}
		}
	}
}
