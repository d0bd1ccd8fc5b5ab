/*
 * Runs synchronization on demand from intents, standing in for system auto-sync when that is
 * switched off. onHandleIntent reads the intent action, loads the current user and builds an
 * Account for it, then calls one or more helpers that read that account from a field. Each helper
 * skips its work when master auto-sync and auto-sync for its authority on that account are both
 * on. Otherwise it runs the matching synchronizer directly.
 */
package com.lanrodex.circus.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;

/**
 * IntentService handles queued intents one at a time, so mCurrentUser and mCurrentAccount are
 * rewritten for each intent before any helper reads them.
 */
public class AutoSyncReplacementService extends IntentService {
    private static final String TAG = AutoSyncReplacementService.class.getSimpleName();

    public static final String ACTION_SYNC_FULL = "com.lanrodex.circus.sync.SyncFull";
    public static final String ACTION_RETRIEVE_TASKS = "com.lanrodex.circus.sync.SyncTasks";
    public static final String ACTION_PUSH_LOCATION = "com.lanrodex.circus.sync.SyncLocation";
    public static final String ACTION_SYNC_USERS = "com.lanrodex.circus.sync.SyncUsers";
    public static final String ACTION_SYNC_NOTABLE_LOCATIONS = "com.lanrodex.circus.sync.SyncNotableLocations";

    protected CircusUser mCurrentUser;
    protected Account mCurrentAccount;


    public AutoSyncReplacementService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with a null or empty action takes the first branch and does no work.
        String syncType = intent.getAction();

        if (TextUtils.isEmpty(syncType)) {
            Log.d(TAG, "Not performing any actions as sync type was not empty.");
        } else {
            // When this returns null, no account can be built, so every action is dropped without
            // a log entry.
            mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);

            if (mCurrentUser != null) {
                // This must be set before any helper runs, because each helper passes it to
                // getSyncAutomatically.
                mCurrentAccount = new Account(mCurrentUser.getEmail(), "com.brarano.cabin.account");

                // A full sync runs users, then the location push, then tasks with ALL_NEW, then
                // card and comment uploads; each step checks its own auto-sync flag, so only some
                // of them may actually run.
                if (ACTION_SYNC_FULL.equals(syncType)) {
                    syncUsers();
                    pushLocation();
                    syncTasks(SynchronizeAction.ALL_NEW);
                    pushCards();

                } else if (ACTION_RETRIEVE_TASKS.equals(syncType)) {
                    // A task-only request uses REFRESH rather than the ALL_NEW used in a full
                    // sync.
                    syncTasks(SynchronizeAction.REFRESH);

                } else if (ACTION_PUSH_LOCATION.equals(syncType)) {
                    pushLocation();

                } else if (ACTION_SYNC_NOTABLE_LOCATIONS.equals(syncType)) {
                    syncNotableLocation();

                } else if (ACTION_SYNC_USERS.equals(syncType)) {
                    syncUsers();

                } else {
                    Log.w(TAG, "Unknown sync type provided: " + syncType);
                }
            }
        }

    }

    /**
     * Returns null when skipped and the synchronizer's status otherwise; the calls in
     * onHandleIntent ignore the result.
     */
    protected Synchronizer.SynchronizationStatus syncUsers() {
        Synchronizer.SynchronizationStatus status = null;

        // Both flags must be true to skip: with master auto-sync off, users sync here even if
        // their authority is enabled for the account.
        if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(mCurrentAccount, "com.brarano.cabin.sync.users")) {
            Log.d(TAG, "Not syncing users as auto-sync is enabled.");
        } else {
            status = new UsersSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Users have been synchronized.");
            }
        }

        return status;
    }

    protected Synchronizer.SynchronizationStatus syncTasks(SynchronizeAction syncAction) {
        Synchronizer.SynchronizationStatus status = null;

        if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(mCurrentAccount, "com.brarano.cabin.sync.content")) {
            Log.d(TAG, "Not syncing tasks as auto-sync is enabled.");
        } else {
            status = new TasksSynchronizer(this).synchronize(syncAction);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Tasks have been synchronized.");
            }
        }

        return status;
    }

    /**
     * Only pushes locally dirty location entries, so the log checks entries pushed rather than
     * entries retrieved.
     */
    protected Synchronizer.SynchronizationStatus pushLocation() {
        Synchronizer.SynchronizationStatus status = null;

        if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(mCurrentAccount, "com.brarano.cabin.sync.location")) {
            Log.d(TAG, "Not syncing location as auto-sync is enabled.");
        } else {
            status = new LocationSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);
            if (status.getEntriesPushed() > 0) {
                Log.d(TAG, "Locations have been pushed.");
            }
        }

        return status;
    }

    /**
     * Returns null when the auto-sync check passes, otherwise the status of an ALL_NEW run.
     */
    protected Synchronizer.SynchronizationStatus syncNotableLocation() {
        Synchronizer.SynchronizationStatus status = null;

        if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(mCurrentAccount, "com.brarano.cabin.sync.users")) {
            Log.d(TAG, "Not syncing location as auto-sync is enabled.");
        } else {
            status = new NotableLocationSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Notable locations have been synchronized.");
            }
        }

        return status;
    }

    /**
     * Returns true whenever the uploads were attempted; no synchronizer status is inspected, so
     * true does not mean any entry was pushed.
     */
    protected boolean pushCards() {
        boolean success = false;

        if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(mCurrentAccount, "com.brarano.cabin.sync.content")) {
            Log.d(TAG, "Not syncing cards as auto-sync is enabled.");
        } else {
            // For cards and then comments, deletions are pushed before dirty entries, and each
            // pass uses a new synchronizer instance.
            new CardsSynchronizer(this).synchronize(SynchronizeAction.PUSH_DELETIONS);
            new CardsSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);

            new CommentsSynchronizer(this).synchronize(SynchronizeAction.PUSH_DELETIONS);
            new CommentsSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);

            Log.d(TAG, "Cards and comments have been uploaded.");

            success = true;
        }

        return success;
    }
}
