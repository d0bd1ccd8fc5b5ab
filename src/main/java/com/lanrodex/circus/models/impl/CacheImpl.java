/*
 * Maps users, cards, comments, tasks, battery levels and locations into rows of the app's content
 * provider tables, and decides for each record whether an incoming version is inserted, overwrites
 * the cached row or is dropped. Each insertOrUpdate method builds a ConflictDeterminationStrategy
 * holding a selection and passes it to resolveConflicts, which compares timestamps and dirty
 * flags. The method then either returns early or writes ContentValues through that same selection,
 * and a local change owned by the current user skips the early returns. Task writes and task
 * operations end in updateTaskAlarms, which reads the stored row back to schedule or cancel its
 * due-date alarm and proximity alert. Other methods flip single flags, soft-delete rows, or wipe
 * every table together with the stored sync markers.
 */
package com.lanrodex.circus.models.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.Card;
import com.lanrodex.circus.models.CardComment;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.Location;
import com.lanrodex.circus.models.NotableLocation;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.tasks.TaskDueDateReceiver;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.util.Date;

/**
 * Data access layer that reads and writes the cached users, cards, comments,
 * tasks and locations through the content provider.
 */
public class CacheImpl implements Cache {

	private static final String TAG = CacheImpl.class.getSimpleName();

	/**
	 * Non-final and protected so a subclass or test can switch logTrace output on; logD and logV
	 * read ENABLE_LOGGING the same way.
	 */
	protected static boolean ENABLE_TRACING = false;
	protected static boolean ENABLE_LOGGING = false;

	/**
	 * Determines if the cache contains this object and, if it does, if the update
	 * should occur at all. If the cached record is clean and has the same update
	 * date, we'll not perform an update. Or, if the content in the
	 * cache is fresher... we won't perform an update.
	 *
	 * @param context the context used to reach the content resolver
	 * @param contentUri the URI for the content table our object lives in
	 * @param strategy supplies the selection used to find the record we're concerned with
	 * @param updatedAtDate the date the remote object was last updated
	 * @return what action should be taken
	 */
	protected ConflictStates resolveConflicts(Context context, Uri contentUri,
			ConflictDeterminationStrategy strategy, long updatedAtDate) {

		// Declared outside the try so the finally block can close it on every return path,
		// including the early NEW_ITEM and ERROR returns.
		Cursor data = null;

		try {

			// Only the two columns needed for the decision are read. The sort clause carries LIMIT
			// 1, so when the selection matches several rows only the most recently updated one is
			// compared.
			data = context.getContentResolver().query(contentUri,
					new String[]{"updatedAt", "isDirty"},
					strategy.getSelection(), strategy.getSelectionArgs(),
					"updatedAt DESC LIMIT 1");

			// A null cursor is treated the same as an empty one.
			if (data == null || !data.moveToFirst()) {
				// the record is missing, so we should insert it
				return ConflictStates.NEW_ITEM;
			}

			long localUpdateTime = CursorUtils.safeGetLong(data, "updatedAt", 0);
			// A value of 0, whether stored or the fallback handed to safeGetLong, leaves nothing
			// to compare against, so ERROR is returned and every caller stops without writing.
			if (localUpdateTime == 0) {
				// something is wrong with this record, do nothing..
				return ConflictStates.ERROR;
			}

			boolean localIsDirty = CursorUtils.safeGetIntBackedBoolean(data, "isDirty", false);
			// Worked cases with a cached updatedAt of 1000: clean with incoming 1000 gives
			// IDENTICAL; incoming 900, or dirty with incoming 1000, gives CACHE_IS_NEWER; incoming
			// 1200 gives UPDATE when clean and NEW_OBJECT_WINS when dirty. The equality test has
			// to run before the <= test or identical clean rows would be reported as
			// CACHE_IS_NEWER.
			if (!localIsDirty && updatedAtDate == localUpdateTime) {
				// the record is the same, so we don't need to insert it
				return ConflictStates.IDENTICAL;
			} else if (updatedAtDate <= localUpdateTime) {
				// Reached for an older incoming version, and also for an equal timestamp when the
				// local row is dirty, so unsent local edits with the same time are kept.
				return ConflictStates.CACHE_IS_NEWER;
			} else if (!localIsDirty) {
				// the server's version is newer
				return ConflictStates.UPDATE;
			} else {
				// The local row has unsent changes but the incoming version is newer; every caller
				// here treats this like UPDATE and overwrites the row.
				return ConflictStates.NEW_OBJECT_WINS;
			}
		} finally {
			if (data != null) {
				data.close();
			}
		}
	}

	/**
	 * Keeps one UserData row per user: a lookup on the user column decides between insert and
	 * update, and the row is always marked dirty with the current time as both its created and
	 * updated stamps. INSERTED is returned without checking the insert result. The update path
	 * reports UPDATED only when exactly one row changed and ERROR otherwise, for example when two
	 * rows share the user.
	 */
	@Override
	public QueryResult updateBatteryLevel(final Context context, final String currentUserId,
			float batteryPercent) {

		/** Update content values **/
		long now = new Date().getTime();
		final ContentValues updateValues = new ContentValues();
		updateValues.put("updatedAt", now);
		updateValues.put("isDirty", 1);
		updateValues.put("user", currentUserId);
		updateValues.put("createdAt", now);
		updateValues.put("BatteryPercent", batteryPercent);

		ContentResolver cr = context.getContentResolver();
		String selection = "user = ?";
		String[] args = new String[] { currentUserId };

		/** Determine insert or update **/
		Cursor data = null;
		try {
			data = cr.query(CircusContentContract.UserData.CONTENT_URI, new String[]{"_id"},
					selection, args, null);
			// A null cursor falls through to the insert, the same as finding no matching row.
			if (data == null || data.getCount() <= 0) {
				/** We need to do an insert **/
				logD("Inserting new battery level for " + currentUserId);
				context.getContentResolver().insert(CircusContentContract.UserData.CONTENT_URI, updateValues);
				return QueryResult.INSERTED;
			} else {
				logD("Updating battery level for " + currentUserId);
				return (context.getContentResolver().update(
						CircusContentContract.UserData.CONTENT_URI, updateValues, selection, args) == 1) ? QueryResult.UPDATED : QueryResult.ERROR;
			}
		} finally {
			if (data != null) {
				data.close();
			}
		}
	}

