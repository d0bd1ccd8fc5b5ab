package com.brarano.cabin.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.base.CabinFragmentActivity;

/**
 * Runs one sync pass for a single SyncType, stopping between synchronizers once a logout broadcast
 * has been received.
 */
public class CircusSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = CircusSyncAdapter.class.getSimpleName();

    /**
     * Volatile because the logout receiver sets it on the main thread while the sync thread reads
     * it through isCancelled().
     */
    protected volatile boolean mIsCancelled;
    protected BroadcastReceiver mLogoutReceiver;
    protected AbstractSyncAdapterService.SyncType mType;

    public static String EXTRA_SYNC_ACTION = "ExtraSyncAction";

    public CircusSyncAdapter(Context context, AbstractSyncAdapterService.SyncType type) {
        super(context, true /* Auto initialize */);

        mType = type;
    }

    /**
     * Returns false when no user is signed in. On true it resets the cancel flag and registers a
     * logout receiver, so the caller must later call unregisterLogoutReceiver().
     */
    protected boolean canSync() {
        boolean result = true;

        CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(getContext());
        if (currentUser == null) {
            Log.d(TAG, "Preventing sync as there is no current user.");
            result = false;
        } else {
            // Reset here because the adapter instance is reused across syncs, and a flag left over
            // from an earlier logout would otherwise abort this run.
            mIsCancelled = false;

            mLogoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.lanrodex.circus.logout".equals(intent.getAction())) {
                        mIsCancelled = true;

                        Log.d(TAG, "Received logout broadcast.");
                    }
                }
            };
            getContext().registerReceiver(mLogoutReceiver, new IntentFilter("com.lanrodex.circus.logout"));
        }

        return result;
    }

    protected boolean isCancelled() {
        if (mIsCancelled) {
            Log.v(TAG, "Reported cancel request to sync adapter.");
        }
        return mIsCancelled;
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // Set before any request is built, so the synchronizers below use the configured API URL.
        CabinFragmentActivity.setDebugApiUrl(getContext());

        if (canSync()) {
            SynchronizeAction action = SynchronizeAction.ALL_NEW;
            if (bundle != null && bundle.containsKey(EXTRA_SYNC_ACTION)) {
                String actionStr = bundle.getString(EXTRA_SYNC_ACTION);
                // valueOf throws IllegalArgumentException for a name that is not a constant and
                // NullPointerException for null, so the null check below never takes effect.
                SynchronizeAction desiredAction = SynchronizeAction.valueOf(actionStr);
                if (desiredAction != null) {
                    action = desiredAction;
                }
            }

            Log.i(TAG, "Sync adapter is performing synchronization for " + mType.toString() + ". Action is " + action);

            // Only SessionExpiredException is caught; any other exception skips the unregister
            // call below and leaves the receiver registered.
            try {
                doSync(action);
            } catch (SessionExpiredException e) {
                Log.e(TAG, "Session expired while executing sync");
            }

            unregisterLogoutReceiver();

            Log.i(TAG, "Sync adapter has completed for " + mType.toString());
        }
    }

    /**
     * Clears the field only on success, so a failed unregister can be retried and a second call is
     * a no-op.
     */
    protected void unregisterLogoutReceiver() {
        if (mLogoutReceiver != null) {
            try {
                getContext().unregisterReceiver(mLogoutReceiver);
                mLogoutReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Could not unregister logout receiver.");
            }
        }
    }

    /**
     * Synchronizers run in a fixed order per type, and cancellation is checked after each one, so
     * a logout stops the pass at the next boundary rather than mid-synchronizer.
     */
    protected void doSync(SynchronizeAction action) {
        if (mType == AbstractSyncAdapterService.SyncType.Content) {
            // Resume any incomplete file uploads before syncing the rest of the content.
            FileUploadService.processIncompleteUploads(getContext());
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after processing incomplete uploads.)");
                return;
            }

            new ChatsSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing chats)");
                return;
            }

            // Chat messages are pushed only for PUSH_DIRTY. For other actions only the chats
            // themselves are synchronized.
            if (action == SynchronizeAction.PUSH_DIRTY) {
                new CabinChatMessageSynchronizer(getContext()).synchronize(action);
                // Bail if we were cancelled at any point (such as due to a log out)
                if (isCancelled()) {
                    Log.d(TAG, "Adhering to cancel request (after attempting to syncing chat messages)");
                    return;
                }
            }

            new CabinRemindersSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing tasks)");
                return;
            }

            new InvitesSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing invites)");
                return;
            }

            new ActivityFeedSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing activity feed)");
                return;
            }

        } else if (mType == AbstractSyncAdapterService.SyncType.Location) {
            new LocationSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing location)");
                return;
            }
        } else if (mType == AbstractSyncAdapterService.SyncType.Users) {
            new CabinUserSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing users)");
                return;
            }

            new GroupsSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing groups)");
                return;
            }

            new QuantifiedDataSynchronizer(getContext()).synchronize(action);
            // Bail if we were cancelled at any point (such as due to a log out)
            if (isCancelled()) {
                Log.d(TAG, "Adhering to cancel request (after attempting to syncing quantified data)");
                return;
            }
        }
    }

    /**
     * Also unregisters the receiver here, since a cancelled sync may never reach the unregister
     * call in onPerformSync.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();

        unregisterLogoutReceiver();
    }
}
