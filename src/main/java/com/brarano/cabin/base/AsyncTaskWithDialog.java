package com.brarano.cabin.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * AsyncTask that shows a progress dialog with the given message while it runs, and can finish the
 * activity it was started from once it completes. Subclasses that override onPostExecute or
 * onCancelled call through to this class so the dialog is closed.
 */
public abstract class AsyncTaskWithDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = AsyncTaskWithDialog.class.getSimpleName();

    /** Held weakly so a running task does not keep a closed activity in memory. */
    protected WeakReference<Context> mContextReference;
    protected String mDialogText;
    protected ProgressDialog mDialog;
    /**
     * Defaults to false; set it before execute so onPostExecute sees it.
     */
    protected boolean mFinishActivityOnComplete;

    public AsyncTaskWithDialog(Context context, String dialogText) {
        mContextReference = new WeakReference<Context>(context);
        mDialogText = dialogText;
    }

    /**
     * Returns this for chaining, e.g. new Task(ctx,
     * text).setFinishActivityOnComplete(true).execute().
     */
    public AsyncTaskWithDialog<Params, Progress, Result> setFinishActivityOnComplete(boolean finishActivityOnComplete) {
        mFinishActivityOnComplete = finishActivityOnComplete;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = mContextReference.get();
        if (context != null) {
            // Indeterminate dialog. With the context gone no dialog is made and mDialog stays
            // null, which dismissDialog allows.
            mDialog = ProgressDialog.show(context, null, mDialogText, true);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissDialog();

        Context context = mContextReference.get();
        // Only an Activity context can be finished; with any other context the flag has no effect.
        if (mFinishActivityOnComplete && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissDialog();
    }

    protected void dismissDialog() {
        // dismiss throws IllegalArgumentException when the dialog's window is already detached. It
        // is logged so completion and finishing still go ahead.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, "Squashing view not attached to window manager", iae);
        }
    }
}
