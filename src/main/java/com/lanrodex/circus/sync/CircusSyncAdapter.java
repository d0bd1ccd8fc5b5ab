/*
 * Runs one background sync pass for the kind of data fixed at construction: content (incomplete
 * uploads, cards, comments, tasks), location, or users. onPerformSync first calls canSync, which
 * checks for a signed-in user and registers a receiver for the logout broadcast. It then runs
 * doSync with the action taken from the extras, and finally unregisters that receiver.
 * Cancellation is cooperative: the receiver only sets mIsCancelled, and doSync reads the flag
 * between steps and skips the steps that remain. onSyncCanceled unregisters the receiver but does
 * not set the flag.
 */
package com.lanrodex.circus.sync;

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

import com.lanrodex.circus.FileUploadService;
import com.lanrodex.circus.communication.RequestFacade;
import com.lanrodex.circus.models.CircusService;

public class CircusSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = CircusSyncAdapter.class.getSimpleName();

    /**
     * Key in the sync extras whose string value names a SynchronizeAction constant; when the key
     * is absent, onPerformSync uses ALL_NEW.
     */
    public static String EXTRA_SYNC_ACTION = "ExtraSyncAction";

    protected AbstractSyncAdapterService.SyncType mType;
    /**
     * Volatile because the receiver's onReceive writes it on the main thread while the sync thread
     * reads it through isCancelled.
     */
    protected volatile boolean mIsCancelled;
    protected BroadcastReceiver mLogoutReceiver;

    public CircusSyncAdapter(Context context,
            AbstractSyncAdapterService.SyncType type) {
        // Passing true makes the base class handle initialization sync requests by marking the
        // account syncable.
        super(context, true);

        mType = type;
    }

    /**
     * With no current user this returns false without registering anything, after logging out and
     * opening the login screen. Otherwise it resets the cancel flag, so a logout seen in an
     * earlier pass does not stop this one, and registers a receiver that the caller must
     * unregister later.
     */
    protected boolean canSync() {
        if (CircusService.INSTANCE.getCurrentUser(getContext()) == null) {
            Log.d(TAG, "Preventing sync as there is no current user.");
            RequestFacade.getInstance().logoutAndLaunchLoginActivity(
                    getContext());
            return false;
        } else {
        	mIsCancelled = false;
            //Register cancel receiver
            mLogoutReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // We are only listening for logout broadcasts.
                    if ("com.lanrodex.circus.logout".equals(intent.getAction())) {
                        mIsCancelled = true;
                        Log.d(TAG, "Received logout broadcast.");
                    }
                }
            };
            // unregisterLogoutReceiver undoes this registration at the end of the pass or on
            // cancel.
            getContext().registerReceiver(mLogoutReceiver,
                    new IntentFilter("com.lanrodex.circus.logout"));
            return true;
        }
    }

    /**
     * Logs only when it reports a cancel, so the steps in doSync can poll it freely.
     */
    protected boolean isCancelled() {
        if (mIsCancelled) {
            Log.v(TAG, "Reported cancel request to sync adapter.");
        }
        return mIsCancelled;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
            String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        if (canSync()) {
            SynchronizeAction action = SynchronizeAction.ALL_NEW;
            // The extras may be null or lack the key; in both cases the ALL_NEW default stays.
            if (extras != null && extras.containsKey(EXTRA_SYNC_ACTION)) {
                String actionStr = extras.getString(EXTRA_SYNC_ACTION);
                SynchronizeAction desiredAction = SynchronizeAction
                        .valueOf(actionStr);
                if (desiredAction != null) {
                    action = desiredAction;
                }
            }
            // We want to perform a synchronization on all the entities we are dealing
            // with

            Log.i(TAG, "Sync adapter is performing synchronization for "
                    + mType.toString() + ". Action is " + action);
            try {
                doSync(action);
            } catch (SessionExpiredException e) {
                // The pass ends early here but still falls through to unregistering the receiver.
                Log.e(TAG, "Session expired while executing sync");
            }
            unregisterLogoutReceiver();
            Log.i(TAG, "Sync adapter has completed for " + mType.toString());
        }
    }
    
    /**
     * Clearing the field after unregistering makes a second call do nothing, for example when
     * onSyncCanceled follows a finished pass. If unregisterReceiver throws
     * IllegalArgumentException, this logs a warning and keeps the field.
     */
    protected void unregisterLogoutReceiver() {
    	if (mLogoutReceiver != null) {
	        try {
	            getContext().unregisterReceiver(
	            		mLogoutReceiver);
	            mLogoutReceiver = null;
	        } catch (IllegalArgumentException iae) {
	            Log.w(TAG, "Could not unregister logout receiver.");
	        }
    	}
    }
    
    /**
     * For Content, cards, comments and tasks follow the incomplete uploads in that order, and each
     * runs only if no logout has arrived since the previous step. For example, a logout during
     * cards skips comments and tasks. The last isCancelled check in each branch only logs.
     */
    protected void doSync(SynchronizeAction action) {
        if (mType == AbstractSyncAdapterService.SyncType.Content) {
            // Process incomplete uploads first
            FileUploadService.processIncompleteUploads(getContext());
            if (isCancelled()) {
                Log.d(TAG,
                        "Adhering to cancel request (after processing incomplete uploads.)");
            } else {
                CardsSynchronizer cards = new CardsSynchronizer(getContext());
                cards.synchronize(action);
                if (isCancelled()) {
                    Log.d(TAG,
                            "Adhering to cancel request (after attempting to syncing cards)");
                } else {
                   CommentsSynchronizer comments = new CommentsSynchronizer(
                           getContext());
                   comments.synchronize(action);
                    if (isCancelled()) {
                        Log.d(TAG,
                                "Adhering to cancel request (after attempting to syncing comments)");
                    } else {
                        TasksSynchronizer tasks = new TasksSynchronizer(
                                getContext());
                        tasks.synchronize(action);
                        if (isCancelled()) {
                            Log.d(TAG,
                                    "Adhering to cancel request (after attempting to syncing tasks)");
                        }
                    }
                }
            }
        } else if (mType == AbstractSyncAdapterService.SyncType.Location) {
            LocationSynchronizer syncer = new LocationSynchronizer(
                    getContext());
            syncer.synchronize(action);
            if (isCancelled()) {
                Log.d(TAG,
                        "Adhering to cancel request (after attempting to syncing location)");
            }
        } else if (mType == AbstractSyncAdapterService.SyncType.Users) {
            // Just download latest list of users.
            UsersSynchronizer users = new UsersSynchronizer(getContext());
            users.synchronize(action);
            if (isCancelled()) {
                Log.d(TAG,
                        "Adhering to cancel request (after attempting to syncing users)");
            }
        }
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        // Only releases the receiver; mIsCancelled is not set here, so it does not stop any
        // remaining doSync steps.
        unregisterLogoutReceiver();
    }
    
    
}