	/**
	 * Adds a new LastLocation row for the current user on each call, with no conflict check and no
	 * lookup of an existing row. createdAt and updatedAt both take the location's update time, the
	 * coordinates are stored as their String.valueOf text, and the row is flagged dirty. Without a
	 * current user nothing is written and ERROR comes back; otherwise INSERTED is returned
	 * whatever the insert yields.
	 */
	@Override
	public QueryResult insertMyLocation(Context context, Location location) {

		QueryResult status = QueryResult.ERROR;
		CircusUser me = CircusService.INSTANCE.getCurrentUser(context);
		if (me == null) {
			status = QueryResult.ERROR;
		} else {

			final ContentValues updateValues = new ContentValues();
			updateValues.put("updatedAt", location.getUpdateTime().getTime());
			updateValues.put("isDirty", 1);
			updateValues.put("isDeleted", 0);
			updateValues.put("user", me.getId());
			updateValues.put("latitude", String.valueOf(location.getLatitude()));
			updateValues.put("longitude", String.valueOf(location.getLongitude()));
			updateValues.put("createdAt", location.getUpdateTime().getTime());
			updateValues.put("providerType", location.getProvider().getDbId());

			logD("Inserting new location for current user");
			Uri uri = context.getContentResolver().insert(CircusContentContract.LastLocation.CONTENT_URI, updateValues);
			logD("Inserted new row for user's current location at " + uri);
			status = QueryResult.INSERTED;
		}

		return status;
	}

	/**
	 * Picks the selection for a user's last location and hands the rest to insertOrUpdateLocation.
	 * For the current user the selection is _id = ? with the fixed argument -1; for anyone else it
	 * is the user column matched against that user's id. A null user takes the else branch, but
	 * insertOrUpdateLocation rejects a null user before the anonymous strategy reads its id.
	 */
	@Override
	public QueryResult insertOrUpdateLastLocation(Context context, final CircusUser user,
			String label, Location location, CacheUpdateOptions options) {

		CircusUser me  = CircusService.INSTANCE.getCurrentUser(context);
		ConflictDeterminationStrategy strategy;
		if (user != null && me != null && me.getId().equals(user.getId())) {
			strategy = new ConflictDeterminationStrategy() {
				public String getSelection() {
					return "_id = ?";
				}
				public String[] getSelectionArgs() {
					return new String[] { String.valueOf(-1) };
				}
			};
		} else {
			strategy = new ConflictDeterminationStrategy() {
				public String getSelection() {
					return "user = ? ";
				}
				public String[] getSelectionArgs() {
					return new String[] { user.getId() };
				}
			};
		}

		return insertOrUpdateLocation(context, user, CircusContentContract.LastLocation.CONTENT_URI,
				label, location, strategy, options);
	}

	/**
	 * Stores a notable location keyed by its owner plus its coordinates and labelled with its
	 * server name. The notable location's id is copied onto the Location only when it is a
	 * LocationImpl, which lets insertOrUpdateLocation write the id column. Because the strategy is
	 * a LocationConflictDeterminationStrategy, the coordinates are written only when the row is
	 * new.
	 */
	@Override
	public QueryResult insertOrUpdateNotableLocation(
			Context context, CircusUser owningUser, NotableLocation notableLocation,
			CacheUpdateOptions options) {
		Location location = notableLocation.getAsLocation();
		if (location instanceof LocationImpl) {
			((LocationImpl) location).setId(notableLocation.getId());
		}
		return insertOrUpdateLocation(context, owningUser, CircusContentContract.NotableLocation.CONTENT_URI,
				notableLocation.getNameOnServer(), location, new LocationConflictDeterminationStrategy(owningUser, notableLocation),
				options);
	}

	/**
	 * Shared write path for both location tables. It returns ERROR for a missing context, location
	 * or user, resolves the conflict state with the given strategy, then either stops early or
	 * builds one set of values. Those values are inserted when the state is NEW_ITEM and otherwise
	 * used in an update through the strategy's selection, which can touch every row that selection
	 * matches.
	 */
	protected QueryResult insertOrUpdateLocation(Context context, final CircusUser user,
			Uri targetUri, String label, Location location, ConflictDeterminationStrategy strategy,
			CacheUpdateOptions options) {
		QueryResult status = QueryResult.ERROR;
		if (context == null || location == null || user == null) {
			status = QueryResult.ERROR;
		} else {

			// A null options object stands for the defaults, so callers may pass null.
			if (options == null) {
				options = CacheUpdateOptions.DEFAULT;
			}

			CircusUser me = CircusService.INSTANCE.getCurrentUser(context);
			ConflictStates state = resolveConflicts(context, targetUri, strategy,
					location.getUpdateTime().getTime());

			if (ConflictStates.ERROR == state) {
				Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
				status = QueryResult.ERROR;
			} else {
				// The early exits apply unless the change is local and the location belongs to the
				// current user. In that case an older or identical incoming version is still
				// written, though an ERROR state has already stopped the method above.
				if (!options.sourceIsLocal || me == null || !user.getId().equals(me.getId())) {
					if (ConflictStates.CACHE_IS_NEWER == state
							|| ConflictStates.CACHE_WINS == state) {
						// nothing to do then...
						return QueryResult.LOCAL_FRESHER;
					} else if (ConflictStates.IDENTICAL == state) {
						// still nothing to do...
						return QueryResult.IN_SYNC;
					}
				} else {
					// always update if the location is mine
					Log.d(TAG, "Forcing insert/update of location as it is a local change.");
				}

				/** Update content values **/
				final ContentValues updateValues = new ContentValues();
				// A null or empty id leaves the id column out, so an update keeps the stored id.
				if (!TextUtils.isEmpty(location.getId())) {
					updateValues.put("id", location.getId());
				}
				updateValues.put("label", label);

				// If this isn't a notable location, then update the lat/long fields. This way we
				// leave the notable location as is and update what the person is associating it to
				if (!(strategy instanceof LocationConflictDeterminationStrategy)) {
					updateValues.put("latitude", String.valueOf(location.getLatitude()));
					updateValues.put("longitude", String.valueOf(location.getLongitude()));
				}

				// updatedAt takes the location's own update time rather than the current time; it
				// is the value the next resolveConflicts call compares against.
				updateValues.put("updatedAt", location.getUpdateTime().getTime());
				updateValues.put("isDirty", options.setIsDirty ? 1 : 0);
				// Every write clears isDeleted, and the location strategies do not filter on it,
				// so re-saving a soft-deleted location brings it back.
				updateValues.put("isDeleted", 0);

				// Only LastLocation rows get a provider type; notable location writes leave this
				// column out.
				if (targetUri.equals( CircusContentContract.LastLocation.CONTENT_URI)) {
					updateValues.put("providerType", location.getProvider().getDbId());
				}

				// For NEW_ITEM the owner, coordinates and createdAt are added, so a notable
				// location gets its coordinates here even though the block above skipped them.
				if (ConflictStates.NEW_ITEM == state) {
					// add on the things we only update when we insert
					updateValues.put("user", user.getId());
					updateValues.put("latitude", String.valueOf(location.getLatitude()));
					updateValues.put("longitude", String.valueOf(location.getLongitude()));
					updateValues.put("createdAt", location.getUpdateTime().getTime());

					logD("Inserting new labeled location");
					context.getContentResolver().insert(targetUri, updateValues);
					status = QueryResult.INSERTED;
				} else {
					logD("Updating location");
					// UPDATED is reported whatever row count update returns, including zero.
					context.getContentResolver().update(targetUri, updateValues,
						strategy.getSelection(), strategy.getSelectionArgs());
					status = QueryResult.UPDATED;
				}
			}
		}

		return status;
	}

