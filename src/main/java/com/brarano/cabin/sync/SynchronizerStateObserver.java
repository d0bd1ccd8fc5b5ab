/*
 * Counts the start and end broadcasts for one kind of synchronization and calls
 * onSynchronizationFinished when the running count falls back to zero. Subclasses supply the start
 * and end action names. The constructor reads them to build the filter that callers register with,
 * and that filter also takes logout broadcasts, which mark the observer cancelled. Each start
 * schedules a check on a Handler after the timeout, so a sync whose end broadcast never arrives
 * still finishes with a timed-out callback, unless a logout was received first.
 */
package com.brarano.cabin.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract broadcast receiver for listening to sync start/end events,
 * and determining when all synchronization is finished.
 */
public abstract class SynchronizerStateObserver extends BroadcastReceiver {
    /** Abstract method implemented to determine the start event filter. */
    public abstract String getSyncStartEvent();

    /** Abstract method implemented to determine the end event filter. */
    public abstract String getSyncEndEvent();

    /** Abstract callback method called when all synchronizers have completed. */
    public abstract void onSynchronizationFinished(boolean syncTimedOut);

    public static final String CIRCUS_LOGOUT_ACTION = "com.lanrodex.circus.logout";

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the observer.
     */
    protected Handler mUiHandler = new Handler();
    /**
     * Number of syncs started but not yet ended; a firing timeout resets it to zero.
     */
    protected AtomicInteger mSyncActiveSemaphore;
    protected IntentFilter mBroadcastFilter;
    protected long mSyncTimeout;
    /**
     * Time of the latest start; every pending timeout check compares against it, so a newer start
     * delays the timed-out callback.
     */
    protected volatile long mLastSyncStarted;

    /**
     * Indicates if this has been cancelled (i.e. logout event fired).
     */
    protected volatile boolean mIsCancelled;

    private static final String TAG = SynchronizerStateObserver.class.getSimpleName();

    public SynchronizerStateObserver(long timeoutInMilliseconds) {
        mSyncTimeout = timeoutInMilliseconds;
        // Calls the abstract event getters during construction, so implementations must not rely
        // on subclass fields already being set; the nested subclasses return constants.
        mBroadcastFilter = new IntentFilter(getSyncStartEvent());
        mBroadcastFilter.addAction(getSyncEndEvent());

        mBroadcastFilter.addAction(CIRCUS_LOGOUT_ACTION);

        mIsCancelled = false;

        mSyncActiveSemaphore = new AtomicInteger(0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getSyncStartEvent().equals(intent.getAction())) {
            setSyncStarted();
            Log.d(TAG, getSyncStartEvent() + " received, " + mSyncActiveSemaphore.get() + " sync active.");
        } else if (getSyncEndEvent().equals(intent.getAction())) {
            // Only the end broadcast that moves the count from one to zero fires the callback;
            // e.g. two starts followed by two ends fire it once, on the second end.
            int synchronizersStillRunning = mSyncActiveSemaphore.decrementAndGet();
            Log.d(TAG, getSyncEndEvent() + " received, " + synchronizersStillRunning + " syncs remaining.");
            if (synchronizersStillRunning == 0) {
                Log.d(TAG, "Executing sync finished event for: " + getSyncEndEvent());
                onSynchronizationFinished(false);
            }
        } else if (CIRCUS_LOGOUT_ACTION.equals(intent.getAction())) {
            // Nothing in this class sets the flag back to false.
            mIsCancelled = true;
        }
    }

    protected void setSyncStarted() {
        mSyncActiveSemaphore.incrementAndGet();

        mLastSyncStarted = System.currentTimeMillis();

        // One check is posted for each start, and each runs after the full timeout.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only when syncs are still counted and no start came within the last timeout
                // period. E.g. with a 30000 ms timeout and starts at 0 and 10000, the check posted
                // at 0 finds 30000 - 30000 is not greater than 10000, so it does nothing.
                if (isSyncActive() && isSyncTimedOut()) {
                    if (mIsCancelled) {
                        Log.d(TAG, "Not performing finish action as it has been cancelled (probably by a logout)");
                    } else {
                        Log.d(TAG, "Sync timed out (never received complete broadcast: " + getSyncEndEvent() +
                                "), so performing sync finished action.");

                        // Clearing the count makes the remaining pending checks see no active
                        // sync, so they do not fire the callback again.
                        SynchronizerStateObserver.this.mSyncActiveSemaphore.set(0);
                        onSynchronizationFinished(true);
                    }
                }
            }
        }, mSyncTimeout);
    }

    public boolean isSyncActive() {
        return mSyncActiveSemaphore.get() > 0;
    }

    public boolean isSyncTimedOut() {
        // True once more than the timeout has passed since the latest start.
        return System.currentTimeMillis() - mSyncTimeout > mLastSyncStarted;
    }

    /**
     * Only unregisters the receiver; timeout checks already posted to the Handler still run.
     */
    public void dispose(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public IntentFilter getBroadcastFilter() {
        return mBroadcastFilter;
    }

    /**
     * Implementation for checking for User events for this instance.
     */
    public static abstract class UserSynchronizerStateObserver extends SynchronizerStateObserver {
        public UserSynchronizerStateObserver(Context context, long timeoutInMilliseconds) {
            super(timeoutInMilliseconds);
        }

        @Override
        public String getSyncStartEvent() {
            return "com.lanrodex.circus.UserSyncStarted";
        }

        @Override
        public String getSyncEndEvent() {
            return "com.lanrodex.circus.UserSyncComplete";
        }
    }

    /**
     * Implementation for checking for Cards events for this instance.
     */
    public static abstract class CardsSynchronizerStateObserver extends SynchronizerStateObserver {
        public CardsSynchronizerStateObserver(long timeoutInMilliseconds) {
            super(timeoutInMilliseconds);
        }

        @Override
        public String getSyncStartEvent() {
            return "com.lanrodex.circus.CardsSyncStarted";
        }

        @Override
        public String getSyncEndEvent() {
            return "com.lanrodex.circus.CardsSyncComplete";
        }
    }
}
