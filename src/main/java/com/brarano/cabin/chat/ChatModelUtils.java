package com.brarano.cabin.chat;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.EmptyUser;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.BlockingUserHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatModelUtils {

	private static final String TAG = ChatModelUtils.class.getSimpleName();

	/**
	 * Pairs the content-provider row id with the chat's string id, so callers can use either key.
	 */
	public static class ChatDetails {
		protected long dbId;
		protected String id;

		public ChatDetails(long dbId, String id) {
			this.dbId = dbId;
			this.id = id;
		}

		public long getDbId() {
			return dbId;
		}

		public String getId() {
			return id;
		}

	}

	/**
	 * Retrieve the db ID and id of the "everyone" chat for a given group id.
	 * 
	 * @return ChatDetails instance with the ID and id of the chat for this group, or null.
	 */
	public static ChatDetails getEveryoneChat(Context context, String groupId) {

		Cursor cursor = null;

		try {
			// An empty Recipients column marks the group-wide chat. Only the first matching row is
			// used if several exist.
			cursor = context.getContentResolver().query(CircusContentContract.Chats.CONTENT_URI,
					new String[] { "_id", "id" }, "Recipients = '' AND groupId = ?",
					new String[] { groupId }, null);

			if (cursor != null && cursor.moveToFirst()) {
				// A missing _id column gives -1 here rather than an exception.
				return new ChatDetails(CursorUtils.safeGetLong(cursor, "_id", -1L), CursorUtils.safeGetString(
						cursor, "id"));
			}
			else {
				Log.w(TAG, "Could not find everyone chat.");
			}

		} finally {
			CursorUtils.safeClose(cursor);
		}

		return null;
	}

	/**
	 * Retrieves the Chat ID for the chat between the current user, and the user ids specified, if it exists.
	 * 
	 * @param participantIds
	 *            A set containing the ids of the recipients (you can leave yourself out of this list)
	 * @return the matching chat, or null
	 */
	public static ChatDetails doesChatExist(Context context, String groupId, HashSet<String> participantIds) {

		// A null or empty set means the "everyone" chat, found through its empty Recipients
		// column.
		if (participantIds != null && !participantIds.isEmpty()) {

			String currentUserId = CurrentUserHelper.getCurrentUserId(context);

			// just in case it is there, lets remove the current user from the
			// list
			participantIds.remove(currentUserId);

			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(CircusContentContract.Chats.CONTENT_URI,
						new String[] { "_id", "id", "Recipients" }, "groupId = ?",
						new String[] { groupId }, null);

				if (cursor != null && cursor.moveToFirst()) {

					while (!cursor.isAfterLast()) {

						String recipients = CursorUtils.safeGetString(cursor, "Recipients");
						// The current user is dropped from each row's recipients too, so both
						// sides are compared without the current user.
						List<String> recipientIds = parseRecipientIds(currentUserId, recipients);

						boolean allMatch = true;

						// Two empty lists count as a match. The size check plus containment works
						// as set equality only if the parsed ids hold no duplicates.
						if (!(recipientIds.isEmpty() && participantIds.isEmpty())) {
							if (recipientIds.size() == participantIds.size()) {

								for (String recipient : recipientIds) {
									if (!participantIds.contains(recipient)) {
										allMatch = false;
										break;
									}
								}
							}
							else {
								allMatch = false;
							}
						}

						if (allMatch) {
							return new ChatDetails(CursorUtils.safeGetLong(cursor, "_id", -1L),
									CursorUtils.safeGetString(cursor, "id"));
						}

						// Rows are scanned in provider order, and the first matching chat is
						// returned.
						cursor.moveToNext();
					}
				}
				// else nothing found
			} finally {
				CursorUtils.safeClose(cursor);
			}

		}
		else {
			// participantIds not specified so find the "everyone chat"
			return getEveryoneChat(context, groupId);
		}

		return null;
	}

	/**
	 * Parses a JSONArray of recipient ids and returns a list - leaves out the given user id
	 * 
	 * @param userIdToIgnore
	 *            The user id to leave out of the list
	 * @param recipientsJson
	 *            A JSONArray containing the recipient IDs
	 * @return a list
	 */
	public static List<String> parseRecipientIds(String userIdToIgnore, String recipientsJson) {

		List<String> recipientIds = new ArrayList<String>();

		// Null, empty or unparsable JSON yields an empty list, never null.
		if (!TextUtils.isEmpty(recipientsJson)) {

			try {
				JSONArray json = new JSONArray(recipientsJson);

				if (json != null) {
					for (int i = 0; i < json.length(); i++) {
						String recipientId = JSONUtils.safeGetStringFromArray(json, i);
						// Blank ids are skipped. When userIdToIgnore is empty, nothing is filtered
						// out.
						if (!TextUtils.isEmpty(recipientId)
								&& (TextUtils.isEmpty(userIdToIgnore) || !recipientId.equals(userIdToIgnore))) {
							recipientIds.add(recipientId);
						}
					}
				}

			} catch (JSONException je) {
				Log.w(TAG, "Could not parse recipients array: " + recipientsJson, je);
			}

		}
		return recipientIds;
	}

	/**
	 * Parses a JSONArray of recipient ids and returns a list of CabinUser's - leaves out the given user id
	 * 
	 * @param userIdToIgnore
	 *            The user id to leave out of the list
	 * @param recipientsJson
	 *            A JSONArray containing the recipient IDs
	 * @return a list
	 */
	public static List<CabinUser> parseRecipients(Context context, String userIdToIgnore, String recipientsJson) {

		List<CabinUser> recipients = new ArrayList<CabinUser>();

		// A null context gives an empty list.
		if (context != null) {
			List<String> recipientIds = parseRecipientIds(userIdToIgnore, recipientsJson);

			for (String recipientId : recipientIds) {
				CabinUser user = BlockingUserHelper.getUser(context, recipientId);
				// Users that resolve to null or EmptyUser are dropped, so the result can be
				// shorter than the id list.
				if (user != null && !(user instanceof EmptyUser)) {
					recipients.add(user);
				}
			}
		}

		return recipients;
	}
}
