/*
 * Carries an invitee's email, name and a potential-Apple-user flag, passes them through Parcels
 * and compares them by value. The flag starts false. It is changed through a setter that returns
 * the instance, so calls can be chained.
 */
package com.brarano.api.model.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarano.api.model.Invitee;

/**
 * Defines basic implementation of an invitable person to a group.
 */
public class InviteeImpl implements Invitee {

    /**
     * Produces InviteeImpl objects, typed as Invitee, through the Parcel constructor.
     */
    public static final Parcelable.Creator<Invitee> CREATOR = new Parcelable.Creator<Invitee>() {

        @Override
        public Invitee createFromParcel(Parcel parcel) {
            return new InviteeImpl(parcel);
        }

        @Override
        public Invitee[] newArray(int size) {
            return new InviteeImpl[size];
        }
    };
    private static final String TAG = InviteeImpl.class.getSimpleName();

    protected String mEmail;
    protected String mName;
    protected boolean mPotentialAppleUser;

    public InviteeImpl(String email, String name) {

        mEmail = email;
        mName = name;
        mPotentialAppleUser = false;
    }

    public InviteeImpl(Parcel parcel) {

        mEmail = parcel.readString();
        mName = parcel.readString();
        // The flag is stored as an int, and only 1 reads back as true. Fields are read in the same
        // order that writeToParcel writes them.
        mPotentialAppleUser = (parcel.readInt() == 1);
    }

    @Override
    public String getEmail() {

        return mEmail;
    }

    @Override
    public String getName() {

        return mName;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(mEmail);
        parcel.writeString(mName);
        parcel.writeInt(mPotentialAppleUser ? 1 : 0);
    }

    public boolean isPotentialAppleUser() {

        return mPotentialAppleUser;
    }

    public Invitee setPotentialAppleUser(boolean isAppleUser) {

        mPotentialAppleUser = isAppleUser;
        return this;
    }
    
    /**
     * All three fields must match, and TextUtils.equals treats two null strings as equal.
     */
    @Override
    public boolean equals(Object o) {

        boolean isEqual = false;
        if (o instanceof InviteeImpl) {

            InviteeImpl invitee = (InviteeImpl) o;
            if (TextUtils.equals(mEmail, invitee.mEmail) &&
                    TextUtils.equals(mName, invitee.mName) &&
                    (mPotentialAppleUser == invitee.mPotentialAppleUser)) {
                
                isEqual = true;
            }
        }

        return isEqual;
    }
    
    @Override
    public int hashCode() {

        // Uses only the name and email, so equal objects share a hash. A null name with email
        // "a@b" hashes the string "null@a@b".
        return (mName + "@" + mEmail).hashCode();
    }
    
    @Override
    public String toString() {

        return "Invitee: " + mName + " at " + mEmail;
    }
}
