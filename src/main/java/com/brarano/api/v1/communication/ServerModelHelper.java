/*
 * Turns ServerObject records into the app's model objects: tasks, cards (Chat), comments
 * (ChatMessage) and task lists. It also reads JSON arrays of participant ids. Each parse method
 * first resolves the "uid" author. A fixed literal id yields a SystemDefaultCircusUser, and any
 * other non-empty id is looked up through CircusService. If no author results, the method logs a
 * warning and returns null, so callers must handle a null model. Otherwise it creates the model,
 * copies each optional field only when it is present and usable, stamps created and updated times
 * from the server object, and resets the viewed date to 0.
 */
package com.brarano.api.v1.communication;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponseHelper;
import com.brarano.api.model.LocationInfo;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.CircusRoutes;
import com.brarano.api.v1.model.Chat;
import com.brarano.api.v1.model.ChatMessage;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v1.model.TaskList;
import com.brarano.api.v1.model.TaskRecurrenceData;
import com.brarano.api.v1.model.impl.ChatImpl;
import com.brarano.api.v1.model.impl.SystemDefaultCircusUser;
import com.brarano.api.v1.model.impl.TaskAssigneeDataImpl;
import com.brarano.api.v1.model.impl.TaskListImpl;
import com.brarano.api.v1.model.impl.TaskRecurrenceDataImpl;
import com.brarano.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the sole field is the log tag, so there is no shared state between
 * calls.
 */
public class ServerModelHelper implements CircusRoutes.Parameters {

	private static final String TAG = ServerModelHelper.class.getSimpleName();
	
	/**
	 * Returns null when the author cannot be resolved. For example, an empty "uid" leaves author
	 * null and skips all field copying. Every other malformed field is logged or ignored rather
	 * than failing the whole task.
	 */
	public static Task parseTaskFromServer(Context context, ServerObject aTask) {
		Task serverTask = null;
		
		String authorId = aTask.getString("uid");
		CircusUser author = null;
		// The literal id is compared before the empty check, so it never reaches the user lookup.
		if ("team24life".equals(authorId)) {
			author = new SystemDefaultCircusUser();
		} else if (!TextUtils.isEmpty(authorId)) {
			author = CircusService.INSTANCE.getUserFromId(context, authorId);
		}
		
		if (author == null) {
			Log.w(TAG, "Author " + authorId + " is not known, skipping task");
		} else {
			serverTask = ModelFactory.INSTANCE.createTask(aTask.getId(), null, author);
			serverTask.setTextContent(aTask.getString("title"));
			
			String mediaDescriptor = aTask.getString("mediaUri");
			if (!TextUtils.isEmpty(mediaDescriptor)) {
				serverTask.setMediaDescriptor(Uri.parse(mediaDescriptor));
				String typeStr = aTask.getString("mediaType");
				// A missing or unknown mediaType defaults to PHOTO, unlike cards and comments,
				// which default to TEXT.
				serverTask.setMediaType(MediaType.fromValue(typeStr, MediaType.PHOTO));
			}

			JSONObject locationObject = aTask.getJSONObject("location");
			// Coordinates are set only when "lat" and "lon" are both present and numeric; otherwise
			// they are skipped.
			if (locationObject != null) {
				String latitude = JSONUtils.safeGetString(locationObject, "lat");
				String longitude = JSONUtils.safeGetString(locationObject, "lon");
				if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
					try {
						Double lat = Double.valueOf(latitude);
						Double lon = Double.valueOf(longitude);
						serverTask.setLatitude(lat);
						serverTask.setLongitude(lon);
					} catch(NumberFormatException nfe) {
						Log.w(TAG, "Could not parse location: " + latitude + ", " + longitude, nfe);
					}
				}
			}
			
			// "locationInfo" is read twice from the server object, once for the emptiness test and
			// once for the constructor.
			if (!TextUtils.isEmpty(aTask.getString("locationInfo"))) {
				serverTask.setLocationInfo(new LocationInfo(aTask.getString("locationInfo")));
			}
			
			// A missing or empty "dueDate" makes convertDateFromServer return null, leaving the
			// task's due date untouched. Otherwise it is stored as epoch milliseconds via
			// getTime().
			Date dueDate = convertDateFromServer(aTask, "dueDate");
			if (dueDate != null) {
				serverTask.setDueDate(dueDate.getTime());
			}
			
			String reminderIntervalStr = aTask.getString("reminderPopupInterval");
			// A non-numeric interval such as "abc" is logged and skipped, while a value like
			// "900000" is stored as 900000L. The unit is whatever the server sends.
			if (!TextUtils.isEmpty(reminderIntervalStr)) {
				try {
					serverTask.setReminderInterval(Long.parseLong(reminderIntervalStr));
				} catch(NumberFormatException nfe) {
					Log.w(TAG, "Could not parse reminder interval: " + reminderIntervalStr, nfe);
				}
			}
			
			// Unlike most fields here, assignedTo and correlationId are passed through without an
			// emptiness check, and setAssignedTo also receives the context.
			serverTask.setAssignedTo(context, aTask.getString("assignedTo"));
			serverTask.setCorrelationId(aTask.getString("correlationId"));
			
			String assigneeData = aTask.getString("participants");
			if (!TextUtils.isEmpty(assigneeData)) {
				serverTask.setAssigneeData(new TaskAssigneeDataImpl(assigneeData));
			}
			
			String completedById = aTask.getString("completedBy");
			// An unknown completing user is only logged. The task is still returned with
			// completedBy left unset.
			if (!TextUtils.isEmpty(completedById)) {
				CircusUser completedBy = CircusService.INSTANCE.getUserFromId(context, completedById);
				if (completedBy != null) {
					serverTask.setCompletedBy(completedBy);
				} else {
					Log.w(TAG, "Could not find completed by user with id " + completedById);
				}
			}
			
			Date completedDate = convertDateFromServer(aTask, "completedDate");
			if (completedDate != null) {
				serverTask.setCompletedDate(completedDate.getTime());
			}
			
			String recurrenceData = aTask.getString("recurrenceData");
			// Recurrence data is kept as the raw string wrapped in TaskRecurrenceDataImpl, with no
			// parsing here.
			if (!TextUtils.isEmpty(recurrenceData)) {
				TaskRecurrenceData recurrenceDataObj = new TaskRecurrenceDataImpl(recurrenceData);
				serverTask.setRecurrenceData(recurrenceDataObj);
			}
			
			String additionalMetadata = aTask.getString("additionalMetadata");
			if (!TextUtils.isEmpty(additionalMetadata)) {
				// A metadata string that parseMetadata cannot turn into an object leaves the
				// task's metadata unset and logs the raw string.
				LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
				if (metadata != null) {
					serverTask.setMetadata(metadata);
				} else {
					Log.w(TAG, "Could not parse metadata: " + additionalMetadata);					
				}
			}
			
			serverTask.setParentListId(aTask.getString("parentListId"));
			serverTask.setLastEditedBy(aTask.getString("lastEditedBy"));
			// Visibility is the inverse of the server's "isExpired" flag: an expired task is
			// marked not visible.
			serverTask.setVisible(!aTask.getBoolean("isExpired"));
			
			serverTask.setCreatedAt(new Date(aTask.getCreatedAt()));
			serverTask.setUpdatedAt(new Date(aTask.getUpdatedAt()));
			// The viewed date is reset to 0 on every parse, so a freshly parsed task never carries
			// a viewed time from the server.
			serverTask.setViewedDate(0L);
		}
		
