/*
 * Mirrors the server's activity feed into the local activity-feed content provider table. The
 * constructor builds a Retrofit service whose requests pass through an auth interceptor and whose
 * dates are parsed by a custom Gson adapter. On sync, the feed is fetched and keyed by item id,
 * then matched against local rows. Matched ids are dropped from the map, and local rows missing
 * from the feed are queued for deletion. The ids left in the map become inserts, and all inserts
 * and deletes are applied together in one batch.
 */
package com.brarano.cabin.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarano.api.v2.CabinRoutes;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.retrofit.AuthRequestInterceptor;
import com.brarano.cabin.retrofit.CabinDateTypeAdapter;
import com.brarano.cabin.retrofit.CabinRetrofitService;
import com.brarano.cabin.retrofit.LatestActivityItem;
import com.brarano.utils.CursorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class ActivityFeedSynchronizer extends AbstractCabinSynchronizer {

	public static final String TAG = ActivityFeedSynchronizer.class.getSimpleName();
	
	CabinRetrofitService mCabinService;
	/**
	 * When true, inserted items are stored as read and not new, so a first import does not flag
	 * the whole feed as unread.
	 */
	boolean mFirstRun;
	
	public ActivityFeedSynchronizer(Context context) {
		this(context, false);
	}
	
	public ActivityFeedSynchronizer(Context context, boolean firstRun) {
		super(context);
		mFirstRun = firstRun;
		
		// Registers the adapter so Date fields such as createdAt are parsed by
		// CabinDateTypeAdapter instead of Gson's default handling.
		Gson gson = new GsonBuilder()
		.registerTypeAdapter(Date.class, new CabinDateTypeAdapter())
		.create();
		
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(CabinRoutes.getVersionedServerUrl())
				.setRequestInterceptor(new AuthRequestInterceptor(context))
				.setConverter(new GsonConverter(gson))
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.build();
		mCabinService = restAdapter.create(CabinRetrofitService.class);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getSynchronizationPreference() {
		return "ActivityFeedLastSync";
	}

	@Override
	protected int synchronizeDirty(Context context, SynchronizeAction action) {
		return super.synchronizeDirty(context, action);
	}

	@Override
	protected int synchronizeNewServerItems(Context context,
			SynchronizeAction action) {
		Log.v(TAG, "Sycnhronizing new server items");
		List<LatestActivityItem> feed = null;
		try {
			feed = mCabinService.getActivityFeed();
		} catch (RetrofitError ex) {
			Log.e(TAG, "RetrofitError: ", ex);
			// Flags the failure through the shared error field and reports no entries retrieved,
			// leaving local rows untouched.
			mHasSyncError = true;
			return 0;
		}
		// If the feed holds duplicate ids, the later entry replaces the earlier one in the map.
		HashMap<String, LatestActivityItem> items = new HashMap<String, LatestActivityItem>();
		for (int i = 0; i < feed.size(); i++) {
			LatestActivityItem item = feed.get(i);
			items.put(item.id, item);
		}
		
		List<Long> itemsToDelete = new ArrayList<Long>();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Query the content provider for all items
		Cursor cursor = null;
		try {
			String[] projection = new String[] {
				"_id",
				"id",
			};
			cursor = context.getContentResolver().query(
					CircusContentContract.ActivityFeedData.CONTENT_URI, 
					projection, 
					null, 
					null, 
					null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String itemId = CursorUtils.safeGetString(cursor, "id");
					// Removing each matched id leaves only ids missing locally, which become
					// inserts. Local rows whose id is not in the feed are deleted. For example,
					// with feed {a,b} and local {b,c}, a is inserted, c is deleted and b stays
					// unchanged.
					if (items.containsKey(itemId)) {
						items.remove(itemId);
					} else {
						itemsToDelete.add(CursorUtils.safeGetLong(cursor, "_id", -1L));
					}
				} while (cursor.moveToNext());
			}
		} finally {
			CursorUtils.safeClose(cursor);
		}
		
		// Create operations for new items
		for (LatestActivityItem item : items.values()) {
			// Items without a type are skipped, since type.toString() would otherwise throw.
			if (item.type != null) {
				ContentValues cv = new ContentValues();
				cv.put("id", item.id);
				cv.put("userId", item.user);
				cv.put("groupId", item.group);
				cv.put("type", item.type.toString());
				cv.put("createdAt", item.createdAt.getTime());
				// On a first run, isRead=1 and isNew=0. On later runs, isRead=0 and isNew=1.
				cv.put("isRead", mFirstRun ? 1 : 0);
				cv.put("isNew", !mFirstRun ? 1 : 0);
				cv.put("data", item.data.toString());
				operations.add(ContentProviderOperation
						.newInsert(CircusContentContract.ActivityFeedData.CONTENT_URI)
						.withValues(cv)
						.build());
			}
		}
		
		Log.d(TAG, "Inserting " + items.size() + " new feed items");
		
		// Create operations for old item removal
		if (itemsToDelete.size() > 0) {
			for (Long id : itemsToDelete) {
				// Each delete targets a single row by appending its local _id to the content URI.
				operations.add(ContentProviderOperation
						.newDelete(ContentUris.withAppendedId(CircusContentContract.ActivityFeedData.CONTENT_URI, id))
						.build());
			}
			Log.d(TAG, "Deleting " + itemsToDelete.size() + " old feed items");
		}
		
		Log.v(TAG, "Applying batch operations: " + operations.size());
		int result = applyBatchOperations(context, operations);
		return Math.min(result - 1, 0);
	}
	
	
}
