package com.brarano.cabin.groups;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarano.api.model.GroupType;
import com.brarano.api.model.Invitee;
import com.brarano.api.model.impl.InviteeImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Parcelable holder for a group being created: name, type and a set of invitees, so the same
 * invitee is not kept twice.
 */
public class CreateGroupDetails implements Parcelable {

	@SuppressWarnings("unused")
	private static final String TAG = CreateGroupDetails.class.getSimpleName();

	public static final String BUNDLE_CREATE_GROUP_DETAILS = "BundleCreateGroupDetails";
	public static final String ARGUMENT_CREATE_GROUP_DETAILS = "ArgumentCreateGroupDetails";

	protected String mGroupName;
	protected GroupType mType;
	protected HashSet<Invitee> mInvitees;

	/**
	 * Empty constructor
	 */
	public CreateGroupDetails() {
		this.mInvitees = new HashSet<Invitee>();
	}

	/**
	 * Constructs and initializes with the provided parameters.
	 * 
	 * @param groupName
	 * @param type
	 */
	public CreateGroupDetails(String groupName, GroupType type) {
		this();

		mGroupName = groupName;
		mType = type;
	}

	/**
	 * Restores the details from a parcel.
	 * 
	 * @param source
	 */
	public CreateGroupDetails(Parcel source) {
		this();

		// The read order here must match writeToParcel exactly: type, name, then invitees.
		String typeString = source.readString();
		// A null type is written as a null string and restored as null rather than parsed.
		mType = typeString != null ? GroupType.fromValue(typeString) : null;

		mGroupName = source.readString();
		Parcelable[] invitees = source.readParcelableArray(InviteeImpl.class
				.getClassLoader());
		if (invitees != null) {
			for (int i = 0; i < invitees.length; i++) {
				// Entries that are not Invitee are skipped rather than failing the whole restore.
				if (invitees[i] instanceof Invitee) {
					mInvitees.add((Invitee) invitees[i]);
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType != null ? mType.toString() : null);
		dest.writeString(mGroupName);
		// The set is written as an array and read back into a new set on restore, so its order is
		// not kept.
		dest.writeParcelableArray(mInvitees.toArray(new Invitee[] {}), flags);
	}

	public static final Parcelable.Creator<CreateGroupDetails> CREATOR = new Parcelable.Creator<CreateGroupDetails>() {
		public CreateGroupDetails createFromParcel(Parcel in) {
			return new CreateGroupDetails(in);
		}

		public CreateGroupDetails[] newArray(int size) {
			return new CreateGroupDetails[size];
		}
	};

	/**
	 * @return the type
	 */
	public GroupType getType() {
		return mType;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return mGroupName;
	}

	/**
	 * @return the invitees
	 */
	public List<Invitee> getInvitees() {
		// Returns a copy, so changes to the list do not reach the stored set.
		List<Invitee> result = new ArrayList<Invitee>();
		result.addAll(mInvitees);

		return result;
	}

	/**
	 * Adds the provided invitee.
	 * 
	 * @param invitee
	 * @return this
	 */
	public CreateGroupDetails addInvitee(Invitee invitee) {
		mInvitees.add(invitee);

		return this;
	}

	/**
	 * Removes the invitee with the provided email.
	 * 
	 * @param inviteeEmail
	 * @return true if an invitee was removed
	 */
	public boolean removeInvitee(String inviteeEmail) {
		boolean result = false;
		// Email matching ignores case; a null or empty email removes nothing and returns false.
		if (!TextUtils.isEmpty(inviteeEmail)) {
			for (Iterator<Invitee> iterator = mInvitees.iterator(); iterator
					.hasNext();) {
				Invitee invitee = iterator.next();
				if (inviteeEmail.equalsIgnoreCase(invitee.getEmail())) {
					// Removal goes through the set, not the iterator, which is only acceptable
					// because the loop breaks right after.
					mInvitees.remove(invitee);
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/** Clears any invitees added to the group */
	public void clearInvitees() {
		mInvitees.clear();
	}

	/**
	 * Returns if this object contains an Invitee with the provided email
	 * 
	 * @param email
	 * @return
	 */
	public boolean hasInvitee(String email) {
		boolean found = false;
		if (!TextUtils.isEmpty(email)) {
			// Matching ignores case; the loop keeps going after a match, which does not change the
			// result.
			for (Invitee invitee : mInvitees) {
				if (email.equalsIgnoreCase(invitee.getEmail())) {
					found = true;
				}
			}
		}

		return found;
	}
}
