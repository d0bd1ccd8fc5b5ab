/*
 * Specializes the abstract sync adapter service for users by returning the Users sync type from
 * getType.
 */
package com.lanrodex.circus.sync;

public class UsersSyncAdapterService extends AbstractSyncAdapterService {
    private static final String TAG = UsersSyncAdapterService.class.getSimpleName();

    @Override
    public AbstractSyncAdapterService.SyncType getType() {
        return AbstractSyncAdapterService.SyncType.Users;
    }
}
