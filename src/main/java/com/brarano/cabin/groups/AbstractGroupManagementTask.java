/*
 * Runs a group management operation off the main thread while a progress dialog is up, then
 * reports network or unknown failures with a toast. onPreExecute shows the dialog using the
 * subclass's string resource. doInBackground gets the request facade and hands off to the
 * subclass's doAction. onPostExecute dismisses the dialog and picks a toast from the shared
 * mHasNetwork flag and the result. Each step re-reads the context from a weak reference and skips
 * its UI or network work if the context has been collected.
 */
package com.brarano.cabin.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.brarano.api.communication.BasicRequestFacade;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.cabin.R;

import java.lang.ref.WeakReference;

public abstract class AbstractGroupManagementTask extends
		AsyncTask<Void, Void, Boolean> {

	private static final String TAG = AbstractGroupManagementTask.class
			.getSimpleName();

	protected BasicRequestFacade mRequestFacade;
	/**
	 * Held weakly so a pending task does not keep the context alive; each callback must check for
	 * null after get().
	 */
	protected WeakReference<Context> mContextReference;
	protected ProgressDialog mProgressDialog;
	/**
	 * Starts true; subclasses may clear it from the background thread, and onPostExecute reads it
	 * to choose the no-network toast.
	 */
	protected boolean mHasNetwork;

	public AbstractGroupManagementTask(Context context) {
		super();

		mContextReference = new WeakReference<Context>(context);
		mHasNetwork = true;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// Stays null when the context is gone; onPostExecute then shows the unknown-error toast if
		// the network flag is still true.
		Boolean result = null;
		Context c = mContextReference.get();
		if (c == null) {
			Log.w(TAG,
					"Could not perform group managemt operation as context no longer exists.");
		} else {
			// Assigned before doAction so subclasses can pass mRequestFacade to their routes; it
			// is null until doInBackground runs.
			mRequestFacade = CabinRequestFacade.getInstance();
			result = doAction(c);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Context c = mContextReference.get();
		if (c == null) {
			Log.w(TAG,
					"Could not handle group management result as context no longer exists.");
		} else {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				// dismiss can throw IllegalArgumentException if the dialog's window is no longer
				// attached; that is logged and ignored.
				try {
					mProgressDialog.dismiss();
				} catch (IllegalArgumentException iae) {
					Log.w(TAG, "Could not dismiss progress dialog");
				}
			}
			// The no-network message wins over the result; a false result from doAction shows no
			// toast here.
			if (!mHasNetwork) {
				Toast.makeText(c,
						c.getString(R.string.group_mgmt_action_no_network),
						Toast.LENGTH_SHORT).show();
			} else if (result == null) {
				Toast.makeText(c,
						c.getString(R.string.group_mgmt_action_unknown_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Context c = mContextReference.get();
		if (c == null) {
			Log.w(TAG, "Could not show progress as context no longer exists.");
		} else {
			// The message text comes from the subclass through getProgressStringId.
			mProgressDialog = ProgressDialog.show(c, null,
					c.getString(getProgressStringId()));
		}
	}

	/**
	 * Performs the group management operation in the background.
	 * 
	 * @param context
	 * @return Boolean
	 */
	protected abstract Boolean doAction(Context context);

	/**
	 * @return the string resource shown while the operation runs
	 */
	protected abstract int getProgressStringId();
}
