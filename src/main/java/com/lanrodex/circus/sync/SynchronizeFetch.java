package com.lanrodex.circus.sync;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Fetch action with paging options; it always carries FETCH_ID, so every fetch equals every other
 * fetch.
 */
public class SynchronizeFetch extends SynchronizeAction {

    private static final String TAG = SynchronizeFetch.class.getSimpleName();
    
    /** The default number of entries to fetch. */
    protected static final int ENTRIES_DEFAULT = 10;
    
    /** The id of the card to start the fetch after. */
    protected String mAfterCardId = null;
    
    /** The number of entries to fetch. */
    protected int mEntries = ENTRIES_DEFAULT;

    /** Determines if the card sync fetch should call updateSyncTime(). */
    protected boolean mUpdateSyncTime = false;
    
    /** Determines if the card sync fetch should add starter cards if it comes back empty. */
    protected boolean mAddStarterCardsIfEmptyFetch = true;
    
    /** Creates a SynchronizeFetch with the default number
     * of entries and starter cards enabled.
     */
    public SynchronizeFetch() {
        super(FETCH_ID, "Fetch");
    }
    
    /**
     * Creates a SynchronizeFetch from a parcel.
     * 
     * @param p the parcel to deserialize
     */
    public SynchronizeFetch(Parcel p) {
        // The id and description are fixed and not read from the parcel.
        super(FETCH_ID, "Fetch");
        mEntries = p.readInt();
        mAfterCardId = p.readString();
        // Booleans travel as ints, 1 meaning true, matching writeToParcel.
        mAddStarterCardsIfEmptyFetch = p.readInt() == 1;    
        mUpdateSyncTime = p.readInt() == 1;
    }
    
    /**
     * Returns the String description of the SynchronizeAction.
     * 
     * @return the String description of the SynchronizeAction
     */
    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer("Fetch: " 
                + mEntries + " entries, updateSyncTime: " + mUpdateSyncTime);
        if (!TextUtils.isEmpty(mAfterCardId)) {
            builder.append(", afterId: " + mAfterCardId);
        }
        return builder.toString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes neither id nor description, because the parcel constructor does not read them;
        // order must match that constructor.
        dest.writeInt(mEntries);
        dest.writeString(mAfterCardId);
        dest.writeInt(mAddStarterCardsIfEmptyFetch ? 1 : 0);
        dest.writeInt(mUpdateSyncTime ? 1 : 0);
    }

    public String getAfterCardId() {
        return mAfterCardId;
    }

    public SynchronizeFetch afterCardId(String afterCardId) {
        this.mAfterCardId = afterCardId;
        return this;
    }

    public int getEntries() {
        return mEntries;
    }

    public SynchronizeFetch entries(int entries) {
        this.mEntries = entries;
        return this;
    }

    public boolean isUpdateSyncTime() {
        return mUpdateSyncTime;
    }

    public SynchronizeFetch setUpdateSyncTime(boolean updateSyncTime) {
        this.mUpdateSyncTime = updateSyncTime;
        return this;
    }
    
    public boolean isAddStarterCardsIfEmptyFetch() {
        return mAddStarterCardsIfEmptyFetch;
    }

    public void setAddStarterCardsIfEmptyFetch(boolean addStarterCardsIfEmptyFetch) {
        this.mAddStarterCardsIfEmptyFetch = addStarterCardsIfEmptyFetch;
    }
    
    public static final Parcelable.Creator<SynchronizeFetch> CREATOR 
        = new Parcelable.Creator<SynchronizeFetch>() {
            
            public SynchronizeFetch createFromParcel(Parcel source) {
                return new SynchronizeFetch(source);
            }
                
            public SynchronizeFetch[] newArray(int size) {
                return new SynchronizeFetch[size];
            }
        };

}
