package com.brarano.cabin.sync;

/**
 * An android service to synchronize user data.
 */
public class UsersSyncAdapterService extends AbstractSyncAdapterService {

    private static final String TAG = UsersSyncAdapterService.class.getSimpleName();

    @Override
    public SyncType getType() {
        return SyncType.Users;
    }
}
