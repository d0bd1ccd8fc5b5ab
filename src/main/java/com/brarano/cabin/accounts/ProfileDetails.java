/*
 * Holds the profile fields collected during signup (names, email, password, consent flags and
 * profile photo location and file name) and carries them between Android components as a
 * Parcelable. Callers fill it through setters that return the same instance, so calls can be
 * chained. The Parcel constructor must read fields in exactly the order writeToParcel writes them,
 * and CREATOR routes unparcelling through that constructor.
 */
package com.brarano.cabin.accounts;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileDetails implements Parcelable {

    private static final String TAG = ProfileDetails.class.getSimpleName();

    protected String mNickname;
    protected String mLastname;
    protected String mEmail;
    protected String mPassword;
    protected boolean mAcceptedTos;
    protected boolean mReviewedPrivacy;
    protected String mProfilePhotoCacheLocation;
    protected String mPhotoFilename;

    /**
     * Both consent flags start false, and every string field stays null until its setter is
     * called.
     */
    public ProfileDetails() {
        mAcceptedTos = false;
        mReviewedPrivacy = false;
    }

    /**
     * Reads values in the same order writeToParcel writes them; reordering either side without the
     * other would put each value into the wrong field.
     */
    public ProfileDetails(Parcel in) {
        mNickname = in.readString();
        mLastname = in.readString();
        mEmail = in.readString();
        mPassword = in.readString();
        // Booleans travel as ints, so only a stored 1 becomes true and any other value reads as
        // false.
        mAcceptedTos = in.readInt() == 1;
        mReviewedPrivacy = in.readInt() == 1;
        mProfilePhotoCacheLocation = in.readString();
        mPhotoFilename = in.readString();
    }

    public String getNickname() {
        return mNickname;
    }

    /**
     * Each setter returns this, so a profile can be built in one expression, for example new
     * ProfileDetails().setNickname(n).setEmail(e).
     */
    public ProfileDetails setNickname(String nickname) {
        mNickname = nickname;
        return this;
    }

    public String getLastname() {
        return mLastname;
    }

    public ProfileDetails setLastname(String lastname) {
        mLastname = lastname;
        return this;
    }

    public String getEmail() {
        return mEmail;
    }

    public ProfileDetails setEmail(String email) {
        mEmail = email;
        return this;
    }

    public String getPassword() {
        return mPassword;
    }

    public ProfileDetails setPassword(String password) {
        mPassword = password;
        return this;
    }

    public boolean isAcceptedTos() {
        return mAcceptedTos;
    }

    public ProfileDetails setAcceptedTos(boolean acceptedTos) {
        this.mAcceptedTos = acceptedTos;
        return this;
    }

    public boolean isReviewedPrivacy() {
        return mReviewedPrivacy;
    }

    public ProfileDetails setReviewedPrivacy(boolean reviewedPrivacy) {
        this.mReviewedPrivacy = reviewedPrivacy;
        return this;
    }

    @Override
    public int describeContents() {
        // Needed to fulfill parcelable interface
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as they are, so an unset field comes back as null after
        // unparcelling.
        dest.writeString(mNickname);
        dest.writeString(mLastname);
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeInt(mAcceptedTos ? 1 : 0);
        dest.writeInt(mReviewedPrivacy ? 1 : 0);
        dest.writeString(mProfilePhotoCacheLocation);
        dest.writeString(mPhotoFilename);
    }

    /**
     * Android uses this field to recreate instances, passing each Parcel to the Parcel
     * constructor; newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<ProfileDetails> CREATOR
            = new Parcelable.Creator<ProfileDetails>() {

        public ProfileDetails createFromParcel(Parcel in) {
            return new ProfileDetails(in);
        }

        public ProfileDetails[] newArray(int size) {
            return new ProfileDetails[size];
        }
    };

    public String getProfilePhotoCacheLocation() {
        return mProfilePhotoCacheLocation;
    }

    public ProfileDetails setProfilePhotoCacheLocation(
            String profilePhotoCacheLocation) {
        this.mProfilePhotoCacheLocation = profilePhotoCacheLocation;
        return this;
    }

    public String getProfilePhotoFilename() {
        return mPhotoFilename;
    }

    public ProfileDetails setPhotoFilename(String photoFilename) {
        this.mPhotoFilename = photoFilename;
        return this;
    }
}
