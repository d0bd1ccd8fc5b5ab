package com.brarano.cabin.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.brarano.api.v1.communication.ServerTimeHelper;
import com.brarano.api.v2.model.QuantifiedData;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves quantified data from the server and will perform an update. If this
 * is the initial population of data then all existing data of the same type
 * will first be deleted and new data will be added in. Otherwise the existing
 * data will be updated. An existing value is selected on a case by case using
 * {@link QuantifiedData#getExistsTestSelection()} and
 * {@link QuantifiedData#getExistsTestSelectionArgs()}. NOTE: All updating is
 * done synchronously and is very expensive if there is a lot of data to retrieve.
 * 
 */
public abstract class AbstractQuantifiedDataRetriever<E extends QuantifiedData> {
	private static final String TAG = AbstractQuantifiedDataRetriever.class
			.getSimpleName();

	/**
	 * Used as an empty marker type.
	 */
	protected static class BaseQuantifiedData {

	}

	protected static final long DEFAULT_LAST_REQUESTED_TIMESTAMP = 0;

	protected WeakReference<Context> mContextReference;
	protected ArrayList<ContentProviderOperation> mBatchUpdates;
	protected boolean mIsInitialPopulation;
	protected long mRequestedAt;

	public AbstractQuantifiedDataRetriever(Context context) {
		mContextReference = new WeakReference<Context>(context);
	}

	protected abstract String getName();

	protected abstract Uri getModelUri();

	protected abstract long getRequestedAtFromServer();

	protected abstract List<E> getDataFromServer(Context context,
			long timeFrom);

	protected abstract String getLastRequestTimestampPreferenceFile();

	protected abstract String getLastRequestTimestampPreferenceKey();

	/**
	 * Gets the last request timestamp. If this is {@value #DEFAULT_LAST_REQUESTED_TIMESTAMP} then it is the initial
	 * population of the data.
	 */
	protected long getLastRequestTimestamp() {
		long lastRequestTimestamp = DEFAULT_LAST_REQUESTED_TIMESTAMP;
		Context context = mContextReference.get();
		if (context != null) {
			SharedPreferences preferences = PreferenceUtils
					.getMultiProcessAwarePreferences(context,
							getLastRequestTimestampPreferenceFile());
			if (preferences != null) {
				lastRequestTimestamp = preferences.getLong(
						getLastRequestTimestampPreferenceKey(),
						DEFAULT_LAST_REQUESTED_TIMESTAMP);
			} else {
				Log.w(TAG,
						"Could not load preferences from file "
								+ getLastRequestTimestampPreferenceFile());
			}
		}
		return lastRequestTimestamp;
	}

	protected void updateLastRequestTimestamp(long timestamp) {
		Context context = mContextReference.get();
		if (context != null) {
			SharedPreferences preferences = PreferenceUtils
					.getMultiProcessAwarePreferences(context,
							getLastRequestTimestampPreferenceFile());
			if (preferences != null) {
				preferences.edit()
						.putLong(getLastRequestTimestampPreferenceKey(),
								timestamp).commit();
				Log.d(TAG, "Saving last request time for " + getName()
						+ " to: " + timestamp);
			} else {
				Log.w(TAG,
						"Could not load preferences from file "
								+ getLastRequestTimestampPreferenceFile());
			}
		}
	}

	/**
	 * Retrieves the data from the server. If it is the
	 * initial population of data then all existing data is first deleted. The
	 * data from the server is then saved to the local db based on if it
	 * already exists or not.
	 * 
	 * @return The number of entries added or updated.
	 */
	public int retrieve() {
		int count = 0;
		long lastRequestTimetsamp = getLastRequestTimestamp();
		// A stored value of 0, or no stored value, means nothing was fetched yet and a full
		// replace is done.
		mIsInitialPopulation = (lastRequestTimetsamp == 0);
		Log.d(TAG, "Setting last requested at to be " + lastRequestTimetsamp
				+ " for " + getName());
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG,
					"Could not retrieve data as context no longer exists.");
		} else {
			mBatchUpdates = new ArrayList<ContentProviderOperation>();
			if (mIsInitialPopulation) {
				// The delete-all goes first in the same batch, so existing rows are replaced only
				// when the batch is applied together with the inserts.
				mBatchUpdates.add(ContentProviderOperation.newDelete(
						getModelUri()).build());
				Log.d(TAG,
						"Initial population of " + getName() + " so adding operation to delete all existing data");
			}
			// Taken before the fetch so the next request starts no later than the moment this one
			// began.
			mRequestedAt = ServerTimeHelper.getServerTime(context);
			List<E> data = getDataFromServer(context, lastRequestTimetsamp);
			// An empty or null result applies no batch, so the initial delete is discarded and the
			// timestamp stays unchanged.
			if (data != null && !data.isEmpty()) {
				if (mIsInitialPopulation) {
					for (E d : data) {
						mBatchUpdates.add(ContentProviderOperation.newInsert(
								getModelUri()).withValues(
								d.getContentValues()).build());
					}
				} else {
					// Insert or update data
					for (E d : data) {
						Cursor existsCursor = null;
						try {
							// One query per item decides update versus insert; this is the costly
							// part for large responses.
							existsCursor = context.getContentResolver().query(
									getModelUri(),
									new String[] { "_id" },
									d.getExistsTestSelection(),
									d.getExistsTestSelectionArgs(),
									"_id ASC LIMIT 1");
							if (existsCursor != null
									&& existsCursor.getCount() > 0) {
								mBatchUpdates
										.add(ContentProviderOperation
												.newUpdate(getModelUri())
												.withSelection(
														d.getExistsTestSelection(),
														d.getExistsTestSelectionArgs())
												.withValues(d.getContentValues())
												.build());
							} else {
								mBatchUpdates.add(ContentProviderOperation
										.newInsert(getModelUri()).withValues(
												d.getContentValues()).build());
							}
						} finally {
							CursorUtils.safeClose(existsCursor);
						}
					}
				}
				BackgroundBatchOperationsThread.applyBatchSynchronously(
						context, mBatchUpdates);
				// A server time of 0 is not saved, since 0 would force another initial population.
				if (mRequestedAt != 0) {
					updateLastRequestTimestamp(mRequestedAt);
				}
			}
			count = data != null ? data.size() : 0;
		}
		return count;
	}
}
