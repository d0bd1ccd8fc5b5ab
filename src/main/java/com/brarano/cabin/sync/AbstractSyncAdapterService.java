/*
 * Binds clients to a CircusSyncAdapter built with the subclass's SyncType and returns that
 * adapter's binder from onBind; the adapter is created on first use and reused for the life of the
 * service instance.
 */
package com.brarano.cabin.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class AbstractSyncAdapterService extends Service {
	private static final String TAG = AbstractSyncAdapterService.class
			.getSimpleName();

	protected CircusSyncAdapter mSyncAdapter = null;

	protected CircusSyncAdapter getSyncAdapter() {
		if (mSyncAdapter == null) {
			mSyncAdapter = new CircusSyncAdapter(this, getType());
		}
		return mSyncAdapter;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}

	public abstract SyncType getType();

	protected static enum SyncType {
		Users, Content, Location
	}
}
