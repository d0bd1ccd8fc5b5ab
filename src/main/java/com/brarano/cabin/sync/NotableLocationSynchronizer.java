/*
 * Keeps the user's notable places in step with the server in three passes. Locally deleted rows
 * that carry a server id are sent as deletions. Dirty rows are created with POST or updated with
 * PUT, depending on whether a server id is stored. The server's place list replaces all clean
 * local rows. Rows are matched by the local "_id", and the server's id is kept in the "id" column.
 * A 201 reply writes that server id into the row so later edits use PUT. Any 401 throws
 * SessionExpiredException.
 */
package com.brarano.cabin.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.NotableLocation;
import com.brarano.api.v1.model.impl.NotableLocationImpl;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;

public class NotableLocationSynchronizer extends AbstractSynchronizer implements CircusRoutes.Parameters {
	
	private static final String TAG = NotableLocationSynchronizer.class.getSimpleName();
	
	public static final String DIRTY_LABEL_SELECTION = "user = ? AND label = ? AND isDirty = ? ";


	/**
	 * Used by synchronizeDirty with the current user id and "1".
	 */
	public static final String DIRTY_LOCATION_SELECTION = "user = ? AND isDirty = ? ";

	/**
	 * "_id" is the local row key; "id" is the server's id and is empty until the server has
	 * created the place.
	 */
	public static final String[]
			NOTABLE_LOCATION_PROJECTION = {
					"_id",
					"id",
					"user",
					"label",
					"latitude",
					"longitude",
					"updatedAt"
	};
	

	public NotableLocationSynchronizer(Context context){
		super(context);
	}

	public String getSynchronizationPreference() {
		return "NotableLocationLastSync";
	}

