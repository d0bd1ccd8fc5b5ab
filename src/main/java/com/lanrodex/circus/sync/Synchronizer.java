package com.lanrodex.circus.sync;

import java.util.Date;

/**
 * Interface allowing for a class that implements it to synchronize itself in a circumstance specific
 * manner.
 */
public interface Synchronizer {
    
    /**
     * Synchronizes this synchronizer.
     * 
     * @param action the synchronize action to execute
     * 
     * @return the status of the synchronization
     */
    public SynchronizationStatus synchronize(SynchronizeAction action);
    
    /**
     * Retrieves the synchronization preference key.
     * 
     * @return the synchronization preference key
     */
    public String getSynchronizationPreference();
    
    /**
     * Updates the synchronization preference to the most recent time that synchronization was
     * performed.
     * 
     * @param time the time that synchronization was successfully performed at
     */
    public void updateSynchronizationPreference(Date time);
    
    /**
     * Outcome of one synchronize call; counters default to zero and the flags describe a runnable
     * sync that was neither cancelled nor failed.
     */
    public static class SynchronizationStatus {
        
        protected boolean mCanSynchronize = true;
        
        protected boolean mSyncCancelled = false;
        
        protected boolean mEncounteredError = false;
        
        protected int mEntriesRetrieved = 0;
        
        protected int mEntriesPushed = 0;
        
        protected int mEntriesDeleted = 0;

        public boolean isEncounteredError() {
            return mEncounteredError;
        }

        public int getEntriesRetrieved() {
            return mEntriesRetrieved;
        }

        public int getEntriesPushed() {
            return mEntriesPushed;
        }

        public int getEntriesDeleted() {
            return mEntriesDeleted;
        }

        public boolean isCanSynchronize() {
            return mCanSynchronize;
        }

        public boolean isSyncCancelled() {
            return mSyncCancelled;
        }
        
        /**
         * True if any entry moved in any direction, even when an error was also recorded.
         */
        public boolean wasActionPerformed() {
            return getEntriesDeleted() > 0 || getEntriesPushed() > 0 || getEntriesRetrieved() > 0;
        }
    }
}
