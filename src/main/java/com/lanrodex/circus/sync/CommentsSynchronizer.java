/*
 * Pushes locally changed comments to the server, then pushes comment deletions, with one HTTP
 * request per row. synchronizeDirty reads dirty, non-local rows and passes the cursor to
 * resetDirtyFlagOnRows, keeping the returned set of row ids. A row whose request gets 200, 201 or
 * an unexpected code is taken out of that set, and whatever is left goes to
 * restoreDirtyFlagOnRows. synchronizeDeleted reads rows flagged deleted and, on 200, calls
 * Cache.updateDirtyFlag with false and the row's updatedAt time. Both methods return the number of
 * rows the server accepted and throw SessionExpiredException on 401.
 */
package com.lanrodex.circus.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerObject;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.LocationUtils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public class CommentsSynchronizer extends AbstractSynchronizer implements ServerConstants.Parameters
{
	private static final String TAG = CommentsSynchronizer.class.getSimpleName();
	
	/**
	 * Columns read per row by synchronizeDirty; "_id" is the local row key kept in the row id set,
	 * and "id" is the comment id used in URLs and selections.
	 */
	public static final String[] COMMENTS_PROJECTION = new String[] 
			{ 
				"_id", 
				"id", 
				"parent", 
				"textContent", 
				"author", 
				"mediaDescriptor",
				"type",
				"latitude",
				"longitude",
				"locationInfo",
				"additionalMetadata"
			};
	
	public static final String ALL_DIRTY_COMMENTS_SELECTION = "isDirty = ? AND isLocal = ?";
	/**
	 * Matches one comment by its id while isDirty is 1; each row binds it as { id, "1" }.
	 */
	public static final String DIRTY_COMMENTS_SELECTION = "id = ? AND isDirty = ? ";
	public static final String UPDATE_COMMENTS_ID_SELECTION = "id = ?";
	
	/**
	 * Binds isDirty = 1 and isLocal = 0 in ALL_DIRTY_COMMENTS_SELECTION, so only dirty rows with
	 * isLocal 0 are sent.
	 */
	public static final String[] ALL_DIRTY_COMMENTS_SELECTION_ARGS = { String.valueOf(1), String.valueOf(0) };
	
	public CommentsSynchronizer(Context context)
	{
		super(context);
	}

	@Override
	public String getSynchronizationPreference()
	{
		return "CommentsLastSync";
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}

	/**
	 * The method is synchronized, so two callers on the same instance never run this pass at the
	 * same time.
	 */
	@Override
	protected synchronized int synchronizeDirty(SynchronizeAction action)
	{
		int synced = 0;
		if(mContext.get() == null)
		{
			return 0;
		}
		
		Context context = mContext.get();
		Cursor currentCommentsQuery = null;
		
		try
		{
			currentCommentsQuery = context.getContentResolver().query(CircusContentContract.Comments.CONTENT_URI, 
                                                                      COMMENTS_PROJECTION, 
                                                                      ALL_DIRTY_COMMENTS_SELECTION, 
                                                                      ALL_DIRTY_COMMENTS_SELECTION_ARGS, 
                                                                      null);
			
			if(currentCommentsQuery != null && currentCommentsQuery.moveToFirst())
			{
				// The returned set is keyed by _id; a row removed from it is not passed to
				// restoreDirtyFlagOnRows later.
				HashSet<Long> rowIds = resetDirtyFlagOnRows(context, CircusContentContract.Comments.CONTENT_URI, currentCommentsQuery);
				
				do
				{
					// Cancellation is checked before each row; rows not yet handled are still in
					// rowIds, so they are passed to restoreDirtyFlagOnRows before the count so far
					// is returned.
					if(isCancelled())
					{
						restoreDirtyFlagOnRows(context, rowIds, CircusContentContract.Comments.CONTENT_URI);
						
						logV("Terminating synchronization of dirty items as sync was cancelled.");
						return synced;
					}
					long dbId = CursorUtils.safeGetLong(currentCommentsQuery, "_id", 0);
					String id = CursorUtils.safeGetString(currentCommentsQuery, "id");
				    String cardId = CursorUtils.safeGetString(currentCommentsQuery, "parent");
					String content = CursorUtils.safeGetString(currentCommentsQuery, "textContent");
					String image = CursorUtils.safeGetString(currentCommentsQuery, "mediaDescriptor");
					String mediaType = CursorUtils.safeGetString(currentCommentsQuery, "type");
					String metadata = CursorUtils.safeGetString(currentCommentsQuery, "additionalMetadata");
					String uid = CursorUtils.safeGetString(currentCommentsQuery, "author");
					String latitude = CursorUtils.safeGetString(currentCommentsQuery, "latitude");
					String longitude = CursorUtils.safeGetString(currentCommentsQuery, "longitude");
					String locationInfo = CursorUtils.safeGetString(currentCommentsQuery, "locationInfo");
					
					// A comment whose media cannot yet be sent is skipped; it stays in rowIds and
					// its flag is restored after the loop.
					if(TextUtils.isEmpty(image) || canSyncUrlToServer(image))
					{
						Hashtable<String, String> params = new Hashtable<String, String>();
						addField(params, "title", content);
						addField(params, "mediaUri", image);
						addField(params, "mediaType", mediaType);
						addField(params, "additionalMetadata", metadata);
						addField(params, "uid", uid);

						// Coordinates are sent only as a valid pair; locationInfo below is added
						// whether or not they were valid.
						if(LocationUtils.isValidLatLong(latitude, longitude))
						{
							addField(params, "location.lat", latitude);
							addField(params, "location.lon", longitude);
						}
						
						addField(params, "locationInfo", locationInfo);
						
						String[] selectionArgs = { id, String.valueOf(1) };

						// When the parent card id starts with "temp", Cache.updateDirtyFlag is
						// called with true and -1 for this comment (matched by id and isDirty =
						// 1); the request below is still made.
						if(!TextUtils.isEmpty(cardId) && cardId.startsWith("temp"))
						{	
							Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.Comments.CONTENT_URI, DIRTY_COMMENTS_SELECTION, selectionArgs, true, -1L);
						}
						
						ServerResponse response = null;
						// An id starting with "temp" is created with a POST to the card's
						// add-comment URL; any other id is updated with a PUT to the URL built
						// from the card id and comment id.
						if(id.startsWith("temp"))
						{
							response = executeSync(context, ServerConstants.Urls.getAddCommentUrl(cardId), params, ServerConstants.Action.POST);
						}
						else
						{
							response = executeSync(context, ServerConstants.Urls.getUpdateCommentUrl(cardId, id), params, ServerConstants.Action.PUT);
						}
						
						// A missing response object is only logged; the status code alone decides
						// the outcome, and the object matters only for the id rewrite on 201.
						ServerObject serverObject = response.getResponseObject();
						if(serverObject == null)
						{
 							Log.w(TAG, "Comment was not serialized to server: " + id);
						}
						
						switch(response.getResponseCode())
						{
							case HttpURLConnection.HTTP_OK:
							{
								// Removing the row from rowIds keeps restoreDirtyFlagOnRows from
								// touching it after the loop.
								rowIds.remove(dbId);
								synced++;
								break;
							}
							case HttpURLConnection.HTTP_CREATED:
							{
								rowIds.remove(dbId);
								// When the server returns a non-empty id that differs from the
								// local one, every row whose id column equals the old id is
								// rewritten to it, e.g. "temp12" becomes the server's id; the
								// update count is only logged.
								if(serverObject != null && !TextUtils.isEmpty(serverObject.getId()) && !id.equals(serverObject.getId()))
								{
									String[] args = { id };
									ContentValues values = new ContentValues(1);
									values.put("id", serverObject.getId());

									int rowsUpdated = context.getContentResolver().update(CircusContentContract.Comments.CONTENT_URI, values, UPDATE_COMMENTS_ID_SELECTION, args);
									Log.d(TAG, id + " updated to " + serverObject.getId() + "; " + rowsUpdated + " comments updated.");
								}
								synced++;
								break;
							}
							case HttpURLConnection.HTTP_UNAUTHORIZED:
							{
								Log.i(TAG, "Session has expired.  Sending user to login screen.");
								// The exception leaves the method before restoreDirtyFlagOnRows
								// runs, so rows still in rowIds are not passed to it; the finally
								// block still closes the cursor.
								throw new SessionExpiredException();
							}
							default:
							{
								// Any other code calls updateDirtyFlag with true and -1 for the
								// row and takes it out of rowIds, so the restore after the loop
								// does not handle it; it is not counted in synced.
								Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.Comments.CONTENT_URI, DIRTY_COMMENTS_SELECTION, selectionArgs, true, -1L);
								rowIds.remove(dbId);
								Log.w(TAG, "Unexpected status code while saving comment: " + response.getResponseCode());
								break;
							}
						}
					}
				} while(currentCommentsQuery.moveToNext());
				// Reached only when the loop ends without cancellation or an exception; it also
				// covers the rows skipped because their media could not yet be sent.
				restoreDirtyFlagOnRows(context, rowIds, CircusContentContract.Comments.CONTENT_URI);
			}
		}
		finally
		{
			// Runs on every exit, including the early return on cancellation and the 401
			// exception.
			if(currentCommentsQuery != null) 
			{
				currentCommentsQuery.close();
			}
		}
		
		return synced;
	}

	@Override
	protected int synchronizeDeleted(SynchronizeAction action)
	{
		int synced = 0;
		if(mContext.get() == null)
		{
			return 0;
		}
		
		Context context = mContext.get();
		Cursor currentCommentsQuery = null;
		
		try
		{
			// Selects rows by isDeleted and isDirty with the inherited
			// DELETE_CONTENT_SELECTION_ARGUMENTS; no flags are reset first, so a cancelled pass
			// has nothing to restore.
			currentCommentsQuery = context.getContentResolver().query(CircusContentContract.Comments.CONTENT_URI,
                                                                      COMMENTS_PROJECTION, 
                                                                      "isDeleted = ? AND isDirty = ?", 
                                                                      DELETE_CONTENT_SELECTION_ARGUMENTS, 
                                                                      null);

			if(currentCommentsQuery != null && currentCommentsQuery.moveToFirst())
			{
				do
				{
					if(isCancelled())
					{
						logV("Terminating synchronization of deleted items as sync was cancelled.");
						return synced;
					}
					
					Date updated = new Date(CursorUtils.safeGetLong(currentCommentsQuery, "updatedAt", 0));
					String id = CursorUtils.safeGetString(currentCommentsQuery, "id");
				    String cardId = CursorUtils.safeGetString(currentCommentsQuery, "parent");
				    long dbId = CursorUtils.safeGetLong(currentCommentsQuery, "_id", 0);
					
					// Rows with an empty id get no request and are not counted.
					if(!TextUtils.isEmpty(id))
					{
						// Deletion is a POST with no parameters to the URL built from the card id
						// and comment id.
						ServerResponse response = executeSync(context, ServerConstants.Urls.getDeleteCommentUrl(cardId, id), null, ServerConstants.Action.POST);
						if(response.getResponseObject() == null)
						{
							Log.w(TAG, "Comment was not deleted from server.");
						}
						
						switch(response.getResponseCode())
						{
							case HttpURLConnection.HTTP_OK:
							{
								String[] selectionArgs = { String.valueOf(dbId), String.valueOf(1) };
								// Matches the row by _id while isDeleted is 1, and passes false
								// along with the row's updatedAt time.
								Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.Comments.CONTENT_URI, "_id = ? AND isDeleted = ? ", selectionArgs, false, updated.getTime());
								synced++;
								break;
							}
							case HttpURLConnection.HTTP_UNAUTHORIZED:
							{
								Log.i(TAG, "Session has expired.  Sending user to login screen.");
								throw new SessionExpiredException();
							}
							default:
							{
								// The row is left as it was, so it still matches the query on a
								// later pass unless other code changes it.
								Log.w(TAG, "Unexpected status code while deleting comment: " + response.getResponseCode());
								break;
							}
						}
					}
				} while(currentCommentsQuery.moveToNext());
			}
		}
		finally
		{
			if(currentCommentsQuery != null) 
			{
				currentCommentsQuery.close();
			}
		}

		return synced;
	}

}