		return serverTask;
	}
	
	/**
	 * Returns null for an unresolved author, like the task parser. Here every field is read up
	 * front because createCard needs the media type at construction.
	 */
	public static Chat parseCardFromServer(Context context, ServerObject aCard) {
		Chat mCard = null;
		
		final String id = aCard.getId();
		String authorId = aCard.getString("uid");
		CircusUser author = null;
		if ("team24life".equals(authorId)) {
			author = new SystemDefaultCircusUser();
		} else if (!TextUtils.isEmpty(authorId)) {
			author = CircusService.INSTANCE.getUserFromId(context, authorId);
		}
		
		if (author == null) {
			Log.w(TAG, "Author " + authorId + " is not known, skipping card");
		} else {
			final String text = aCard.getString("title");
			// The media type is fixed when the card is created, rather than set afterwards as for
			// tasks.
			final MediaType type = MediaType.fromValue(aCard.getString("mediaType"), MediaType.TEXT);
			final String mediaDescriptor = aCard.getString("mediaUri");
			final String additionalMetadata = aCard.getString("additionalMetadata");
			final String locationInfo = aCard.getString("locationInfo");

			JSONObject locationObject = aCard.getJSONObject("location");
			final String latitude = JSONUtils.safeGetString(locationObject, "lat");
			final String longitude = JSONUtils.safeGetString(locationObject, "lon");

			final String recipients = aCard.getString("participants");
			
			mCard = ModelFactory.INSTANCE.createCard(id, author, type);
			mCard.setTextContent(text);
			if (!TextUtils.isEmpty(mediaDescriptor)) {
				mCard.setMediaDescriptor(Uri.parse(mediaDescriptor));
			}
			if (!TextUtils.isEmpty(additionalMetadata)) {
				LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
				if (metadata != null) {
					mCard.setMetadata(metadata);
				} else {
					Log.w(TAG, "Could not parse metadata: " + additionalMetadata);					
				}
			}
			// Coordinates are applied only when both "lat" and "lon" are non-empty.
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				mCard.setLatitude(Double.valueOf(latitude));
				mCard.setLongitude(Double.valueOf(longitude));
			}
			if (!TextUtils.isEmpty(locationInfo)) {
				mCard.setLocationInfo(new LocationInfo(locationInfo));
			}
			
			// Malformed participant JSON is logged and the card keeps no recipients. Each array
			// element is added as a raw id string with no user lookup, unlike parseRecipients.
			if (!TextUtils.isEmpty(recipients)) {
				JSONArray array = null;
				try {
					array = new JSONArray(recipients);
				} catch (JSONException je) {
					Log.w(TAG, "Could not parse recipients array: " + recipients, je);
				}

				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						mCard.addRecipient(JSONUtils.safeGetStringFromArray(array, i));
					}
				}
			}
			
			mCard.setCreatedAt(new Date(aCard.getCreatedAt()));
			mCard.setUpdatedAt(new Date(aCard.getUpdatedAt()));
			mCard.setViewedDate(0L);
			// setLastUpdatedBy exists only on ChatImpl. For that implementation the card's author
			// is recorded as its last updater, and other Chat implementations skip this step.
			if (mCard instanceof ChatImpl) {
				((ChatImpl) mCard).setLastUpdatedBy(author);
			}
		}

		return mCard;
	}
	
	/**
	 * The owning card id comes from the caller rather than the server object, and it ties the
	 * created comment to that card. Returns null when the comment author cannot be resolved.
	 */
	public static ChatMessage parseCommentFromServer(Context context, ServerObject comment, String cardId) {
		ChatMessage mComment = null;
		
		final String commentId = comment.getId();
		final String commentAuthorId = comment.getString("uid");
		CircusUser commentAuthor = null;
		if ("team24life".equals(commentAuthorId)) {
			commentAuthor = new SystemDefaultCircusUser();
		} else if (!TextUtils.isEmpty(commentAuthorId)) {
			commentAuthor = CircusService.INSTANCE.getUserFromId(context, commentAuthorId);
		}
		
		if (commentAuthor == null) {
			Log.w(TAG, "Comment author " + commentAuthorId + " is not known, skipping comment");
		} else {
			final String commentText = comment.getString("title");
			final MediaType commentType = MediaType.fromValue(comment.getString("mediaType"), MediaType.TEXT);
			final String commentMediaDescriptor = comment.getString("mediaUri");
			final String commentAdditionalMetadata = comment.getString("additionalMetadata");
			final String commentLocationInfo = comment.getString("locationInfo");

			JSONObject commentLocationObject = comment.getJSONObject("location");
			final String commentLatitude = JSONUtils.safeGetString(commentLocationObject, "lat");
			final String commentLongitude = JSONUtils.safeGetString(commentLocationObject, "lon");

			// Unlike cards, comments carry no participants, and their media type defaults in the
			// same way as for cards.
			mComment = ModelFactory.INSTANCE.createComment(commentId, cardId, commentAuthor, commentType);
			mComment.setTextContent(commentText);
			if (!TextUtils.isEmpty(commentMediaDescriptor)) {
				mComment.setMediaDescriptor(Uri.parse(commentMediaDescriptor));
			}
			if (!TextUtils.isEmpty(commentAdditionalMetadata)) {
				LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE.parseMetadata(commentAdditionalMetadata);
				if (metadata != null) {
					mComment.setMetadata(metadata);
				} else {
					Log.w(TAG, "Could not parse metadata: " + commentAdditionalMetadata);					
				}
			}
			if (!TextUtils.isEmpty(commentLatitude) && !TextUtils.isEmpty(commentLongitude)) {
				mComment.setLatitude(Double.valueOf(commentLatitude));
				mComment.setLongitude(Double.valueOf(commentLongitude));
			}
			if (!TextUtils.isEmpty(commentLocationInfo)) {
				mComment.setLocationInfo(new LocationInfo(commentLocationInfo));
			}
			mComment.setCreatedAt(new Date(comment.getCreatedAt()));
			mComment.setUpdatedAt(new Date(comment.getUpdatedAt()));
			mComment.setViewedDate(0L);
		}
		
		return mComment;
	}
	
	/**
	 * Returns null when the field is missing or empty, so callers can skip the matching setter.
	 * Otherwise parsing and time-zone conversion are delegated to ServerResponseHelper.
	 */
	public static Date convertDateFromServer(ServerObject object, String field) {
		Date convertedDate = null;
		
		String dateString = object.getString(field);
		if (!TextUtils.isEmpty(dateString)) {
			convertedDate = ServerResponseHelper.parseServerDateToLocalTimeZone(dateString);
		}
		
		return convertedDate;
	}

	/**
	 * Resolves a JSON array string of user ids to known users, never returning null. Empty ids,
	 * ids equal to userIdToRemove (when that is non-empty) and ids with no known user are dropped.
	 * For example, '["a","b",""]' with userIdToRemove "a" and "b" known yields just the user for
	 * "b". Empty or malformed input gives an empty list.
	 */
	public static List<CircusUser> parseRecipients(Context context, String userIdToRemove, String recipients) {
		List<CircusUser> recipientList = new ArrayList<CircusUser>();
		
		if (!TextUtils.isEmpty(recipients)) {
			JSONArray array = null;
			try {
				array = new JSONArray(recipients);
			} catch (JSONException je) {
				Log.w(TAG, "Could not parse recipients array: " + recipients, je);
			}

			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String userId = JSONUtils.safeGetStringFromArray(array, i);
					if (!TextUtils.isEmpty(userId) &&
							(TextUtils.isEmpty(userIdToRemove) || !userId.equals(userIdToRemove))) {
						CircusUser user = CircusService.INSTANCE.getUserFromId(context, userId);
						if (user != null) {
							recipientList.add(user);
						}
					}
				}
			}
		}
		
		return recipientList;
	}
	
	/**
	 * Returns true as soon as any non-empty id has no known user, and stops scanning there. For
	 * example, '["a","x"]' with "x" unknown returns true after two lookups. Empty or malformed
	 * input, or an array of only empty ids, returns false.
	 */
	public static boolean containsRemovedUserAsRecipients(Context context, String recipients) {
		boolean containsRemovedUser = false;
		
		if (!TextUtils.isEmpty(recipients)) {
			JSONArray array = null;
			try {
				array = new JSONArray(recipients);
			} catch (JSONException je) {
				Log.w(TAG, "Could not parse recipients array: " + recipients, je);
			}

			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String userId = JSONUtils.safeGetStringFromArray(array, i);
					if (!TextUtils.isEmpty(userId)) {
						CircusUser user = CircusService.INSTANCE.getUserFromId(context, userId);
						if (user == null) {
							containsRemovedUser = true;
							break;
						}
					}
				}
			}
		}
		
		return containsRemovedUser;
	}

	/**
	 * Builds a TaskListImpl directly rather than through ModelFactory. The list's colour is chosen
	 * by mapping the parsed colour id through TaskListColors.fromColorId. Returns null when the
	 * author is unresolved.
	 */
	public static TaskList parseListFromServer(Context context, ServerObject aList) {
		TaskList list = null;
		
		String authorId = aList.getString("uid");
		CircusUser author = null;
		if ("team24life".equals(authorId)) {
			author = new SystemDefaultCircusUser();
		} else if (!TextUtils.isEmpty(authorId)) {
			author = CircusService.INSTANCE.getUserFromId(context, authorId);
		}
		
		if (author == null) {
			Log.w(TAG, "Author " + authorId + " is not known, skipping list");
		} else {
			String name = aList.getString("title");
			// A missing or non-numeric colour falls back to the default colour after a warning.
			String colorString = aList.getString("color");
			// The default colour id is assigned before parsing so that a failed Integer.parseInt
			// leaves it in place. For example, "abc" keeps the default, while "3" maps colour id 3
			// through fromColorId.
			int color = TaskList.TaskListColors.DefaultForList.getColorId();
			try {
				color = Integer.parseInt(colorString);
			} catch(NumberFormatException e) {
				Log.w(TAG, "Could not parse color for list: " +       colorString);
			}
			
			list = new TaskListImpl(aList.getId(), name, TaskList.TaskListColors.fromColorId(color));
			
			String mediaDescriptor = aList.getString("mediaUri");
			if (!TextUtils.isEmpty(mediaDescriptor)) {
				list.setMediaDescriptor(Uri.parse(mediaDescriptor));
			}
			
			String metadata = aList.getString("additionalMetadata");
			if (!TextUtils.isEmpty(metadata)) {
				list.setMetadata(ModelFactory.INSTANCE.parseMetadata(metadata));
			}
			
			String recipients = aList.getString("participants");
			if (!TextUtils.isEmpty(recipients)) {
				JSONArray array = null;
				try {
					array = new JSONArray(recipients);
				} catch (JSONException je) {
					Log.w(TAG, "Could not parse recipients array: " + recipients, je);
				}

				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						// As with cards, list participants are stored as raw id strings without
						// resolving users.
						list.addRecipient(JSONUtils.safeGetStringFromArray(array, i));
					}
				}
			}
			
			list.setCreatedAt(new Date(aList.getCreatedAt()));
			list.setUpdatedAt(new Date(aList.getUpdatedAt()));
			// The viewed date is reset to 0 here too, matching tasks, cards and comments.
			list.setViewedDate(0L);
		}
		
		return list;
	}
}
