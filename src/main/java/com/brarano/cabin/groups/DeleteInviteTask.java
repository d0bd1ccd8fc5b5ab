package com.brarano.cabin.groups;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brarano.cabin.sync.InvitesSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;

import java.lang.ref.WeakReference;

/**
 * Removes invites that have been accepted, declined or withdrawn from the local store, by
 * reconciling the local invites with the ones the server still lists for the current user.
 */
public class DeleteInviteTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = DeleteInviteTask.class.getSimpleName();

	protected WeakReference<Context> mContextReference;

	/**
	 * A null context leaves the reference empty, and the reference can also be cleared before the
	 * task runs, so doInBackground then only logs.
	 */
	public DeleteInviteTask(Context context) {
		super();

		// The application context outlives the list row that started the task.
		mContextReference = new WeakReference<Context>(context != null ? context.getApplicationContext() : null);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Context context = mContextReference.get();
		if (context == null) {
			Log.w(TAG, "Could not update invites as context no longer exists.");
		} else {
			new InvitesSynchronizer(context).synchronize(SynchronizeAction.ALL_NEW);
		}
		return null;
	}
}
