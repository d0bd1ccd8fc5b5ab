package com.brarano.cabin.sync;

/**
 * Sync adapter responsible for syncing chats and to-dos.
 */
public class ContentSyncAdapterService extends AbstractSyncAdapterService {
    private static final String TAG = ContentSyncAdapterService.class.getSimpleName();

    @Override
    public SyncType getType() {
        return SyncType.Content;
    }

}