	/**
	 * Walks every row of the current user marked isDeleted = 1 and returns how many deletions the
	 * server accepted with 200. Checks for cancellation before each row, and an early stop returns
	 * the count so far.
	 */
	@Override
	protected int synchronizeDeleted(SynchronizeAction action){
		Context context = mContext.get();
		if (context == null) return 0;
		
		int result = 0;
		context = mContext.get();
		final String selection = "user = ? AND isDeleted = ? ";
		final String[] args = new String[] { mCurrentUser.getId(), String.valueOf(1) };
		final ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try{
			cursor = cr.query(CircusContentContract.NotableLocation.CONTENT_URI, NOTABLE_LOCATION_PROJECTION, selection, args, null);
			if ((cursor!=null) && cursor.moveToFirst()) {
				do {

					if (this.isCancelled()) {
						logV("Terminating synchronization of deleted items as sync was cancelled.");
						return result;
					}
					
					Date updated = new Date(CursorUtils.safeGetLong(cursor, "updatedAt", 0L));
					String serverId = CursorUtils.safeGetString(cursor, "id");
					long id = CursorUtils.safeGetLong(cursor, "_id", 0L);
					
					// A row with no server id was never created on the server, so no request is
					// made and the row is left as is.
					if (!TextUtils.isEmpty(serverId)) {
						// The deletion is a POST with no parameters to the per-place delete URL.
						ServerResponse response = executeSync(context, CircusRoutes.Urls.getDeletePlacesUrl(serverId), null, BaseRoutes.Action.POST);
						ServerObject serializedObject = response.getResponseObject();
						if (serializedObject == null) {
							Log.w(TAG, "Notable location was not deleted from server.");
						}

						switch (response.getResponseCode()) {
						case 200:
							// Clears the dirty flag only while the row is still deleted. The row's
							// own updatedAt is kept instead of a server time.
							final String[] updateArgs = new String[] { String.valueOf(id), String.valueOf(1) };
							Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.NotableLocation.CONTENT_URI, "_id = ? AND isDeleted = ? ", updateArgs, false, updated.getTime());
							
							++result;

							break;

						case 401:
							Log.i(TAG, "Session has expired.  Sending user to login screen.");
							throw new SessionExpiredException();

						default:
							Log.w(TAG, "Unexpected status code while deleting notable location: " + response.getResponseCode());
						}
					}
				
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Sends every dirty row of the current user and returns how many the server accepted with 200
	 * or 201 and a parsed object. Rows that fail are left dirty and are tried again on a later
	 * sync.
	 */
	protected int synchronizeDirty(SynchronizeAction action) {
		if (mContext.get() == null) return 0;

		int result = 0;
		Context context = mContext.get();
		final String selection = DIRTY_LOCATION_SELECTION;
		final String[] args = new String[] { mCurrentUser.getId(), String.valueOf(1) };
		final ContentResolver cr = context.getContentResolver();

		Cursor cursor = null;
		try {
			cursor = cr.query(CircusContentContract.NotableLocation.CONTENT_URI, NOTABLE_LOCATION_PROJECTION, selection, args, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				do {

					if (this.isCancelled()) {
						logV("Terminating synchronization of dirty items as sync was cancelled.");
						return result;
					}

					double latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
					double longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));
					String label = CursorUtils.safeGetString(cursor, "label");
					String userID = CursorUtils.safeGetString(cursor, "user");
					long id = CursorUtils.safeGetLong(cursor, "_id", 0L);
					String serverId = CursorUtils.safeGetString(cursor, "id");
					
					// Inside do/while, continue jumps to moveToNext, so an invalid row is skipped
					// but stays dirty and is retried on every sync.
					if (!LocationUtils.isValidLatLong(latitude, longitude)){
						Log.w(TAG, "Invalid lat/long provided for the notable location: " + label + " at (" + latitude + "," + longitude + ")");
						
						continue;
					}
					
					Hashtable<String, String> params = new Hashtable<String,String>();
					params.put("uid", String.valueOf(userID));
					params.put("lat", String.valueOf(latitude));
					params.put("lon", String.valueOf(longitude));
					params.put("label", label);

					ServerResponse response;
					
					// No server id means a create (POST to ADD_PLACE); otherwise a PUT to that
					// place's update URL.
					if (TextUtils.isEmpty(serverId)) {
						response = executeSync(context, CircusRoutes.Urls.ADD_PLACE, params, BaseRoutes.Action.POST);
					} else {
						response = executeSync(context, CircusRoutes.Urls.getUpdatePlaceUrl(serverId), params, BaseRoutes.Action.PUT);
					}
					
					ServerObject serializedObject = response.getResponseObject();
					if (serializedObject == null) {
						Log.w(TAG, "Place was not serialized to server.");
					}

					// Selects the row by local _id.
					final String[] dirtyFlagUpdateArgs = new String[] { String.valueOf(id) };
					switch (response.getResponseCode()){
					case 200:
						if (serializedObject == null) break;
						Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.NotableLocation.CONTENT_URI, "_id = ? ", dirtyFlagUpdateArgs, false, serializedObject.getUpdatedAt());
						++result;
						break;
						
					// A create answers 201. Besides clearing the dirty flag, the server's new id
					// is stored in "id", so later edits of this row take the PUT branch.
					case 201:
						if (serializedObject == null) break;
						Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.NotableLocation.CONTENT_URI, "_id = ? ", dirtyFlagUpdateArgs, false, serializedObject.getUpdatedAt());
						ContentValues values = new ContentValues(1);
						values.put("id", serializedObject.getId());
						int numberUpdated = context.getContentResolver().update(CircusContentContract.NotableLocation.CONTENT_URI, values, "_id = ? ", dirtyFlagUpdateArgs);
						if (numberUpdated > 0) {
							logD(serverId + " updated to " + serializedObject.getId() + "; " + numberUpdated + " locations updated.");
						}
						
						++result;
						break;
						
					case 401:
						Log.i(TAG, "Session has expired.  Sending user to login screen.");
						throw new SessionExpiredException();

					default:
						Log.w(TAG, "Unexpected status code while saving place: " + response.getResponseCode());
					}


				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Fetches all places and, if a list comes back, deletes every clean local row before inserting
	 * the server's places. Dirty rows survive for synchronizeDirty. Returns the number of
	 * non-deleted places processed, counting non-INSERTED cache results too.
	 */
	@Override
	protected int synchronizeNewServerItems(SynchronizeAction action){
		
		Context context = mContext.get();
		if (context == null) return 0;
		
		int result = 0;

		//Server objects need to be unique, so all notable locations that are not dirty are
		//deleted once the server's places are retrieved.  Places that are added and synced
		//while this runs may end up duplicated.

		context = mContext.get();
		ServerResponse response = executeSync(context, CircusRoutes.Urls.GET_PLACES, null, BaseRoutes.Action.GET);
		List<ServerObject> places = response.getResponseArray();
		if (places!=null){	
			final String[] deletionWhereClausePartArgs = new String[] { String.valueOf(0) };
			// Runs before the loop, so a cancel partway through leaves only some of the server's
			// places stored locally.
			context.getContentResolver().delete(CircusContentContract.NotableLocation.CONTENT_URI, "isDirty = ? ", deletionWhereClausePartArgs);
			for (ServerObject aPlace : places){

				if (this.isCancelled()) {
					logV("Terminating synchronization of new notable locations as sync was cancelled.");
					return result;
				}
				
				// Places flagged deleted on the server are skipped and not counted.
				boolean isDeleted = aPlace.getBoolean("isDeleted");
				if (!isDeleted){
					String userId = aPlace.getString("uid");
				    JSONArray latLonArray = aPlace.getJSONArray("loc");
				    String longitude = null;
				    String latitude = null;
				    if (latLonArray!=null){
				    	// "loc" holds longitude at index 0 and latitude at index 1.
				    	longitude = JSONUtils.safeGetStringFromArray(latLonArray, 0);
				    	latitude = JSONUtils.safeGetStringFromArray(latLonArray, 1);
				    } else {
				    	Log.w(TAG, "Could not get location for place.");
						mHasSyncError = true;
				    	continue;
				    }
				    String label = aPlace.getString("label");
				    String id = aPlace.getId();
				    long locationTime = aPlace.getUpdatedAt();
				    
					if (TextUtils.isEmpty(label)){
						Log.w(TAG, "Not adding label as it is empty for location");
						continue;
					}
					
					CircusUser user = CircusService.INSTANCE.getUserFromId(context, userId);
					Location location = ModelFactory.INSTANCE.createLocation(Double.valueOf(latitude).doubleValue(), Double.valueOf(longitude).doubleValue(), new Date(locationTime), Location.CircusLocationProvider.SyncFromServer);
					NotableLocation place = ModelFactory.INSTANCE.createNotableLocation(user, label, location);
					// The server id can be set only on the NotableLocationImpl type; other
					// implementations are cached without it.
					if (place instanceof NotableLocationImpl) {
						((NotableLocationImpl)place).setId(id);
					}
					
					if (this.isCancelled()) {
						logV("Terminating synchronization before notable location insertion as sync was cancelled.");
						return result;
					}
					
					// A result other than INSERTED is only logged, and the place is still counted.
					Cache.QueryResult queryResult = Cache.INSTANCE.insertOrUpdateNotableLocation(context, user.getId(), place, Cache.CacheUpdateOptions.DEFAULT);
					if (queryResult != Cache.QueryResult.INSERTED) {
						Log.w(TAG, "The result wasn't insert: " + queryResult);
					}
					
					++result;
				}
			}
		} else {
			Log.w(TAG, "Places were not retrieved from server.");
			// A missing list is treated as a sync error; the clean local rows are kept.
			mHasSyncError = true;
		}
		return result;

	}

	protected String getTag() {
		return TAG;
	}
}
