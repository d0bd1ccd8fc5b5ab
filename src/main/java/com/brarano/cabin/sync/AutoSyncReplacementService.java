/*
 * Runs one-off synchronization passes on a worker thread, chosen by the action of each incoming
 * intent. onHandleIntent looks up the current user and builds the sync account from their email
 * and the app's account type, which every sync method then reads. Each sync method first checks
 * whether the system would auto-sync the relevant content authority for that account. If master
 * sync and that authority's auto-sync are both on, it only logs and returns null or false.
 * Otherwise it runs its synchronizers directly. The full-sync action chains users, location,
 * chats, tasks and chat pushes in that order.
 */
package com.brarano.cabin.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.R;

public class AutoSyncReplacementService extends IntentService {
    /**
     * Action strings an intent must carry. Each maps to one branch of onHandleIntent, and any
     * other non-empty value is only logged as unknown.
     */
    public static final String ACTION_SYNC_FULL = "com.brarano.cabin.sync.SyncFull";
    public static final String ACTION_RETRIEVE_TASKS = "com.brarano.cabin.sync.SyncTasks";
    public static final String ACTION_PUSH_LOCATION = "com.brarano.cabin.sync.SyncLocation";
    public static final String ACTION_SYNC_NOTABLE_LOCATIONS = "com.brarano.cabin.sync.SyncNotableLocations";
    public static final String ACTION_SYNC_USERS = "com.brarano.cabin.sync.SyncUsers";
    public static final String ACTION_SYNC_CHATS = "com.brarano.cabin.sync.SyncChats";

    private static final String TAG = AutoSyncReplacementService.class.getSimpleName();

    /**
     * Both fields are reassigned for each handled intent. The sync methods read mCurrentAccount,
     * so they only behave as intended after onHandleIntent has assigned it for a non-null user.
     */
    protected CircusUser mCurrentUser;
    protected Account mCurrentAccount;

    public AutoSyncReplacementService() {
        // IntentService uses this name for its worker thread; intents are handled one at a time on
        // that thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null or empty action does nothing at all; not even the user lookup runs.
        String syncType = intent.getAction();
        if (TextUtils.isEmpty(syncType)) {
            Log.d(TAG, "Not performing any actions as sync type was not empty.");
        }
        else {
            // With no current user no account can be built, so the intent is dropped without
            // logging.
            mCurrentUser = CircusService.INSTANCE.getCurrentUser(this);
            if (mCurrentUser != null) {
                mCurrentAccount = new Account(mCurrentUser.getEmail(), getString(R.string.account_type));

                // Full sync runs in this order: users, location push, chat and message retrieval,
                // task retrieval with ALL_NEW, and finally the upload of dirty chat messages. Each
                // step applies its own auto-sync check, so some steps may be skipped while others
                // run.
                if (ACTION_SYNC_FULL.equals(syncType)) {
                    syncUsers();
                    pushLocation();
                    syncChats();
                    syncTasks(SynchronizeAction.ALL_NEW);
                    pushChats();
                }
                else if (ACTION_RETRIEVE_TASKS.equals(syncType)) {
                    // The task-only action passes REFRESH, whereas full sync passes ALL_NEW.
                    syncTasks(SynchronizeAction.REFRESH);
                }
                else if (ACTION_PUSH_LOCATION.equals(syncType)) {
                    pushLocation();
                }
                else if (ACTION_SYNC_NOTABLE_LOCATIONS.equals(syncType)) {
                    syncNotableLocation();
                }
                else if (ACTION_SYNC_USERS.equals(syncType)) {
                    syncUsers();
                }
                else if (ACTION_SYNC_CHATS.equals(syncType)) {
                    syncChats();
                }
                else {
                    Log.w(TAG, "Unknown sync type provided: " + syncType);
                }
            }
        }
    }

