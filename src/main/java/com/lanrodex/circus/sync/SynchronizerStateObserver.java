/*
 * Tracks whether one kind of synchronization is running by counting its start and end broadcasts.
 * It calls onSynchronizationFinished when the count drops back to zero, or when a timeout passes
 * first. Subclasses supply the start and end action names, and the constructor combines them with
 * a logout action into the filter returned by getBroadcastFilter. A logout broadcast sets a flag
 * that stops timeout callbacks from finishing.
 */
package com.lanrodex.circus.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class SynchronizerStateObserver extends BroadcastReceiver {
    
    private static final String TAG = SynchronizerStateObserver.class.getSimpleName();

    protected IntentFilter mBroadcastFilter;
    
    protected long mSyncTimeout;
    
    /**
     * Wall-clock time of the latest start, which isSyncTimedOut compares against mSyncTimeout.
     */
    protected volatile long mLastSyncStarted;
    
    /**
     * Created during construction, so it is bound to the constructing thread's looper, and timeout
     * callbacks run there.
     */
    protected Handler mUiHandler = new Handler();
    
    protected volatile boolean mIsCancelled;
    
    /**
     * Number of starts not yet matched by an end; zero or less means no sync is active.
     */
    protected AtomicInteger mSyncActiveSemaphore;
    
    public abstract String getSyncStartEvent();
    public abstract String getSyncEndEvent();
    /**
     * Called with false when the last outstanding end broadcast arrives, and with true when the
     * timer fires first.
     */
    public abstract void onSynchronizationFinished(boolean timedOut);
    
    /**
     * The subclass's event getters are called during construction, so their results must not
     * depend on fields the subclass sets in its own constructor.
     */
    public SynchronizerStateObserver(long timeoutInMilliseconds) {
        mSyncTimeout = timeoutInMilliseconds;
        
        mBroadcastFilter = new IntentFilter(getSyncStartEvent());
        mBroadcastFilter.addAction(getSyncEndEvent());
        mBroadcastFilter.addAction("com.lanrodex.circus.logout");
        
        mIsCancelled = false;
        
        mSyncActiveSemaphore = new AtomicInteger(0);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        if (getSyncStartEvent().equals(intent.getAction())) {
            setSyncStarted();
            
            Log.d(TAG, getSyncStartEvent() + " received, " + mSyncActiveSemaphore.get() + " sync active.");
        } else if (getSyncEndEvent().equals(intent.getAction())) {
            int activeSyncs = mSyncActiveSemaphore.decrementAndGet();
            
            Log.d(TAG, getSyncEndEvent() + " received, " + activeSyncs + " syncs remaining.");
            
            // Only the end that brings the count to exactly zero finishes. An end arriving after a
            // timeout reset takes the count to -1 and does not call the callback.
            if (activeSyncs == 0) {
                Log.d(TAG, "Executing sync finished event for: " + getSyncEndEvent());
                onSynchronizationFinished(false);
            }
        } else if ("com.lanrodex.circus.logout".equals(intent.getAction())) {
            // Cancel updating the views
            mIsCancelled = true;
        }
    }
    
    /**
     * Call setSyncStarted() whenever synchronization begins.  This allows the class to keep track
     * of whether a synchronization is in process. This will schedule a timer event that calls
     * onSynchronizationFinished(true) if too much time elapses without a complete broadcast.
     */
    protected void setSyncStarted() {
        mSyncActiveSemaphore.incrementAndGet();
        mLastSyncStarted = System.currentTimeMillis();
        mUiHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // Every start posts its own timer, but only the timer for the latest start can see
                // a timeout. With a 5000 ms timeout and starts at 0 and 2000, the timer at 5000
                // computes 5000 - 5000 = 0, which is not greater than 2000, so it does nothing.
                if (isSyncActive() && isSyncTimedOut()) {
                    if (mIsCancelled) {
                        Log.d(TAG, "Not performing finish action as it has been cancelled (probably by a logout)");
                        return;
                    }
                    Log.d(TAG, "Sync timed out (never received complete broadcast: " + getSyncEndEvent() 
                            + "), so performing sync finished action.");
                    
                    // Clears all outstanding starts at once, so the finish callback runs a single
                    // time for all of them.
                    mSyncActiveSemaphore.set(0);
                    
                    onSynchronizationFinished(true);
                }
            }
        }, mSyncTimeout);
    }
    
    /**
     * Returns true if synchronization is active and false otherwise.
     */
    public boolean isSyncActive() {
        return mSyncActiveSemaphore.get() > 0;
    }
    
    public boolean isSyncTimedOut() {
        return System.currentTimeMillis() - mSyncTimeout > mLastSyncStarted;
    }
    
    /**
     * Convenience method to be called as part of the callback destruction lifecycle.
     * 
     * @param context the current context
     */
    public void dispose(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
    
    public IntentFilter getBroadcastFilter() {
        return mBroadcastFilter;
    }
    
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
    
}
