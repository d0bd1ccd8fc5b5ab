/*
 * Sync adapter service whose only override, getType, returns SyncType.Content to the shared base
 * class.
 */
package com.lanrodex.circus.sync;

public class ContentSyncAdapterService extends AbstractSyncAdapterService
{
	@SuppressWarnings("unused")
    private static final String TAG = ContentSyncAdapterService.class.getSimpleName();

    @Override
	public SyncType getType()
	{
		return SyncType.Content;
	}
}
