/*
 * Models a chat as content plus a set of participant user ids, where an empty set marks a chat
 * open to everyone. Participants come from a JSON "participants" array, a Parcel string list, or
 * the database "Recipients" column holding a JSON array string. getContentValues writes that same
 * column back through getParticipantsAsString. Because the set is a HashSet, duplicate ids
 * collapse into one and no order is kept.
 */
package com.brarano.api.v2.model.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinChat;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabinChatImpl extends AbstractBaseCabinContentModel implements CabinChat, Parcelable {

	/**
	 * Used by Android to rebuild chats from Parcels; both methods create CabinChatImpl instances.
	 */
	public static final Parcelable.Creator<CabinChat> CREATOR = new Parcelable.Creator<CabinChat>() {
		@Override
		public CabinChat createFromParcel(Parcel source) {
			return new CabinChatImpl(source);
		}

		@Override
		public CabinChat[] newArray(int size) {
			return new CabinChatImpl[size];
		}
	};

	private static final String TAG = CabinChatImpl.class.getSimpleName();

	protected HashSet<String> mParticipants;

	/**
	 * Reads the participant list after all superclass fields, matching writeToParcel, which writes
	 * the list last.
	 */
	public CabinChatImpl(Parcel source) {
		super(source);
		mParticipants = new HashSet<String>();
		List<String> recipientTemp = new ArrayList<String>();
		source.readStringList(recipientTemp);
		mParticipants.addAll(recipientTemp);
	}

	public CabinChatImpl(JSONObject apiResponse) {
		super(apiResponse);
		mParticipants = new HashSet<String>();
		JSONArray recipients = JSONUtils.safeGetArray(apiResponse, "participants");
		if(recipients != null && recipients.length() > 0) {
			for(int i = 0; i < recipients.length(); i++) {
				mParticipants.add(JSONUtils.safeGetStringFromArray(recipients, i));
			}
		}
	}

	public CabinChatImpl(Cursor findAllCursor) {
		super(findAllCursor);
		// Chats keep their text in the "text" column, not in the content models' "textContent".
		mText = CursorUtils.safeGetString(findAllCursor, "text");
		mParticipants = new HashSet<String>();
		// A column that is empty or fails JSON parsing leaves the set empty, so the chat then
		// counts as an everyone chat.
		String recipientsString = CursorUtils.safeGetString(findAllCursor, "Recipients");
		if(!TextUtils.isEmpty(recipientsString)) {
			try {
				JSONArray recipients = new JSONArray(recipientsString);
				for (int i = 0; i < recipients.length(); i++) {
					mParticipants.add(JSONUtils.safeGetStringFromArray(recipients, i));
				}
			} catch(JSONException jsone) {
				Log.w(TAG, "Could not parse participants", jsone);
			}
		}
	}

	protected CabinChatImpl() {
		// do nothing
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ArrayList<String> participants = new ArrayList<String>();
		participants.addAll(mParticipants);
		dest.writeStringList(participants);
	}

	/**
	 * Returns a new list, so callers can change it without touching the set.
	 */
	@Override
	public List<String> getParticipantIds() {
		List<String> participants = new ArrayList<String>();
		participants.addAll(mParticipants);
		return participants;
	}

	@Override
	public boolean hasParticipant(String uid) {
		return mParticipants.contains(uid);
	}

	@Override
	public boolean isEveryoneChat() {
		return mParticipants.isEmpty();
	}

	/**
	 * For participants "a" and "b" this gives a JSON array string such as ["a","b"], in set order;
	 * an empty or null set gives an empty string.
	 */
	@Override
	public String getParticipantsAsString() {
		String recipients;
		// empty the set of participants means this is an "everyone" group
		if(mParticipants != null && !mParticipants.isEmpty()) {
			JSONArray recipientArray = new JSONArray();
			for (String recipient : mParticipants) {
				recipientArray.put(recipient);
			}
			recipients = recipientArray.toString();
		} else {
			recipients = new String();
		}
		return recipients;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues toInsert = new ContentValues();
		toInsert.put("id", mId);
		toInsert.put("groupId", mGroupId);
		toInsert.put("isDirty", 0);
		// The text goes into the chats' "text" column, which the cursor constructor reads back.
		if(!TextUtils.isEmpty(getText())) {
			toInsert.put("text", getText());
		}

		// An everyone chat is stored as an empty string rather than "[]"; the cursor constructor
		// skips parsing it and keeps an empty set.
		if (mParticipants.isEmpty()) {
			toInsert.put("Recipients", new String());
		} else {
			toInsert.put("Recipients", getParticipantsAsString());
		}

		toInsert.put("createdAt", String.valueOf(mCreatedAt));
		toInsert.put("updatedAt", String.valueOf(mUpdatedAt));

		return toInsert;
	}

}
