/*
 * Declares the Location sync type, which makes CircusSyncAdapter run only the LocationSynchronizer
 * pass.
 */
package com.brarano.cabin.sync;

/**
 * Sync adapter responsible for syncing locations.
 */
public class LocationSyncAdapterService extends AbstractSyncAdapterService {
    private static final String TAG = LocationSyncAdapterService.class.getSimpleName();

    @Override
    public SyncType getType() {
        return SyncType.Location;
    }
}
