package com.brarano.cabin.sync;

import java.util.Date;

/**
 * A synchronizer that also records when it last synchronized.
 */
public interface Synchronizer extends CabinSynchronizer {
    /**
     * Updates the persisted last synchronization time for this synchronizer.
     * @param updateTime Last update time.
     */
    public void updateSynchronizationPreference(Date updateTime);
}
