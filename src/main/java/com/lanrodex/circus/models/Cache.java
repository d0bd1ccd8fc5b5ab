package com.lanrodex.circus.models;

import android.content.Context;
import android.net.Uri;

import com.lanrodex.circus.models.impl.CacheImpl;

/**
 * Singleton interface for inserting records from the server into the local database and/or
 * querying for said items based on various criteria.
 *
 */
public interface Cache {
    /**
     * Mutable option set passed to every insertOrUpdate call. Clone the shared DEFAULT or
     * LOCAL_INSERTION instances before changing a field, since their public fields are not final
     * and a change would affect every later caller.
     */
    public class CacheUpdateOptions implements Cloneable {
        /**
         * Marks syncedAt and updatedAt as unset; -1 is used because 0 is a valid epoch time.
         */
        public static final long NO_VALUE = -1;
        public static final CacheUpdateOptions DEFAULT = new CacheUpdateOptions();
        /**
         * Preset for records created on this device: marked dirty and flagged as locally sourced.
         */
        public static final CacheUpdateOptions LOCAL_INSERTION = new CacheUpdateOptions(true,true);

        public boolean setIsDirty = false;
        public boolean sourceIsLocal = false;
        public long syncedAt = NO_VALUE;
        public long updatedAt = NO_VALUE;
        public boolean setIsDeleted = false;

        public CacheUpdateOptions() {

        }

        public CacheUpdateOptions (boolean setIsDirty, boolean sourceIsLocal) {
            this.setIsDirty = setIsDirty;
            this.sourceIsLocal = sourceIsLocal;
        }

        /**
         * Copies every field by hand. A new field added to this class must be copied here too, or
         * clones silently fall back to its default.
         */
        @Override
        public CacheUpdateOptions clone() {
            CacheUpdateOptions result = new CacheUpdateOptions();
            result.setIsDirty = this.setIsDirty;
            result.sourceIsLocal = this.sourceIsLocal;
            result.syncedAt = this.syncedAt;
            result.updatedAt = this.updatedAt;
            result.setIsDeleted = this.setIsDeleted;

            return result;
        }
    }

    /**
     * Outcome of a cache write. LOCAL_FRESHER and IN_SYNC report cases where the incoming record
     * was not applied over the local one.
     */
    public enum QueryResult {
        LOCAL_FRESHER,
        INSERTED,
        UPDATED,
        IN_SYNC,
        ERROR,
        NOT_FOUND
    }

    /**
     * Shared instance, created when the interface is first initialized.
     */
    static final Cache INSTANCE = new CacheImpl();

    QueryResult insertOrUpdateCard(Context context, Card card, CacheUpdateOptions options);

    QueryResult insertOrUpdateUser(Context context, CircusUser user, CacheUpdateOptions options);

    QueryResult insertOrUpdateComment(Context context, CardComment comment, CacheUpdateOptions options);

    QueryResult insertOrUpdateTask(Context context, Task task, CacheUpdateOptions options);

    QueryResult insertOrUpdateLastLocation(Context context, CircusUser user, String groupName, Location lastLocation, CacheUpdateOptions options);

    QueryResult insertOrUpdateNotableLocation(Context context, CircusUser user, NotableLocation notableLocation, CacheUpdateOptions options);

    boolean deleteNotableLocation(Context context, NotableLocation notableLocation);

    QueryResult updateBatteryLevel(Context context, String userId, float batteryPercentage);

    QueryResult insertMyLocation(Context context, Location location);

    /**
     * Updates the dirty flag and sync times of the records selected on the passed in Uri.
     * @param context
     * @param uri The model Uri to update.
     * @param selection Selection on the model Uri passed.
     * @param selectionArgs
     * @param useLocalTime Whether to use the local time as the updated_at time, or use lastSyncedOnServerDate
     * @param lastSyncedOnServerDate Server's updatedAt for this record.
     */
    boolean updateDirtyFlag(Context context, Uri uri, String selection, String[] selectionArgs, boolean useLocalTime, long lastSyncedOnServerDate);

    boolean updateViewedDate(Context context, Uri uri, String selection, long viewedDate);

    boolean setLastUpdatedBy(Context context, String catId, CircusUser currentUser, long updatedAt);

    QueryResult deleteCardOrComment(Context context, Uri uri, String id);

    /**
     * Kinds of change modifyTask can apply to a single task row.
     */
    public enum TaskOperation {
        Hide,
        Show,
        Complete,
        MarkUndone,
        Delete
    }

    boolean modifyTask(Context context, String taskId, TaskOperation operation);

    void removeAllCachedData(Context context);
}
