/*
 * Describes a fetch request: how many entries to pull, an optional card id to start after, whether
 * the sync time should be updated, and whether starter cards are added when the fetch comes back
 * empty. Every instance carries the parent's fetch id and the description "Fetch". The fluent
 * setters return the same object, so options can be chained. The parcel holds only this class's
 * four fields, because the constructor restores the id and description itself.
 */
package com.brarano.cabin.sync;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SynchronizeFetch extends SynchronizeAction {
    private static final String TAG = SynchronizeFetch.class.getSimpleName();

    /**
     * Null by default, meaning there is no starting card; toString leaves it out when it is null
     * or empty.
     */
    protected String mAfterCardId = null;
    protected int mEntries;
    protected boolean mUpdateSyncTime = false;
    protected boolean mAddStarterCardsIfEmptyFetch;
    /**
     * Page size used whenever entries is never set.
     */
    protected final static int ENTRIES_DEFAULT = 10;

    /**
     * Defaults are 10 entries, no after-id, starter cards on, and sync time not updated.
     */
    public SynchronizeFetch() {
        super(FETCH_ID, "Fetch");
        mEntries = ENTRIES_DEFAULT;
        mAddStarterCardsIfEmptyFetch = true;
    }

    /**
     * Reads entries, after-id, then the starter-card and update-sync-time flags as 1 or 0,
     * mirroring writeToParcel.
     */
    public SynchronizeFetch(Parcel in) {
        // The parcel does not contain the id and description, so they are fixed here instead of
        // read.
        super(FETCH_ID, "Fetch");
        mEntries = in.readInt();
        mAfterCardId = in.readString();
        mAddStarterCardsIfEmptyFetch = in.readInt() == 1;
        mUpdateSyncTime = in.readInt() == 1;
    }

    @Override
    public String toString() {
        // With the defaults this gives "Fetch: 10 entries, updateSyncTime: false"; with an
        // afterCardId of c7 the text ends in ", afterId: c7".
        StringBuffer result = new StringBuffer("Fetch: " + mEntries + " entries, updateSyncTime: " + mUpdateSyncTime);
        if (!TextUtils.isEmpty(mAfterCardId)) {
            result.append(", afterId: " + mAfterCardId);
        }

        return result.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor. Booleans are written as 1 or 0
        // because the constructor reads them back by comparing with 1.
        dest.writeInt(mEntries);
        dest.writeString(mAfterCardId);
        dest.writeInt(mAddStarterCardsIfEmptyFetch ? 1 : 0);
        dest.writeInt(mUpdateSyncTime ? 1 : 0);
    }

    /**
     * Hides the parent's CREATOR, so unparcelling through this class yields a SynchronizeFetch
     * with its extra fields.
     */
    public static final Parcelable.Creator<SynchronizeFetch> CREATOR
            = new Parcelable.Creator<SynchronizeFetch>() {
        public SynchronizeFetch createFromParcel(Parcel in) {
            return new SynchronizeFetch(in);
        }

        public SynchronizeFetch[] newArray(int size) {
            return new SynchronizeFetch[size];
        }
    };

    public String getAfterCardId() {
        return mAfterCardId;
    }

    public SynchronizeFetch afterCardId(String afterCardId) {
        mAfterCardId = afterCardId;
        return this;
    }

    public int getEntries() {
        return mEntries;
    }

    public SynchronizeFetch entries(int entries) {
        mEntries = entries;
        return this;
    }

    public boolean isUpdateSyncTime() {
        return mUpdateSyncTime;
    }

    public SynchronizeFetch setUpdateSyncTime(boolean updateSyncTime) {
        mUpdateSyncTime = updateSyncTime;
        return this;
    }

    public boolean isAddStarterCardsIfEmptyFetch() {
        return mAddStarterCardsIfEmptyFetch;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot end a chain.
     */
    public void setAddStarterCardsIfEmptyFetch(boolean addStarterCardsIfEmptyFetch) {
        mAddStarterCardsIfEmptyFetch = addStarterCardsIfEmptyFetch;
    }
}