    /**
     * Returns null when skipped. Otherwise it returns the status of the chat message synchronizer,
     * because that status overwrites the one from the chats synchronizer.
     */
    protected CabinSynchronizer.SynchronizationStatus syncChats() {
        CabinSynchronizer.SynchronizationStatus status = null;
        // Skips only when both master auto-sync and this account's auto-sync for the content
        // authority are on. If either is off, synchronization runs here.
        if (ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(mCurrentAccount,
                        getString(R.string.no_op_content_provider))) {
            Log.d(TAG, "Not syncing chats as auto-sync is enabled.");
        }
        else {
            status = new ChatsSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Chats have been synchronized.");
            }

            status = new CabinChatMessageSynchronizer(this).
                    synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Chat messages have been synchronized.");
            }
        }

        return status;
    }

    /**
     * When not skipped, runs five synchronizers in sequence and returns only the last status, the
     * activity feed's. The earlier results are only logged.
     */
    protected CabinSynchronizer.SynchronizationStatus syncUsers() {
        CabinSynchronizer.SynchronizationStatus status = null;
        if (ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(mCurrentAccount,
                        getString(R.string.no_op_users_provider))) {
            Log.d(TAG, "Not syncing users as auto-sync is enabled.");
        }
        else {
            status = new CabinUserSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Users have been synchronized.");
            }

            status = new GroupsSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Groups data has been synchronized.");
            }

            status = new QuantifiedDataSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Quantified data has been synchronized.");
            }

            status = new InvitesSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Invites data has been synchronized.");
            }

            status = new ActivityFeedSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Activity feed has been synchronized.");
            }
        }

        return status;
    }

    /**
     * The action is passed straight to the reminders synchronizer, so the caller decides between
     * ALL_NEW and REFRESH.
     */
    protected CabinSynchronizer.SynchronizationStatus syncTasks(SynchronizeAction action) {
        CabinSynchronizer.SynchronizationStatus status = null;
        if (ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(mCurrentAccount,
                        getString(R.string.no_op_content_provider))) {
            Log.d(TAG, "Not syncing tasks as auto-sync is enabled.");
        }
        else {
            status = new CabinRemindersSynchronizer(this).synchronize(action);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Tasks have been synchronized.");
            }
        }

        return status;
    }

    /**
     * Pushes dirty location rows only, so success is logged by entries pushed rather than
     * retrieved. Returns null when the location authority is auto-synced.
     */
    protected CabinSynchronizer.SynchronizationStatus pushLocation() {
        CabinSynchronizer.SynchronizationStatus status = null;
        if (ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(mCurrentAccount,
                        getString(R.string.no_op_location_provider))) {
            Log.d(TAG, "Not syncing location as auto-sync is enabled.");
        }
        else {
            status = new LocationSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);
            if (status.getEntriesPushed() > 0) {
                Log.d(TAG, "Locations have been pushed.");
            }
        }

        return status;
    }

    /**
     * Gated on the users authority, so enabling auto-sync for users also stops this manual
     * notable-location pass.
     */
    protected CabinSynchronizer.SynchronizationStatus syncNotableLocation() {
        CabinSynchronizer.SynchronizationStatus status = null;
        if (ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(mCurrentAccount,
                        getString(R.string.no_op_users_provider))) {
            Log.d(TAG, "Not syncing location as auto-sync is enabled.");
        }
        else {
            status = new NotableLocationSynchronizer(this).synchronize(SynchronizeAction.ALL_NEW);
            if (status.getEntriesRetrieved() > 0) {
                Log.d(TAG, "Notable locations have been synchronized.");
            }
        }

        return status;
    }

    /**
     * Returns true whenever the push was attempted, whatever the number of messages uploaded.
     * Returns false only when auto-sync covers the content authority.
     */
    protected boolean pushChats() {
        boolean pushed = false;
        if (ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(mCurrentAccount,
                        getString(R.string.no_op_content_provider))) {
            Log.d(TAG, "Not syncing chat messages as auto-sync is enabled.");
        }
        else {
            // The synchronizer's returned status is discarded here.
            new CabinChatMessageSynchronizer(this).synchronize(
                    SynchronizeAction.PUSH_DIRTY);
            Log.d(TAG, "Messaging have been uploaded.");

            pushed = true;
        }

        return pushed;
    }
}