	/**
	 * Soft-deletes the current user's live notable location with the same server label by marking
	 * it deleted and dirty and stamping updatedAt with the current time. The isDeleted = 0
	 * argument excludes rows that are already deleted, so a second delete changes nothing and
	 * returns false. Coordinates play no part in the match, and true comes back only when exactly
	 * one row changed.
	 */
	@Override
	public boolean deleteNotableLocation(Context context, NotableLocation location) {
		int rowsUpdated = 0;
		if (context == null || location == null) {
			return false;
		}

		CircusUser me = CircusService.INSTANCE.getCurrentUser(context);
		ContentValues updateValues = new ContentValues();
		updateValues.put("user", me.getId());
		updateValues.put("isDeleted", 1);
		updateValues.put("updatedAt", System.currentTimeMillis());
		updateValues.put("isDirty", 1);

		rowsUpdated = context.getContentResolver().update(CircusContentContract.NotableLocation.CONTENT_URI, updateValues,
				"user = ? AND label = ? AND isDeleted = ?",
				new String[] { me.getId(), location.getNameOnServer(), String.valueOf(0) });

		return (rowsUpdated == 1);
	}

	/**
	 * Sets isDirty on the rows matched by where and whereVals. When date is zero or more it also
	 * sets updatedAt to that date, while a negative date such as -1 leaves updatedAt untouched.
	 * Returns true only when exactly one row changed and logs a warning otherwise; a null context
	 * returns false.
	 */
	@Override
	public boolean updateDirtyFlag(Context context, Uri tableUri, String where, String[] whereVals, boolean isDirty, long date) {
		boolean success = false;
		if (context != null) {
			int updated = 0;

			ContentValues cv = new ContentValues(2);
			if (date >= 0) {
				cv.put("updatedAt", date);
			}
			cv.put("isDirty", isDirty ? 1 : 0);

			updated = context.getContentResolver().update(tableUri, cv,
					where, whereVals);

			if (updated != 1) {
				Log.w(TAG, "Could not change dirty flag to " + isDirty);
			} else {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Records who last updated the card with the given id, writing updatedAt only for a positive
	 * date. When that person is the current user, viewedDate gets the same date value, even one
	 * that was not written to updatedAt. Returns true only when exactly one card row changed; a
	 * null context or user returns false without touching the table.
	 */
	@Override
	public boolean setLastUpdatedBy(Context context, String id, CircusUser lastUpdated, long date) {

		boolean success = false;
		if (context != null && lastUpdated != null) {
			int updated = 0;
			final ContentValues cv = new ContentValues(3);
			if (date > 0) {
				cv.put("updatedAt", date);
			}
			cv.put("LastUpdatedBy", lastUpdated.getId());

			if (CircusService.INSTANCE.getCurrentUser(context).getId().equals( lastUpdated.getId())) {
				cv.put("viewedDate", date);
			}
			updated = context.getContentResolver().update(CircusContentContract.Cards.CONTENT_URI, cv,
					"id = ? ", new String[] { id });

			if (updated != 1) {
				Log.w(TAG, "Could not change last updated by to " + lastUpdated.getId());
			} else {
				success = true;
			}
		}

		return success;
	}

	/**
	 * Writes viewedDate on the row whose id column matches, in whatever table URI is passed, so
	 * any table with id and viewedDate columns can use it. Success means exactly one row changed.
	 */
	@Override
	public boolean updateViewedDate(Context context, Uri tableUri, String id, long date) {

		boolean success = false;
		if (context != null) {
			int updated = 0;

			final ContentValues cv = new ContentValues(1);
			cv.put("viewedDate", date);

			updated = context.getContentResolver().update(tableUri, cv, "id = ? ", new String[] { id });
			if (updated != 1) {
				Log.w(TAG, "Could not change unread flag to " + date);
			} else {
				success = true;
			}
		}

		return success;
	}

	/**
	 * This is our method to spin through the user, check against the existing
	 * cache and build a ContentValues object appropriate to the operation that
	 * needs to be performed.
	 */
	@Override
	public QueryResult insertOrUpdateUser(Context context, final CircusUser user, CacheUpdateOptions options) {

		QueryResult status = QueryResult.ERROR;
		if (user == null || context == null) {
			status = QueryResult.ERROR;
		} else {

			if (options == null) {
				options = CacheUpdateOptions.DEFAULT;
			}

			CircusUser me = CircusService.INSTANCE.getCurrentUser(context);
			// Users are matched on their id column, and the same selection is reused for the
			// update below.
			ConflictDeterminationStrategy strategy = new DefaultConflictDeterminationStrategy(user.getId());
			ConflictStates state = resolveConflicts(context, CircusContentContract.Users.CONTENT_URI, strategy,
					user.getUpdatedAt().getTime());

			if (ConflictStates.ERROR == state) {
				Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
				status = QueryResult.ERROR;
			} else {
				// Only a locally sourced change to the current user's own record skips the
				// freshness checks.
				if (!options.sourceIsLocal || me == null || !user.getId().equals(me.getId())) {
					if (ConflictStates.CACHE_IS_NEWER == state
							|| ConflictStates.CACHE_WINS == state) {
						// nothing to do then...
						return QueryResult.LOCAL_FRESHER;
					} else if (ConflictStates.IDENTICAL == state) {
						// still nothing to do...
						return QueryResult.IN_SYNC;
					}
				} else {
					// always update if the user is me
					Log.d(TAG, "Forcing insert/update of user as it is a local change.");
				}

				/** Update content values **/
				final ContentValues updateValues = new ContentValues();
				updateValues.put("email", user.getEmail());
				updateValues.put("nickName", user.getNickname());
				// A missing role or photo is stored as an empty string rather than left out, so an
				// update replaces any previously stored value.
				updateValues.put("role", (user.getRole() != null ? user.getRole().getDatabaseString() : ""));
				Uri profileImageUri = user.getProfilePhotoUri();
				updateValues.put("profilePhoto", (profileImageUri != null ? profileImageUri.toString() : ""));
				updateValues.put("isInvited", user.isInvited() ? 1 : 0);
				updateValues.put("isRemoved", user.isRemoved() ? 1 : 0);
				updateValues.put("isFrozen", user.isFrozen() ? 1 : 0);
				updateValues.put("isSharingData", user.isSharingData() ? 1 : 0);
				updateValues.put("updatedAt", user.getUpdatedAt().getTime());
				updateValues.put("isDirty", options.setIsDirty ? 1 : 0);

				// id and createdAt go in only on insert, so an update never rewrites them.
				if (ConflictStates.NEW_ITEM == state) {
					// add on the things we only update when we insert
					updateValues.put("id", user.getId());
					updateValues.put("createdAt", user.getCreatedAt().getTime());

					logD("Inserting new user");
					context.getContentResolver().insert(CircusContentContract.Users.CONTENT_URI, updateValues);
					status =QueryResult.INSERTED;
				} else {
					logD("Updating user " + user.getId());
					// UPDATED is returned without checking how many rows the update changed.
					context.getContentResolver().update(CircusContentContract.Users.CONTENT_URI, updateValues,
						strategy.getSelection(), strategy.getSelectionArgs());
					status = QueryResult.UPDATED;
				}
			}
		}

		return status;
	}

	/**
	 * Deletes every row from the nine cached tables, passing a null selection so nothing is
	 * filtered, and logs a count only for tables that had rows. It then removes the per-type
	 * last-sync markers from the SyncState preferences; UserData, FileUploads and Notifications
	 * have no marker removed here. A null context only logs an error.
	 */
	@Override
	public void removeAllCachedData(Context context) {

		if (context == null) {
			Log.e(TAG, "Could not clean cache as context was null!");
		} else {

			int rows = context.getContentResolver().delete(
					CircusContentContract.Users.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " users deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.Cards.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " cards deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.Comments.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " comments deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.Tasks.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " todos deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.LastLocation.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " locations deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.NotableLocation.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " notable locations deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.FileUploads.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " file uploads deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.Notifications.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " notifications deleted.");
			}

			rows = context.getContentResolver().delete(
					CircusContentContract.UserData.CONTENT_URI, null, null);
			if (rows > 0) {
				Log.i(TAG, rows + " user data rows deleted.");
			}

			SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context, "SyncState");
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("UsersLastSync");
			edit.remove("CardsLastSync");
			edit.remove("CommentsLastSync");
			edit.remove("TasksLastSync");
			edit.remove("LocationLastSync");
			edit.remove("NotableLocationLastSync");
			// commit writes synchronously, so the markers are gone before the method returns; its
			// boolean result is not checked.
			edit.commit();
		}
	}

	/**
	 * This is our method to spin through the card, check against the existing
	 * cache and build a ContentValues object appropriate to the operation that
	 * needs to be performed.
	 */
	@Override
	public QueryResult insertOrUpdateCard(Context context, final Card newCard, CacheUpdateOptions options) {

		QueryResult status = QueryResult.ERROR;
		if (newCard == null || context == null) {
			status = QueryResult.ERROR;
		} else {

			if (options == null) {
				options = CacheUpdateOptions.DEFAULT;
			}

			CircusUser me = CircusService.INSTANCE.getCurrentUser(context);

			long start = System.currentTimeMillis();

			// Cards are matched on their id column against the incoming card's id.
			ConflictDeterminationStrategy strategy  = new DefaultConflictDeterminationStrategy(newCard.getId());
			ConflictStates state = resolveConflicts(context, CircusContentContract.Cards.CONTENT_URI, strategy,
					newCard.getUpdatedDate());

			if (ConflictStates.ERROR == state) {
				Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
				status = QueryResult.ERROR;
			} else {
				// Ownership here is decided by the card's author: a local change authored by the
				// current user is written even when the cache looks newer or identical.
				if (options.sourceIsLocal && me != null && newCard.getAuthor() != null
						&& newCard.getAuthor().getId().equals(me.getId())) {
					// always update if the card is mine
					Log.d(TAG, "Forcing insert/update of card as it is a local change.");
				} else if (ConflictStates.CACHE_IS_NEWER == state || ConflictStates.CACHE_WINS == state
						|| ConflictStates.IDENTICAL == state) {
					// LOCAL_FRESHER covers an older card, or one with an equal time when the local
					// row is dirty; IN_SYNC covers an identical clean row.
					if (ConflictStates.CACHE_IS_NEWER == state
							|| ConflictStates.CACHE_WINS == state) {
						return QueryResult.LOCAL_FRESHER;
					} else if (ConflictStates.IDENTICAL == state) {
						return QueryResult.IN_SYNC;
					}
				}

				logTrace("Took " + (System.currentTimeMillis() - start) + "ms to determine conflict state for card:" + state);
				start = System.currentTimeMillis();

				final ContentValues updateValues = new ContentValues();
				updateValues.put("textContent", newCard.getTextContent());
				Uri mediaUri = newCard.getMediaDescriptor();
				updateValues.put("mediaDescriptor", (mediaUri != null ? mediaUri.toString() : ""));
				updateValues.put("type", newCard.getMediaType().toString());

				// A card without an author is not written; status stays ERROR and the method falls
				// through to return it.
				if (newCard.getAuthor() == null) {
					Log.e(TAG,"Attempting to insert card when the author is null: " + newCard);
					status = QueryResult.ERROR;
				} else {
					updateValues.put("author", newCard.getAuthor().getId());
					updateValues.put("latitude", String.valueOf(newCard.getLatitude()));
					updateValues.put("longitude", String.valueOf(newCard.getLongitude()));
					if (newCard.getLocationInfo() != null) {
						updateValues.put("locationInfo", newCard.getLocationInfo().toString());
					}
					// Recipients is written on every call, whereas locationInfo,
					// additionalMetadata and LastUpdatedBy are added only when present, so a
					// missing one leaves the stored column unchanged on update.
					updateValues.put("Recipients", newCard.getRecipientsAsJson());
					if (newCard.getMetadata() != null) {
						updateValues.put("additionalMetadata", newCard.getMetadata().asJsonString());
					}
					if (newCard.getLastUpdatedBy() != null) {
						updateValues.put("LastUpdatedBy", newCard.getLastUpdatedBy().getId());
					}
					// A syncedAt of -1 means no sync time was supplied, and SyncedDate is then
					// left unchanged.
					if (options.syncedAt != -1L) {
						updateValues.put("SyncedDate", options.syncedAt);
					}
					updateValues.put("createdAt", newCard.getCreatedDate());
					updateValues.put("updatedAt", newCard.getUpdatedDate());
					updateValues.put("isLocal", newCard.isLocalOnly());
					updateValues.put("isDirty", options.setIsDirty ? 1 : 0);

					if (ConflictStates.NEW_ITEM == state) {
						// add on the things we only update when we insert
						updateValues.put("id", newCard.getId());
						updateValues.put("createdAt", newCard.getCreatedDate());
						// A new card always receives a viewedDate column, set to 0 when the card
						// has none.
						if (newCard.getViewedDate() != 0) {
							updateValues.put("viewedDate", newCard.getViewedDate());
						} else {
							updateValues.put("viewedDate", 0);
						}
						// On insert the deleted flag follows setIsDeleted either way.
						updateValues.put("isDeleted", options.setIsDeleted ? 1 : 0);

						logTrace("Took " + (System.currentTimeMillis() - start) + "ms to build query parameters for card.");

						logD("Inserting new card " + newCard.getId());
						start = System.currentTimeMillis();
						context.getContentResolver().insert(CircusContentContract.Cards.CONTENT_URI, updateValues);
						logTrace("Took " + (System.currentTimeMillis() - start) + "ms to perform insertion of card.");
						status = QueryResult.INSERTED;
					} else {
						// only take the viewed date when the author made the last update
						if (newCard.getLastUpdatedBy() != null
								&& newCard.getLastUpdatedBy().getId().equals(newCard.getAuthor().getId()) &&
								newCard.getViewedDate() != 0) {
							// A zero viewedDate is skipped as well, so the stored value survives
							// the update.
							updateValues.put("viewedDate", newCard.getViewedDate());
						}

						// but if we explicitly are deleting... do that!
						if (options.setIsDeleted) {
							// On update this method only ever sets the flag to 1 and never clears
							// it, so an update without setIsDeleted keeps a soft-deleted card
							// deleted.
							updateValues.put("isDeleted", 1);
						}

						logTrace("Took " + (System.currentTimeMillis() - start) + "ms to build query parameters for card.");

						logD("Updating card " + newCard.getId());
						start = System.currentTimeMillis();
						// UPDATED is returned regardless of how many rows changed.
						context.getContentResolver().update(CircusContentContract.Cards.CONTENT_URI, updateValues,
							strategy.getSelection(), strategy.getSelectionArgs());
						logTrace("Took " + (System.currentTimeMillis() - start) + "ms to perform update of card.");
						status = QueryResult.UPDATED;
					}
				}
			}
		}

		return status;
	}

	@Override
	public QueryResult insertOrUpdateComment(Context context, final CardComment newComment,
			CacheUpdateOptions options) {

		QueryResult status = QueryResult.ERROR;
		if (newComment == null || context == null) {
			status = QueryResult.ERROR;
		} else {

			if (options == null) {
				options = CacheUpdateOptions.DEFAULT;
			}

			CircusUser me = CircusService.INSTANCE.getCurrentUser(context);

			long start = System.currentTimeMillis();

			ConflictDeterminationStrategy strategy  = new DefaultConflictDeterminationStrategy(newComment.getId());
			ConflictStates state = resolveConflicts(context, CircusContentContract.Comments.CONTENT_URI, strategy,
					newComment.getUpdatedDate());

			if (ConflictStates.ERROR == state) {
				Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
				status = QueryResult.ERROR;
			} else {
				// The freshness checks are skipped only for a local change to a comment authored
				// by the current user; a null author keeps them in force.
				if (!options.sourceIsLocal || me == null || (newComment.getAuthor() == null
						|| !newComment.getAuthor().getId().equals(me.getId()))) {
					if (ConflictStates.CACHE_IS_NEWER == state
							|| ConflictStates.CACHE_WINS == state) {
						// nothing to do then...
						return QueryResult.LOCAL_FRESHER;
					} else if (ConflictStates.IDENTICAL == state) {
						// still nothing to do...
						return QueryResult.IN_SYNC;
					}
				} else {
					// always update if the comment is mine
					Log.d(TAG, "Forcing insert/update of comment as it is a local change.");
				}

				logTrace("Took " + (System.currentTimeMillis() - start) + "ms to determine conflict state for comment:" + state);
				start = System.currentTimeMillis();

				/** Update content values **/
				final ContentValues updateValues = new ContentValues();
				updateValues.put("parent", newComment.getParentCardId());
				updateValues.put("textContent", newComment.getTextContent());
				Uri mediaUri = newComment.getMediaDescriptor();
				updateValues.put("mediaDescriptor", (mediaUri != null ? mediaUri.toString() : ""));
				updateValues.put("type", newComment.getMediaType().toString());
				// A comment without an author is not stored.
				if (newComment.getAuthor() == null) {
					Log.e(TAG, "Attempting to insert comment when the author is null: " + newComment);
					return QueryResult.ERROR;
				}
				updateValues.put("author", newComment.getAuthor().getId());
				updateValues.put("latitude", String.valueOf(newComment.getLatitude()));
				updateValues.put("longitude", String.valueOf(newComment.getLongitude()));
				if (newComment.getLocationInfo() != null) {
					updateValues.put("locationInfo", newComment.getLocationInfo().toString());
				}
				if (newComment.getMetadata() != null) {
					updateValues.put("additionalMetadata", newComment.getMetadata().asJsonString());
				}
				updateValues.put("createdAt", newComment.getCreatedDate());
				updateValues.put("updatedAt", newComment.getUpdatedDate());
				updateValues.put("isLocal", newComment.isLocalOnly());
				updateValues.put("isDirty", options.setIsDirty ? 1 : 0);
				// isDeleted is reset to 0 on every write, so any comment update that gets past the
				// conflict checks restores a soft-deleted comment.
				updateValues.put("isDeleted", 0);

				if (ConflictStates.NEW_ITEM == state) {
					// add on the things we only update when we insert
					updateValues.put("id", newComment.getId());
					updateValues.put("createdAt", newComment.getCreatedDate());
					// New comments start with a viewedDate of 0; updates leave the stored
					// viewedDate alone.
					updateValues.put("viewedDate", 0);

					logTrace("Took " + (System.currentTimeMillis() - start) + "ms to build query parameters for comment.");

					logD("Inserting new comment " + newComment.getId());
					start = System.currentTimeMillis();
					context.getContentResolver().insert(CircusContentContract.Comments.CONTENT_URI, updateValues);
					logTrace("Took " + (System.currentTimeMillis() - start) + "ms to perform insertion of comment.");
					status = QueryResult.INSERTED;
				} else {
					logTrace("Took " + (System.currentTimeMillis() - start) + "ms to build query parameters for comment.");

					logD("Updating comment " + newComment.getId());
					start = System.currentTimeMillis();
					context.getContentResolver().update(CircusContentContract.Comments.CONTENT_URI, updateValues,
						strategy.getSelection(), strategy.getSelectionArgs());
					logTrace("Took " + (System.currentTimeMillis() - start) + "ms to perform update of card.");
					status = QueryResult.UPDATED;
				}
			}
		}

		return status;
	}

	/**
	 * Sets the deleted flag of the card or comment to 1;
	 * @param typeUri the type of object
	 * @param id the ID of the Card or Comment
	 * @return UPDATED if it could be deleted, NOT_FOUND if no single row matched, ERROR on missing arguments
	 */
	@Override
	public QueryResult deleteCardOrComment(Context context, Uri typeUri, String id) {

		QueryResult result;
		if (context == null || typeUri == null || TextUtils.isEmpty(id)) {
			result = QueryResult.ERROR;
		} else {
			final ContentValues contentValues = new ContentValues();
			contentValues.put("isDirty", 1);
			contentValues.put("updatedAt", System.currentTimeMillis());
			contentValues.put("isDeleted", 1);

			// Cards and Comments also get viewedDate set to the current time; any other URI is
			// soft-deleted without it.
			if (typeUri.equals(CircusContentContract.Cards.CONTENT_URI)) {
				contentValues.put("viewedDate", System.currentTimeMillis());
			} else if (typeUri.equals(CircusContentContract.Comments.CONTENT_URI)) {
				contentValues.put("viewedDate", System.currentTimeMillis());
			}

			int updated = context.getContentResolver().update(typeUri, contentValues,
					"id = ?", new String[]{ id});
			// NOT_FOUND is returned for any row count other than one, including zero.
			result = (updated == 1) ? QueryResult.UPDATED : QueryResult.NOT_FOUND;
		}

		return result;
	}

	/**
	 * Writes a task the way comments are written, then refreshes its alarms only when the provider
	 * reports a change, meaning a non-null insert URI or a positive update count. The freshness
	 * checks are skipped for a local change authored by the current user.
	 */
	@Override
	public QueryResult insertOrUpdateTask(Context context, final Task newTask,
			CacheUpdateOptions options) {

		QueryResult status = QueryResult.ERROR;
		if (newTask == null || context == null) {
			status = QueryResult.ERROR;
		} else {

			if (options == null) {
				options = CacheUpdateOptions.DEFAULT;
			}

			CircusUser me = CircusService.INSTANCE.getCurrentUser(context);

			ConflictDeterminationStrategy strategy  = new DefaultConflictDeterminationStrategy(newTask.getId());
			ConflictStates state = resolveConflicts(context, CircusContentContract.Tasks.CONTENT_URI, strategy,
					newTask.getUpdatedDate());

			if (ConflictStates.ERROR == state) {
				Log.e(TAG, "Could not resolve conflict, therefore not updating cache.");
				status = QueryResult.ERROR;
			} else {
				if (!options.sourceIsLocal || me == null || (newTask.getAuthor() == null
						|| !newTask.getAuthor().getId().equals(me.getId()))) {
					if (ConflictStates.CACHE_IS_NEWER == state
							|| ConflictStates.CACHE_WINS == state) {
						// nothing to do then...
						return QueryResult.LOCAL_FRESHER;
					} else if (ConflictStates.IDENTICAL == state) {
						// still nothing to do...
						return QueryResult.IN_SYNC;
					}
				} else {
					// always update if the task is mine
					Log.d(TAG, "Forcing insert/update of task as it is a local change.");
				}

				/** Update content values **/
				final ContentValues updateValues = new ContentValues();
				updateValues.put("dueDate", newTask.getDueDate());
				updateValues.put("reminderInterval", newTask.getReminderInterval());
				// A task without an author is not stored.
				if (newTask.getAuthor() == null) {
					Log.e(TAG, "Attempting to insert task when the author is null: " + newTask);
					return QueryResult.ERROR;
				}
				// This changes the caller's Task: with no assignees the author's id is added as an
				// assignee before assignedTo is read.
				if (newTask.getAssignees() == null || newTask.getAssignees().isEmpty()) {
					// if no assignee was set, we assign to the author
					newTask.addAssignee(newTask.getAuthor().getId());
				}
				updateValues.put("assignedTo", newTask.getFirstAssignee());
				if (!TextUtils.isEmpty(newTask.getCorrelationId())) {
					updateValues.put("correlationId", newTask.getCorrelationId());
				}
				if (newTask.getAssigneeData() != null) {
					updateValues.put("assigneesData", newTask.getAssigneeData().getAsJsonString());
				}
				if (newTask.getCompletedBy() != null) {
					updateValues.put("completedBy", newTask.getCompletedBy().getId());
				}
				// completedDate and completedBy are written only when set, so an incoming task
				// without them does not clear a completion already stored.
				if (newTask.getCompletedDate() != 0) {
					updateValues.put("completedDate", newTask.getCompletedDate());
				}
				if (newTask.getRecurrenceData() != null) {
					updateValues.put("recurrenceData", newTask.getRecurrenceData().getAsJsonString());
				} else {
					// recurrenceData, unlike the fields above, is explicitly nulled when absent,
					// so an update removes a recurrence stored earlier.
					updateValues.put("recurrenceData", (String) null);
				}
				updateValues.put("parent", newTask.getParentId());
				updateValues.put("textContent", newTask.getTextContent());
				Uri mediaUri = newTask.getMediaDescriptor();
				updateValues.put("mediaDescriptor", (mediaUri != null ? mediaUri.toString() : ""));
				updateValues.put("type", newTask.getMediaType().toString());
				updateValues.put("author", newTask.getAuthor().getId());
				updateValues.put("latitude", String.valueOf(newTask.getLatitude()));
				updateValues.put("longitude", String.valueOf(newTask.getLongitude()));
				updateValues.put("ResetLocation", newTask.getResetLocation() ? 1 : 0);
				if (newTask.getLocationInfo() != null) {
					updateValues.put("locationInfo", newTask.getLocationInfo().toString());
				}
				if (newTask.getMetadata() != null) {
					updateValues.put("additionalMetadata", newTask.getMetadata().asJsonString());
				}
				updateValues.put("createdAt", newTask.getCreatedDate());
				updateValues.put("updatedAt", newTask.getUpdatedDate());
				updateValues.put("isLocal", newTask.isLocalOnly());
				updateValues.put("isDirty", options.setIsDirty ? 1 : 0);
				updateValues.put("isDeleted", 0);
				// isPrivate is written as 0 on every insert and update.
				updateValues.put("isPrivate", 0);
				updateValues.put("isVisible", newTask.isVisible() ? 1 : 0);

				if (ConflictStates.NEW_ITEM == state) {
					// add on the things we only update when we insert
					updateValues.put("id", newTask.getId());
					updateValues.put("createdAt", newTask.getCreatedDate());
					updateValues.put("viewedDate", 0);

					logD("Inserting new task " + newTask.getId());
					Uri uri = context.getContentResolver().insert(CircusContentContract.Tasks.CONTENT_URI, updateValues);
					// Alarms are refreshed only if the provider returned a row URI.
					if (uri != null) {
						updateTaskAlarms(context, newTask.getId());
					}
					status =QueryResult.INSERTED;
				} else {
					logD("Updating task " + newTask.getId());
					int num = context.getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, updateValues,
						strategy.getSelection(), strategy.getSelectionArgs());
					if (num > 0) {
						updateTaskAlarms(context, newTask.getId());
					}
					status = QueryResult.UPDATED;
				}
			}
		}

		return status;
	}

	/**
	 * Applies one state change to the task with the given id and refreshes its alarms when exactly
	 * one row changed. Complete, Delete and MarkUndone stamp updatedAt with the current time and
	 * mark the row dirty. Hide and Show change only isVisible, so they leave the timestamps and
	 * dirty flag as they were. MarkUndone resets completedDate to 0 and overwrites completedBy.
	 */
	@Override
	public boolean modifyTask(Context context, String taskId, TaskOperation operation) {
		boolean success = false;
		if (taskId != null && context != null && operation != null) {
			int updated = 0;
			long now = System.currentTimeMillis();
			final ContentValues cv = new ContentValues();
			if (operation == TaskOperation.Complete) {
				cv.put("updatedAt", now);
				cv.put("completedDate", now);
				// Completion is credited to the current user.
				cv.put("completedBy", CircusService.INSTANCE.getCurrentUser(context).getId());
				cv.put("isDirty", 1);
			} else if (operation == TaskOperation.Delete) {
				cv.put("updatedAt", now);
				cv.put("isDeleted", 1);
				cv.put("isDirty", 1);
			} else if (operation == TaskOperation.Hide) {
				cv.put("isVisible", 0);
			} else if (operation == TaskOperation.MarkUndone) {
				cv.put("updatedAt", now);
				cv.put("completedBy", new String());
				cv.put("completedDate", 0);
				cv.put("isDirty", 1);
			} else if (operation == TaskOperation.Show) {
				cv.put("isVisible", 1);
			}
			updated = context.getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, cv,
					"id = ? ", new String[] { taskId });

			if (updated != 1) {
				Log.w(TAG, "Could not perform operation as unique task not found with id " + taskId);
			} else {
				updateTaskAlarms(context, taskId);
				success = true;
			}
		}

		return success;
	}

