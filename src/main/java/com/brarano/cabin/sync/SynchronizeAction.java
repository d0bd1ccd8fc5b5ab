/*
 * Represents a synchronization request as an integer id plus a display string. Four shared
 * instances cover the plain request kinds, and fetch requests use id 3 through a subclass that has
 * its own parcel layout. Equality rests on the id alone. valueOf maps a description back to one of
 * the shared instances. The parcel holds the id and then the description, and the Parcel
 * constructor reads them back in that order.
 */
package com.brarano.cabin.sync;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SynchronizeAction implements Parcelable {

    public static final SynchronizeAction ALL_NEW = new SynchronizeAction(1, "SyncAllNew");
    public static final SynchronizeAction PUSH_DIRTY = new SynchronizeAction(2, "SyncDirty");
    /**
     * Id reserved for fetch requests; no shared instance uses it, so valueOf never returns an
     * action with this id.
     */
    protected final static int FETCH_ID = 3;
    public static final SynchronizeAction REFRESH = new SynchronizeAction(4, "Refresh");
    public static final SynchronizeAction PUSH_DELETIONS = new SynchronizeAction(5, "SyncDeletions");
    protected int mId;
    protected String mStringDescription;

    private static final String TAG = SynchronizeAction.class.getSimpleName();

    public SynchronizeAction(int id, String stringDescription) {
        mId = id;
        mStringDescription = stringDescription;
    }

    /**
     * Reads in the same order writeToParcel writes: id first, then description.
     */
    public SynchronizeAction(Parcel parcel) {
        mId = parcel.readInt();
        mStringDescription = parcel.readString();
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so actions with equal ids but different descriptions are equal,
        // and a subclass instance with a matching id also compares equal.
        if (o instanceof SynchronizeAction) {
            SynchronizeAction other = (SynchronizeAction) o;
            return other.mId == mId;
        }

        return false;
    }

    @Override
    public String toString() {
        return mStringDescription;
    }

    /**
     * Compares the input with each shared instance's description, e.g. "SyncDirty" gives
     * PUSH_DIRTY; any other text, including null and "Fetch", logs a warning and returns null.
     */
    public static SynchronizeAction valueOf(String action) {
        SynchronizeAction result = null;
        if (ALL_NEW.toString().equals(action)) {
            result = ALL_NEW;
        } else if (PUSH_DIRTY.toString().equals(action)) {
            result = PUSH_DIRTY;
        } else if (REFRESH.toString().equals(action)) {
            result = REFRESH;
        } else if (PUSH_DELETIONS.toString().equals(action)) {
            result = PUSH_DELETIONS;
        } else {
            Log.w(TAG, "Could not parse SynchronizeAction from: " + action);
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mStringDescription);
    }

    /**
     * Yields a new instance rather than one of the shared constants; it still equals the matching
     * constant because equality uses only the id.
     */
    public static final Parcelable.Creator<SynchronizeAction> CREATOR
            = new Parcelable.Creator<SynchronizeAction>() {
        public SynchronizeAction createFromParcel(Parcel in) {
            return new SynchronizeAction(in);
        }

        public SynchronizeAction[] newArray(int size) {
            return new SynchronizeAction[size];
        }
    };
}
