package com.lanrodex.circus.sync;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Describes an action performed by a synchronizer.
 */
public class SynchronizeAction implements Parcelable {

    private static final String TAG = SynchronizeAction.class.getSimpleName();
    
    /** Synchronize all new server items. */
    public static final SynchronizeAction ALL_NEW = new SynchronizeAction(1, "SyncAllNew");
    
    /** Synchronize all dirty items. */
    public static final SynchronizeAction PUSH_DIRTY = new SynchronizeAction(2, "SyncDirty");
    
    /** 
     * Id of the fetch action.  Clients should always use the instance values instead of the id. 
     */
    protected static final int FETCH_ID = 3;
    
    /** Refreshes the cards. */
    public static final SynchronizeAction REFRESH = new SynchronizeAction(4, "Refresh");
    
    /** Synchronize all deletions. */
    public static final SynchronizeAction PUSH_DELETIONS = new SynchronizeAction(5, "SyncDeletions");
    
    protected int mId;
    protected String mStringDescription;
    
    /**
     * Creates a SynchronizeAction with the specified id and description.
     * 
     * @param id the id of the synchronize action which cannot collide with existing synchronize action ids
     * @param stringDescription the string description of the action
     */
    public SynchronizeAction(int id, String stringDescription) {
        mId = id;
        mStringDescription = stringDescription;
    }
    
    /**
     * Creates a SynchronizeAction from a parcel.
     * 
     * @param p the parcel to deserialize
     */
    public SynchronizeAction(Parcel p) {
        mId = p.readInt();
        mStringDescription = p.readString();
    }
    
    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so subclass fields such as fetch options play no part.
        if (o instanceof SynchronizeAction 
                && ((SynchronizeAction) o).mId == mId) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the String description of the SynchronizeAction.
     * 
     * @return the String description of the SynchronizeAction
     */
    @Override
    public String toString() {
        return mStringDescription;
    }
    
    /**
     * Returns the SynchronizeAction that matches the provided String.
     * 
     * @param value the formatted string
     * 
     * @return the SynchronizeAction that matches the provided String
     */
    public static SynchronizeAction valueOf(String value) {
        // Matches the description strings only; fetch actions are not recognised and come back as
        // null, like any unknown value.
        if (ALL_NEW.toString().equals(value)) {
            return ALL_NEW;
        } else if (PUSH_DIRTY.toString().equals(value)) {
            return PUSH_DIRTY;
        } else if (REFRESH.toString().equals(value)) {
            return REFRESH;
        } else if (PUSH_DELETIONS.toString().equals(value)) {
            return PUSH_DELETIONS;
        } else {
            Log.w(TAG, "Could not parse SynchronizeAction from: " + value);
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the order read in the parcel constructor.
        dest.writeInt(mId);
        dest.writeString(mStringDescription);
    }
    
    public static final Parcelable.Creator<SynchronizeAction> CREATOR 
        = new Parcelable.Creator<SynchronizeAction>() {
            
            public SynchronizeAction createFromParcel(Parcel source) {
                return new SynchronizeAction(source);
            }
                
            public SynchronizeAction[] newArray(int size) {
                return new SynchronizeAction[size];
            }
        };
    
}