	/**
	 * Schedules or cancels the due date alarm and the proximity alert of a task
	 * assigned to the current user, depending on its state.
	 */
	private void updateTaskAlarms(Context context, String id) {
		logV("updateTaskAlarms");
		Cursor cursor = null;
		try {
			// we retrieve the internal _id so that we have a unique ID to pass to re-usable PendingIntents
			String[] projection = new String[] { "_id", "dueDate",
					"reminderInterval", "latitude",
					"longitude", "assignedTo",
					"isDeleted", "completedDate" };
			// Filtering on assignedTo means a task assigned to someone else yields no row, and
			// then no alarm is set or cancelled for it.
			cursor = context.getContentResolver().query(CircusContentContract.Tasks.CONTENT_URI,
					projection, "id = ? AND assignedTo = ?",
					new String[] { id, CircusService.INSTANCE.getCurrentUser(context).getId() }, null);
			if (cursor != null && cursor.moveToFirst()) {

				long now = System.currentTimeMillis();

				// A duplicate id for the current user throws instead of picking one of the rows.
				if (cursor.getCount() != 1) {
					throw new RuntimeException("Error updating task: more than one result for " + id);
				}

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

				long dbId = CursorUtils.safeGetLong(cursor, "_id", -1);

				// first check if the due date alarm should be set
				long dueDate = CursorUtils.safeGetLong(cursor, "dueDate", 0);
				long reminderInterval = CursorUtils.safeGetLong(cursor, "reminderInterval", 0);
				// The alarm fires reminderInterval before the due time: a dueDate of 10,000,000
				// with an interval of 600,000 schedules it at 9,400,000.
				dueDate -= reminderInterval;
				boolean isDeleted = CursorUtils.safeGetIntBackedBoolean(cursor, "isDeleted", false);
				long completedDate = CursorUtils.safeGetLong(cursor, "completedDate", 0);
				// Intent data takes part in PendingIntent matching, so the task's own URI keeps
				// one task's alarm from replacing another's, while FLAG_UPDATE_CURRENT reuses the
				// existing one for the same task.
				Uri uri = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI, String.valueOf(dbId));

				Intent dueDateStatusChanged = new Intent(context, TaskDueDateReceiver.class);
				dueDateStatusChanged.setData(uri);
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, dueDateStatusChanged, PendingIntent.FLAG_UPDATE_CURRENT);
				// The alarm is kept only for an open task whose trigger time is still ahead. A
				// zero or past trigger, a completion or a deletion cancels any pending alarm for
				// the task, and RTC_WAKEUP wakes the device at the wall-clock time given.
				if (dueDate != 0 && dueDate > now
						&& completedDate == 0
						&& !isDeleted) {
					Log.d(TAG, "Scheduling alarm for task " + uri + " with deadline=" + dueDate + " ("
						+ (dueDate - System.currentTimeMillis()) + "ms in the future)");
					alarmManager.set(AlarmManager.RTC_WAKEUP, dueDate, pi);
				} else {
					Log.d(TAG, "Cancelling alarm for " + uri);
					alarmManager.cancel(pi);
				}

				// ok, now check if the location alarm should be set
				double latitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "latitude"));
				double longitude = Double.parseDouble(CursorUtils.safeGetString(cursor, "longitude"));
				uri = Uri.withAppendedPath(CircusContentContract.Tasks.CONTENT_URI, String.valueOf(dbId));

				Intent locationStatusChanged = new Intent(context, TaskDueDateReceiver.class);
				locationStatusChanged.setData(uri);
				pi = PendingIntent.getBroadcast(context, 0, locationStatusChanged, PendingIntent.FLAG_UPDATE_CURRENT);
				// A coordinate equal to Double.MAX_VALUE, a completed task or a deleted task
				// removes the proximity alert instead of adding one.
				if (latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE && completedDate == 0
						&& !isDeleted) {
					// The alert fires the same TaskDueDateReceiver used for the due-date alarm.
					if (!((CircusApplication) context.getApplicationContext()).isTest) {
						// skipped when running under unit tests
						locationManager.addProximityAlert(latitude, longitude, 50 /* meters */, -1 /* never expire */, pi);
					}
				} else {
					if (!((CircusApplication) context.getApplicationContext()).isTest) {
						// skipped when running under unit tests
						locationManager.removeProximityAlert(pi);
					}
				}
			}
		} finally {
			// The cursor is closed on every path, including the exception thrown for duplicate
			// rows.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Bridge to Log.d that logs only if we are logging
	 */
	protected void logD(String message) {
		if (ENABLE_LOGGING) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Bridge to Log.v that logs only if we are logging
	 */
	protected void logV(String message) {
		if (ENABLE_LOGGING) {
			Log.v(TAG, message);
		}
	}

	/**
	 * Bridge to Log.d that logs only if we are tracing
	 */
	protected void logTrace(String message) {
		if (ENABLE_TRACING) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Supplies one WHERE clause and its arguments. resolveConflicts uses them to find the cached
	 * row and the update that follows uses them again, so the comparison and the write target the
	 * same rows.
	 */
	protected interface ConflictDeterminationStrategy {
		public String getSelection();
		public String[] getSelectionArgs();
	}

	/**
	 * Matches rows on their id column against the object's id; used for users, cards, comments and
	 * tasks.
	 */
	protected class DefaultConflictDeterminationStrategy implements ConflictDeterminationStrategy {

		protected String mObjectId;

		public DefaultConflictDeterminationStrategy(String objectId) {
			mObjectId = objectId;
		}

		public String getSelection() {
			return "id = ? ";
		}

		public String[] getSelectionArgs() {
			return new String[] { mObjectId };
		}
	}

	/**
	 * Matches a notable location by its owner plus the exact text of its coordinates. The
	 * arguments are String.valueOf text, the same conversion used when the coordinates are
	 * written, so a latitude of 1.5 is stored and matched as "1.5".
	 */
	protected class LocationConflictDeterminationStrategy implements ConflictDeterminationStrategy {

		protected CircusUser mUser;
		protected Location mLocation;

		public LocationConflictDeterminationStrategy(CircusUser user, Location loc) {
			mUser = user;
			mLocation = loc;
		}

		public String getSelection() {
			return "latitude = ? AND longitude = ? AND user = ? ";
		}

		public String[] getSelectionArgs() {
			return new String[] { String.valueOf(mLocation.getLatitude()), String.valueOf(mLocation.getLongitude()),
					mUser.getId()};
		}
	}

	/**
	 * All the types of conflict states that we can fall into
	 */
	protected enum ConflictStates {
		/**
		 * No row matched the selection, so callers insert.
		 */
		NEW_ITEM,
		CACHE_IS_NEWER,
		IDENTICAL,
		/**
		 * The cached row is clean and older than the incoming version, so callers overwrite it.
		 */
		UPDATE,
		NEW_OBJECT_WINS,
		CACHE_WINS,
		ERROR // this does not mean that we cached it, there is just most likely a problem with the cache state
	}
}
