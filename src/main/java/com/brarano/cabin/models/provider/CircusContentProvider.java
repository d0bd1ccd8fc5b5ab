/*
 * Serves every table listed in CONTRACTS through the ProviGen library, adds column indexes when
 * the database is first created, and handles schema upgrades. An upgrade from below APP_VERSION_6
 * drops and recreates the tables and clears the sync-state preferences and the current-user state.
 * An upgrade from at or below APP_VERSION_208 runs the library upgrade and then starts a migration
 * thread. bulkInsert accepts only the chats, messages and tasks URIs. It writes each batch in one
 * transaction on a separate open helper whose version is the summed contract version, then
 * notifies observers of that URI.
 */
package com.brarano.cabin.models.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.brarano.api.v2.model.impl.CabinReminderImpl;
import com.brarano.cabin.migration.MigrateToV3Thread;
import com.brarano.cabin.retrofit.ServerChat;
import com.brarano.cabin.retrofit.ServerComment;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.PreferenceUtils;
import com.tjeannin.provigen.InvalidContractException;
import com.tjeannin.provigen.ProviGenProvider;
import com.tjeannin.provigen.annotation.Contract;

import java.util.ArrayList;
import java.util.List;

/**
 * The { @see ContentProvider } used to store data in an SQLite database.
 */
public class CircusContentProvider extends ProviGenProvider {

    private static final String TAG = CircusContentProvider.class.getSimpleName();

    protected static final Class[] CONTRACTS = {
            CircusContentContract.Users.class,
            CircusContentContract.UserGroupData.class,
            CircusContentContract.Groups.class,
            CircusContentContract.Chats.class,
            CircusContentContract.Messages.class,
            CircusContentContract.Tasks.class,
            CircusContentContract.LastLocation.class,
            CircusContentContract.NotableLocation.class,
            CircusContentContract.FileUploads.class,
            CircusContentContract.Notifications.class,
            CircusContentContract.UserDeviceData.class,
            CircusContentContract.WalkingData.class,
            CircusContentContract.DistanceData.class,
            CircusContentContract.TimeTogetherData.class,
            CircusContentContract.TaskLists.class,
            CircusContentContract.Invites.class,
            CircusContentContract.ActivityFeedData.class
    };

    public CircusContentProvider() throws InvalidContractException {

        // ProviGen builds the tables and URI routing from these contract classes. It can reject a
        // malformed contract with InvalidContractException.
        super(CONTRACTS, CircusContentContract.DATABASE_NAME);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase db) {
        Log.d(TAG, "Creating database.");

        // The library creates the tables first because the indexes below need those tables and
        // columns to exist.
        super.onCreateDatabase(db);

        // Each entry is a (table, column) pair. Every pair becomes one single-column index.
        List<IndexInfo> index = new ArrayList<IndexInfo>();
        index.add(new IndexInfo("users", "id"));
        index.add(new IndexInfo("users", "isDirty"));

        index.add(new IndexInfo("chats", "id"));
        index.add(new IndexInfo("chats", "updatedAt"));
        index.add(new IndexInfo("chats", "SyncedDate"));
        index.add(new IndexInfo("chats", "isDirty"));

        index.add(new IndexInfo("messages", "id"));
        index.add(new IndexInfo("messages", "chatId"));
        index.add(new IndexInfo("messages", "isDirty"));

        index.add(new IndexInfo("tasks", "id"));
        index.add(new IndexInfo("tasks", "parent"));
        index.add(new IndexInfo("tasks", "assignedTo"));
        index.add(new IndexInfo("tasks", "completedBy"));

        index.add(new IndexInfo("last_location", "user"));

        index.add(new IndexInfo("notable_location", "user"));
        index.add(new IndexInfo("notable_location", "label"));

        index.add(new IndexInfo("file_uploads", "tempFileName"));

        index.add(new IndexInfo("notifications", "notificationId"));
        index.add(new IndexInfo("notifications", "contentId"));

        index.add(new IndexInfo("notifications", "isRead"));

        index.add(new IndexInfo("distance_data", "id"));
        index.add(new IndexInfo("distance_data", "startTime"));

        for (IndexInfo info : index) {
            // Index names follow idx_<table>_<column>, e.g. idx_chats_updatedAt. IF NOT EXISTS
            // skips an index that is already present in the database.
            String s = "CREATE INDEX IF NOT EXISTS idx_" + info.table + "_" + info.column + " ON " + info.table + "(" + info.column + ")";
            Log.d(TAG, "Adding index: " + s);
            // If a pair names a table or column missing from the schema, execSQL throws, and
            // database creation fails.
            db.execSQL(s);
        }
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase db, int currentVersion, int newVersion) {

        // Example: a stored version of 260 is below 270, so all listed tables are dropped and
        // rebuilt. Because 260 is also at or below 367, the same upgrade then runs the library
        // upgrade and starts the migration thread.
        if (currentVersion < CircusContentContract.DatabaseVersions.APP_VERSION_6) {
            Log.d(TAG, "Dropping all tables as current database version is " + currentVersion);
            // IF EXISTS lets the upgrade continue when any of these tables is missing.
            db.execSQL("DROP TABLE IF EXISTS chats");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP TABLE IF EXISTS tasks");
            db.execSQL("DROP TABLE IF EXISTS last_location");
            db.execSQL("DROP TABLE IF EXISTS notable_location");
            db.execSQL("DROP TABLE IF EXISTS file_uploads");
            db.execSQL("DROP TABLE IF EXISTS notifications");
            db.execSQL("DROP TABLE IF EXISTS user_data");
            db.execSQL("DROP TABLE IF EXISTS walking_data");
            db.execSQL("DROP TABLE IF EXISTS invites");
            db.execSQL("DROP TABLE IF EXISTS activity_feed");

            // The tables and indexes are recreated before the library upgrade further down, so
            // that step works on the fresh schema.
            onCreateDatabase(db);

            Log.d(TAG, "Removing sync state preferences");

            // This removes the last-sync keys from the SyncState preferences, because the tables
            // they describe were just emptied. commit() writes the change before it returns.
            SharedPreferences.Editor editor = PreferenceUtils.getMultiProcessAwarePreferences(getContext(), "SyncState").edit();
            editor.remove("UsersLastSync");
            editor.remove("CardsLastSync");
            editor.remove("CommentsLastSync");
            editor.remove("TasksLastSync");
            editor.remove("LocationLastSync");
            editor.remove("NotableLocationLastSync");
            editor.commit();

            CurrentUserHelper.clearCurrentUserState(getContext());
        }

        // The flag ensures the library upgrade runs exactly once, whichever branch is taken.
        // Example: a stored version of 380 skips the first block, so the call at the bottom runs
        // it, and no migration thread starts.
        boolean hasCalledSuper = false;
        if (currentVersion <= CircusContentContract.DatabaseVersions.APP_VERSION_208) {
            hasCalledSuper = true;
            super.onUpgradeDatabase(db, currentVersion, newVersion);

            // The migration thread starts only after the library upgrade has returned.
            new MigrateToV3Thread(getContext()).start();
        }

        if (!hasCalledSuper) {
            super.onUpgradeDatabase(db, currentVersion, newVersion);
        }
    }

