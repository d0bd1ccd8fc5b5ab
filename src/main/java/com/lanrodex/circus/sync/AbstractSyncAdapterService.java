/*
 * Base for bound services that give the sync framework the binder of a CircusSyncAdapter. Each
 * subclass only chooses the SyncType, and the adapter is created on first bind and reused for
 * later binds of the same service instance.
 */
package com.lanrodex.circus.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class AbstractSyncAdapterService extends Service
{
	protected enum SyncType
	{
		Users,
		Content,
		Location
    }
	

	private static final String TAG = AbstractSyncAdapterService.class.getSimpleName();

    protected CircusSyncAdapter mSyncAdapter = null;

	abstract public SyncType getType();

    protected CircusSyncAdapter getSyncAdapter()
    {
    	if(mSyncAdapter == null)
    	{
            mSyncAdapter = new CircusSyncAdapter(this, getType());
    	}

    	return mSyncAdapter;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return getSyncAdapter().getSyncAdapterBinder();
    }
}
