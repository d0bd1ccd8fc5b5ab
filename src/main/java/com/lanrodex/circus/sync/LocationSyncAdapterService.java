/*
 * Sync adapter service whose only override, getType, returns SyncType.Location to the shared base
 * class.
 */
package com.lanrodex.circus.sync;

public class LocationSyncAdapterService extends AbstractSyncAdapterService
{
    @SuppressWarnings("unused")
    private static final String TAG = LocationSyncAdapterService.class.getSimpleName();

	@Override
	public SyncType getType()
	{
		return SyncType.Location;
	}
}
