/*
 * Applies a list of content provider operations as one batch on a separate thread and can report
 * the results through a callback. The thread holds its context only weakly. If the context has
 * been collected by the time run executes, nothing is applied and the callback is not called. The
 * static applyBatchSynchronously does the actual work and can also be called directly by code that
 * is already on a worker thread.
 */
package com.brarano.cabin.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BackgroundBatchOperationsThread extends Thread {
    private static final String TAG =
            BackgroundBatchOperationsThread.class.getSimpleName();

    /**
     * Invoked on the background thread, not on the caller's thread, with the batch results.
     */
    public interface BackgroundBatchOperationsEndAction {
        public void onOperationsComplete(ContentProviderResult[] results);
    }

    protected WeakReference<Context> mContextReference;
    protected ArrayList<ContentProviderOperation> mOperations;
    protected ContentProviderResult[] mResults;
    protected BackgroundBatchOperationsEndAction mEndAction;

    public BackgroundBatchOperationsThread(Context context,
                                    ArrayList<ContentProviderOperation> operations) {
        mContextReference = new WeakReference<Context>(context);
        mOperations = operations;
        // Starts as an empty array, so mResults is never null before a run or after a run that had
        // no context.
        mResults = new ContentProviderResult[0];
    }

    /**
     * Returns this for chaining. It must be called before start, otherwise run may not see the
     * callback.
     */
    public BackgroundBatchOperationsThread setEndAction(BackgroundBatchOperationsEndAction endAction) {
        mEndAction = endAction;
        return this;
    }

    @Override
    public void run() {
        Context context = mContextReference.get();
        if (context != null) {
            mResults = applyBatchSynchronously(context, mOperations);
            if (mEndAction != null) {
                mEndAction.onOperationsComplete(mResults);
            }
        }
        else {
            Log.e(TAG, "No context available to perform operations");
        }
    }

    public static ContentProviderResult[] applyBatchSynchronously(Context context,
                                           ArrayList<ContentProviderOperation> operations) {
        // An empty array is returned when the context is null, the list is null or empty, or
        // applyBatch throws. Callers can therefore always check length instead of testing for
        // null.
        ContentProviderResult[] results = new ContentProviderResult[0];

        if (context != null) {
            if ((operations != null) && (operations.size() > 0)) {
                try {
                    // All operations go to the single com.brarano.cabin.content authority, so every
                    // operation in the list must target URIs under it.
                    results = context.getContentResolver().applyBatch(
                            "com.brarano.cabin.content", operations);

                    for (int i = 0; i < results.length; i++) {
                        ContentProviderResult r = results[i];
                        if ((r.uri != null) || (r.count <= 0)) {
                            // individual results are not evaluated further
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception from applyBatch is logged and swallowed, so results remains
                    // the empty array.
                    Log.e(TAG, "Could not apply batch operation.", e);
                }

            }
            else {
                Log.w(TAG, "No operations to process");
            }
        }

        return results;
    }
}
