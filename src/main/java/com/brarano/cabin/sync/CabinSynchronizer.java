/*
 * Declares the contract for synchronizers: one call to synchronize(action) returns a
 * SynchronizationStatus. State gathers the string keys for the synchronization state file. One key
 * names the file, and the others name last-sync times and other saved values.
 * SynchronizationStatus is a mutable holder of counts and flags whose setters can be chained while
 * a run fills it in.
 */
package com.brarano.cabin.sync;

/**
 * Interface for synchronizers for Cabin API / app-local storage. A Cabin synchronizer is responsible
 * for downloading and uploading information from/to the Cabin API (v2) and updating app-local
 * storage and/or posting information to the Cabin Server.
 */
public interface CabinSynchronizer {

    /**
     * Keys of the values stored in the synchronization state file.
     */
    public interface State {
        /**
         * Unlike the other keys, this names the state file itself rather than an entry inside it.
         */
        String SYNC_STATE_PREFERENCE_FILE = "CabinSyncState";
        /**
         * Saved values are found by these exact strings, so changing a string leaves values saved
         * under the old one unreachable.
         */
        String LAST_SYNCHRONIZATION_TIME_USERS = "UsersLastSync";
        String LAST_SYNCHRONIZATION_TIME_CHATS = "ChatsLastSync";
        String LAST_SYNCHRONIZATION_TIME_CHAT_MESSAGES = "ChatMessagesLastSync";
        String LAST_SYNCHRONIZATION_TIME_TASKS = "TasksLastSync";
        String LAST_SYNCHRONIZATION_TIME_TASKLISTS = "TaskListsLastSync";
        String LAST_SYNCHRONIZATION_TIME_INVITES = "InvitesLastSync";
        String LAST_SYNCHRONIZATION_TIME_GROUPS = "GroupsLastSync";
        String LAST_SYNCHRONIZATION_TIME_LOCATION = "LocationLastSync";
        String LAST_SYNCHRONIZATION_TIME_NOTABLE_LOCATION = "NotableLocationLastSync";
        String LAST_SYNCHRONIZATION_TIME_ACTIVITY_FEED = "ActivityFeedLastSync";
        String LAST_DISTANCE_REQUESTED = "LastDistanceRequested";
        String LAST_TIME_TOGETHER_REQUESTED = "LastTimeTogetherRequested";
        String LAST_MOVEMENT_SUMMARY_SUBMITED = "LastMovementSumamry";

        /**
         * Deprecated keys still resolve, but the compiler warns wherever they are referenced.
         */
        @Deprecated String LAST_SYNCHRONIZATION_TIME_CARDS = "CardsLastSync";
        @Deprecated String LAST_SYNCHRONIZATION_TIME_COMMENTS = "CommentsLastSync";
    }

    /**
     * Class containing information about a running synchronization and it's progress.
     */
    public static class SynchronizationStatus {
        /**
         * All three counts start at zero and are only changed through the setters below.
         */
        protected int mEntriesRetrieved = 0;
        protected int mEntriesPushed = 0;
        protected int mEntriesDeleted = 0;

        /**
         * A fresh status reports a run that is enabled, not cancelled, error-free and has done no
         * work.
         */
        protected boolean mSyncEnabled = true;
        protected boolean mSyncCancelled = false;
        protected boolean mSyncEncounteredError = false;

        public boolean isSyncEncounteredError() {
            return mSyncEncounteredError;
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

        public boolean isSyncEnabled() {
            return mSyncEnabled;
        }

        public boolean isSyncCancelled() {
            return mSyncCancelled;
        }

        /**
         * True if any count is positive. For example, 0 retrieved, 0 pushed and 2 deleted gives
         * true. Zero or negative counts all count as no work.
         */
        public boolean wasActionPerformed() {
            return getEntriesDeleted() > 0 || getEntriesPushed() > 0 || getEntriesRetrieved() > 0;
        }

        /**
         * Each setter returns this, so calls chain, e.g. new
         * SynchronizationStatus().setEntriesPushed(3).setSyncCancelled(true).
         */
        public SynchronizationStatus setSyncEncounteredError(boolean encounteredError) {
            mSyncEncounteredError = encounteredError;
            return this;
        }

        public SynchronizationStatus setSyncEnabled(boolean synchronizeEnabled) {
            mSyncEnabled = synchronizeEnabled;
            return this;
        }

        public SynchronizationStatus setSyncCancelled(boolean cancelled) {
            mSyncCancelled = cancelled;
            return this;
        }

        public SynchronizationStatus setEntriesRetrieved(int entriesRetrieved) {
            mEntriesRetrieved = entriesRetrieved;
            return this;
        }

        public SynchronizationStatus setEntriesPushed(int entriesPushed) {
            mEntriesPushed = entriesPushed;
            return this;
        }

        public SynchronizationStatus setEntriesDeleted(int entriesDeleted) {
            mEntriesDeleted = entriesDeleted;
            return this;
        }
    }

    /**
     * Runs one synchronization for the given action and reports its counts and flags in the
     * returned status.
     */
    SynchronizationStatus synchronize(SynchronizeAction action);
}
