package com.lanrodex.circus.gcm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Single manager for use during handling of push notifications. Ensures that only one lock is ever
 * acquired and ensures a maximum wake lock time. This way, if push notification handling fails
 * for some reason and we don't release the lock, the wake lock still expires.
 */
public class PushNotificationWakelock {

    private static final String TAG = PushNotificationWakelock.class.getSimpleName();

    /**
     * Maximum time (in milliseconds) to hold onto the wake lock.
     */
    protected static final long MAXIMUM_WAKE_LOCK_TIME = 60 * 1000;

    /**
     * Wake lock used during push notification handling. May be {@code null} if the wake lock has
     * not been initialized as of yet.
     */
    protected volatile PowerManager.WakeLock mLock;

    /**
     * Private constructor for the singleton instance.
     */
    private PushNotificationWakelock() {
        // Intentionally blank.
    }

    /**
     * Gets a singleton instance for wake lock management.
     * @return  the instance (never {@code null})
     */
    public static PushNotificationWakelock getInstance() {
        return PushNotificationWakelockHolder.INSTANCE;
    }

    /**
     * Acquires the partial wake lock for use during handling of push notifications. Note that
     * this wake lock will expire in {@link #MAXIMUM_WAKE_LOCK_TIME} milliseconds no matter what to
     * ensure that a failure somewhere in the handling chain does not cause leave the lock acquired
     * and lead to a battery drain. Reference counting is enabled on the wake lock instance, and
     * acquiring the wake lock while already held will simply increment the reference count.
     * @param context   the context in which the lock will be acquired; may not be {@code null}
     * @return  {@code true} if the lock was successfully acquired or {@code false} if the context
     * provided was {@code null}
     */
    public synchronized boolean acquireLock(Context context) {
        boolean result = false;

        if (context != null) {
            if (mLock == null) {// Lazily create the wake lock on first use.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // With reference counting, each acquireLock must be paired with one releaseLock
                // before the lock is actually dropped; the timeout covers pairs that never get
                // their release.
                mLock.setReferenceCounted(true);
            }

            // Read before acquiring, since afterwards the lock is always held and the two log
            // messages could not be told apart.
            final boolean shouldLogWakelock = mLock.isHeld();

            mLock.acquire(MAXIMUM_WAKE_LOCK_TIME);
            result = true;

            // Verbose logging.
            if (shouldLogWakelock) {
                Log.d(TAG, "Wake lock reference count incremented with expiry at "
                        + (System.currentTimeMillis() + MAXIMUM_WAKE_LOCK_TIME));
            } else {
                Log.d(TAG, "Wake lock has been acquired with expiry at "
                        + (System.currentTimeMillis() + MAXIMUM_WAKE_LOCK_TIME));
            }
        }

        return result;
    }

    /**
     * Releases the wake lock that was acquired to process push notifications. This should be
     * called after the handling of a push notification has been completed.
     * @return  {@code true} if the lock was released or {@code false} if a lock was never acquired
     */
    public synchronized boolean releaseLock() {
        boolean result = false;

        if (mLock != null) {
            // Checking isHeld first avoids releasing a lock that has already timed out or was
            // never taken, which an over-released reference-counted lock would reject.
            if (mLock.isHeld()) {
                mLock.release();
            }

            // The lock may still be held after one release when other pushes hold references.
            if (!mLock.isHeld()) {
                Log.d(TAG, "Wake lock has been released.");
            }

            // Returns true whenever the lock was ever created, even if nothing was held to
            // release.
            result = true;
        }

        return result;
    }

    /**
     * Holder singleton pattern for {@link com.lanrodex.circus.gcm.PushNotificationWakelock}.
     */
    private static class PushNotificationWakelockHolder {
        private static final PushNotificationWakelock INSTANCE = new PushNotificationWakelock();
    }

}