    private int getVersionSum() {
        int versionSum = 0;

        for (Class clazz : CONTRACTS) {
            Contract contract = (Contract) clazz.getAnnotation(Contract.class);
            if (contract == null) {
                throw new RuntimeException("The given class does not have a @Contract annotation.");
            } else {
                versionSum = versionSum + contract.version();
            }
        }
        return versionSum;
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        int recordsAdded;

        if (uri.equals(CircusContentContract.Chats.CONTENT_URI)) {

            Log.d(TAG, "using optimized bulkInsert");
            // The helper opens the same database file at the summed contract version. Its onCreate
            // does nothing; its onUpgrade runs the provider's schema upgrade.
            MyOpenHelper helper = new MyOpenHelper(getContext(), CircusContentContract.DATABASE_NAME, null, getVersionSum());

            // Initialize transaction
            SQLiteDatabase db = helper.getWritableDatabase();
            // Everything runs in one transaction. If execBulkInsert throws,
            // setTransactionSuccessful is skipped, endTransaction rolls the batch back, and the
            // exception propagates without any change notification.
            db.beginTransaction();

            try {
                ServerChat.execBulkInsert(db, values);
                db.setTransactionSuccessful();
                // The count is the number of input rows, not a count reported by the insert.
                recordsAdded = values.length;
            } finally {
                db.endTransaction();
                // The helper is closed in finally, so each call opens and releases its own
                // connection even when the insert fails.
                helper.close();
            }
        } else if (uri.equals(CircusContentContract.Messages.CONTENT_URI)) {

            Log.d(TAG, "using optimized bulkInsert");
            // Messages use the same transactional pattern as chats, with ServerComment doing the
            // row writes.
            MyOpenHelper helper = new MyOpenHelper(getContext(), CircusContentContract.DATABASE_NAME, null, getVersionSum());

            // Initialize transaction
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            try {
                ServerComment.execBulkInsert(db, values);
                db.setTransactionSuccessful();
                recordsAdded = values.length;
            } finally {
                db.endTransaction();
                helper.close();
            }
        } else if (uri.equals(CircusContentContract.Tasks.CONTENT_URI)) {

            Log.d(TAG, "using optimized bulkInsert for tasks");
            MyOpenHelper helper = new MyOpenHelper(getContext(), CircusContentContract.DATABASE_NAME, null, getVersionSum());

            // Initialize transaction
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();

            try {
                // The tasks path passes the table name explicitly to the shared insert helper.
                CabinReminderImpl.bulkInsert(db, "tasks", values);
                db.setTransactionSuccessful();
                recordsAdded = values.length;
            } finally {
                db.endTransaction();
                helper.close();
            }
        } else {
            // There is no fallback to the library's own bulkInsert, so any other URI fails.
            throw new UnsupportedOperationException("You must implement a custom bulkInsert for this URI: " + uri);
        }
        // Observers are notified only after a committed batch, because a failed one throws before
        // this line.
        getContext().getContentResolver().notifyChange(uri, null);
        return recordsAdded;
    }

    /**
     * Its onCreate is empty, so this helper only opens an existing database and never creates
     * the schema; onUpgrade runs the provider's schema upgrade.
     */
    public class MyOpenHelper extends SQLiteOpenHelper {


        public MyOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Because MyOpenHelper is an inner class, this call reaches the enclosing provider's
            // upgrade. When the stored version is below getVersionSum(), that upgrade runs on the
            // first getWritableDatabase call in bulkInsert.
            onUpgradeDatabase(db, oldVersion, newVersion);
        }
    }

    /**
     * IndexInfo is a plain table and column pair, used only to build the CREATE INDEX statements
     * in onCreateDatabase.
     */
    protected static class IndexInfo {
        String table;
        String column;

        IndexInfo(String table, String column) {
            this.table = table;
            this.column = column;
        }
    }
}
