package com.lanrodex.circus.communication;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.models.Card;
import com.lanrodex.circus.models.CardComment;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.LocationBasedContent;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.TaskRecurrenceData;
import com.lanrodex.circus.models.impl.CardImpl;
import com.lanrodex.circus.models.impl.SystemDefaultCircusUser;
import com.lanrodex.circus.models.impl.TaskAssigneeDataImpl;
import com.lanrodex.circus.models.impl.TaskRecurrenceDataImpl;
import com.lanrodex.circus.utils.JSONUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts server JSON wrappers into model objects. Each parse method returns null when the author
 * cannot be resolved, so callers must skip null results.
 */
public class ServerModelHelper implements ServerConstants.Parameters {
   
   private static final String TAG = ServerModelHelper.class.getSimpleName();
   
   /**
    * Parses the JSON task object from the server and returns a {@link Task}.
    * 
    * @param context the current context
    * @param aTask ServerObject retrieved from the JSON response.
    * @return the task object
    */
   public static Task parseTaskFromServer(Context context, ServerObject aTask) {
      Task serverTask = null;
      final String authorId = aTask.getString("uid");
      CircusUser author = null;
      
      // The "team24life" id is matched before any lookup and mapped to a locally built default
      // user, so it never reaches the user service.
      if ("team24life".equals(authorId)) {
         author = new SystemDefaultCircusUser();
      } else if (!TextUtils.isEmpty(authorId)) {
         // Look up author
         author = CircusService.INSTANCE.getUserFromId(context, authorId);
      }

      // This covers an empty or missing uid as well as an id the user service does not know.
      if (author == null) {
         // We can't handle the task as we have no idea who wrote it
         Log.w(TAG, "Author " + authorId + " is not known, skipping task");
         // Returning null here means a task with an unknown author is dropped entirely rather than
         // kept with a placeholder author.
         return null;
      } 
      
      // At this point we have a task
      serverTask = ModelFactory.INSTANCE.createTask(aTask.getId(), null, author);
      
      // Title
      serverTask.setTextContent(aTask.getString("title"));
      // Media
      final String mediaDescriptor = aTask.getString("mediaUri");
      // Media type is only read when a media URI is present, so a task without media keeps
      // whatever type the factory gave it.
      if (!TextUtils.isEmpty(mediaDescriptor)) {
         serverTask.setMediaDescriptor(Uri.parse(mediaDescriptor));
         final String typeStr = aTask.getString("mediaType");
         // An absent type defaults to PHOTO, and an unrecognised type name falls back to UNKNOWN,
         // as in the card parser.
         try {
            serverTask.setMediaType(typeStr != null ? MediaType.valueOf(typeStr) : MediaType.PHOTO);
         } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException: ", e);
            serverTask.setMediaType(MediaType.UNKNOWN);
         }
      }
      // Location
      final JSONObject locationObject = aTask.getJSONObject("location");
      // Coordinates are set only when "lat" and "lon" are both present and numeric; otherwise
      // they are skipped.
      if (locationObject != null) {
         final String latitude = JSONUtils.safeGetString(locationObject, "lat");
         final String longitude = JSONUtils.safeGetString(locationObject, "lon");
         if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            try {
               final Double lat = Double.valueOf(latitude);
               final Double lon = Double.valueOf(longitude);
               serverTask.setLatitude(lat);
               serverTask.setLongitude(lon);
            } catch (NumberFormatException nfe) {
               Log.w(TAG, "Could not parse location: " + latitude + ", " + longitude, nfe);
            }
         }
      } 
      // Location info
      if (!TextUtils.isEmpty(aTask.getString("locationInfo"))) {
         serverTask.setLocationInfo(new LocationInfo(aTask.getString("locationInfo")));
      }
      // Due date
      final Date dueDate = convertDateFromServer(aTask, "dueDate");
      if (dueDate != null) {
         serverTask.setDueDate(dueDate.getTime());
      }
      // Reminder interval
      final String reminderIntervalStr = aTask.getString("reminderPopupInterval");
      // A malformed interval is logged and the interval is left unset instead of failing the whole
      // task.
      if (!TextUtils.isEmpty(reminderIntervalStr)) {
         try {
            serverTask.setReminderInterval(Long.parseLong(reminderIntervalStr));
         } catch (NumberFormatException nfe) {
            Log.w(TAG, "Could not parse reminder interval: " + reminderIntervalStr, nfe);
         }
      } 
      // Assignee
      serverTask.addAssignee(aTask.getString("assignedTo"));
      // Correlation ID
      serverTask.setCorrelationId(aTask.getString("correlationId"));
      // Participants/assignee data
      final String assigneeData = aTask.getString("participants");
      if (!TextUtils.isEmpty(assigneeData)) {
         serverTask.setAssigneeData(new TaskAssigneeDataImpl(assigneeData));
      }
      // Completed by
      final String completedById = aTask.getString("completedBy");
      if (!TextUtils.isEmpty(completedById)) {
         final CircusUser completedBy = CircusService.INSTANCE.getUserFromId(context, completedById);
         // An unknown completer is logged and left unset, unlike an unknown author, which rejects
         // the task.
         if (completedBy != null) {
            serverTask.setCompletedBy(completedBy);
         } else {
            Log.w(TAG, "Could not find completed by user with id " + completedById);
         }
      }
      // Completed date
      final Date completedDate = convertDateFromServer(aTask, "completedDate");
      if (completedDate != null) {
         serverTask.setCompletedDate(completedDate.getTime());
      }
      // Recurrence data
      final String recurrenceData = aTask.getString("recurrenceData");
      if (!TextUtils.isEmpty(recurrenceData)) {
         final TaskRecurrenceData recurrenceDataObj = new TaskRecurrenceDataImpl(recurrenceData);
         serverTask.setRecurrenceData(recurrenceDataObj);
      }
      // Metadata
      final String additionalMetadata = aTask.getString("additionalMetadata");
      if (!TextUtils.isEmpty(additionalMetadata)) {
         final LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
         // A null result means the metadata could not be parsed. The task is still returned, just
         // without metadata.
         if (metadata != null) {
            // the metadata should never be null. If it is, then it means that we cannot parse it. We will then
            // just not set any metadata, just log the error
            serverTask.setMetadata(metadata);
         } else {
            Log.w(TAG, "Could not parse metadata: " + additionalMetadata);
         }
      }
      // Visible
      serverTask.setVisible(!aTask.getBoolean("isExpired"));
      // Dates
      serverTask.setCreatedAt(new Date(aTask.getCreatedAt()));
      // Missing or unparsable timestamps come back as 0, so the date becomes the epoch rather than
      // null.
      serverTask.setUpdatedAt(new Date(aTask.getUpdatedAt()));
      // View date
      serverTask.setViewedDate(0);
      
      // The viewed date is reset to 0 on every parse, so any local viewed state is not carried
      // over from the server object.
      return serverTask;
   }
   
   /**
    * Parses the JSON card object from the server and returns a {@link Card}.
    * 
    * @param context the current context
    * @param aCard ServerObject retrieved from the JSON response.
    * @return the card object
    */
   public static Card parseCardFromServer(Context context, ServerObject aCard) {
      Card mCard = null;
      final String id = aCard.getId();
      
      // First, fetch the authoring user
      final String authorId = aCard.getString("uid");
      CircusUser author = null;
      if ("team24life".equals(authorId)) {
         author = new SystemDefaultCircusUser();
      } else if (!TextUtils.isEmpty(authorId)) {
         // Look up author
         author = CircusService.INSTANCE.getUserFromId(context, authorId);
      }
      
      // A card whose author cannot be resolved is dropped; callers receive null.
      if (author == null) {
         // We can't handle the card as we have no idea who wrote it
         Log.w(TAG, "Author " + authorId + " is not known, skipping card");
         return null;
      }
      
      final String text = aCard.getString("title");
      final String mediaTypeString = aCard.getString("mediaType");
      
      MediaType type;
      try {
         // A missing media type defaults to TEXT for cards, whereas tasks default to PHOTO.
         type = mediaTypeString != null ? MediaType.valueOf(mediaTypeString) : MediaType.TEXT;
      } catch (IllegalArgumentException e) {
         // The media type is not one for which we support. Treat it as unknown so that the card may
         // still be at least displayed with the text, and the media will inform the user that the
         // media type is not supported
         Log.e(TAG, "IllegalArgumentException: ", e);
         // Falling back to UNKNOWN keeps the card so its text can still be shown.
         type = MediaType.UNKNOWN;
      }
      final String mediaDescriptor = aCard.getString("mediaUri");
      final String additionalMetadata = aCard.getString("additionalMetadata");
      final String locationInfo = aCard.getString("locationInfo");
      final JSONObject locationObject = aCard.getJSONObject("location");
      // If "location" is absent, locationObject is null and both coordinates are read through
      // safeGetString.
      final String latitude = JSONUtils.safeGetString(locationObject, "lat");
      final String longitude = JSONUtils.safeGetString(locationObject, "lon");
      final String recipients = aCard.getString("participants");
      
      mCard = ModelFactory.INSTANCE.createCard(id, author, type);
      mCard.setTextContent(text);
      
      if (!TextUtils.isEmpty(mediaDescriptor)) {
         mCard.setMediaDescriptor(Uri.parse(mediaDescriptor));
      }
      if (!TextUtils.isEmpty(additionalMetadata)) {
         final LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE.parseMetadata(additionalMetadata);
         if (metadata != null) {
            // the metadata should never be null. If it is, then it means that we cannot parse it. We will then
            // just not set any metadata, just log the error
            mCard.setMetadata(metadata);
         } else {
            Log.w(TAG, "Could not parse metadata: " + additionalMetadata);
         }
      }
      // Coordinates are set only when both are present, so a card never gets just one of them.
      if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
         mCard.setLatitude(Double.valueOf(latitude));
         mCard.setLongitude(Double.valueOf(longitude));
      }
      if (!TextUtils.isEmpty(locationInfo)) {
         mCard.setLocationInfo(new LocationInfo(locationInfo));
      }
      // Recipients arrive as a JSON array encoded inside a string. An unparsable array is logged
      // and the card keeps no recipients.
      if (!TextUtils.isEmpty(recipients)) {
         JSONArray array = null;
         try {
            array = new JSONArray(recipients);
         } catch (JSONException e) {
            Log.w(TAG, "Could not parse recipients array: " + recipients, e);
         }
         if (array != null) {
            for (int i = 0; i < array.length(); i++) {
               // Every array position is passed to addRecipient, including any value
               // safeGetStringFromArray could not read.
               mCard.addRecipient(JSONUtils.safeGetStringFromArray(array, i));
            }
         }
      }
      // Dates
      mCard.setCreatedAt(new Date(aCard.getCreatedAt()));
      mCard.setUpdatedAt(new Date(aCard.getUpdatedAt()));
      // View date
      mCard.setViewedDate(0);
      // The last-updated user is set only on CardImpl instances, and it is always the card's
      // author here.
      if (mCard instanceof CardImpl) {
         ((CardImpl)mCard).setLastUpdatedBy(author);
      }
      
      return mCard;
   }
   
   /**
    * Parses the JSON comment object from the server and returns a {@link CardComment}.
    * 
    * @param context the current context
    * @param comment ServerObject retrieved from the JSON response.
    * @param cardId the ID of the card the comment belongs to
    * @return the comment object
    */
   public static CardComment parseCommentFromServer(Context context, ServerObject comment, String cardId) {
      CardComment mComment = null;
      final String commentId = comment.getId();
      
      // First, fetch the authoring user
      final String commentAuthorId = comment.getString("uid");
      CircusUser commentAuthor = null;
      if ("team24life".equals(commentAuthorId)) {
         commentAuthor = new SystemDefaultCircusUser();
      } else if (!TextUtils.isEmpty(commentAuthorId)) {
         // Look up author
         commentAuthor = CircusService.INSTANCE.getUserFromId(context, commentAuthorId);
      }
      // A comment with an unknown author is dropped; callers receive null.
      if (commentAuthor == null) {
         // We can't handle the comment as we have no idea who wrote it
         Log.w(TAG, "Comment author " + commentAuthorId + " is not known, skipping comment");
         return null;
      }
      
      final String commentText = comment.getString("title");
      final String commentMediaTypeString = comment.getString("mediaType");
      
      MediaType commentType;
      try {
         commentType = commentMediaTypeString != null ? MediaType.valueOf(commentMediaTypeString) : MediaType.TEXT;
      } catch (IllegalArgumentException e) {
         // The media type is not one for which we support. Treat it as text so that the comment may
         // still be displayed
         Log.e(TAG, "IllegalArgumentException: ", e);
         // Unlike cards, an unsupported comment media type falls back to TEXT, not UNKNOWN.
         commentType = MediaType.TEXT;
      }
      final String commentMediaDescriptor = comment.getString("mediaUri");
      final String commentAdditionalMetadata = comment.getString("additionalMetadata");
      final String commentLocationInfo = comment.getString("locationInfo");
      final JSONObject commentLocationObject = comment.getJSONObject("location");
      final String commentLatitude = JSONUtils.safeGetString(commentLocationObject, "lat");
      final String commentLongitude = JSONUtils.safeGetString(commentLocationObject, "lon");
      
      // The parent card id comes from the caller, not from the comment JSON.
      mComment = ModelFactory.INSTANCE.createComment(commentId, cardId, commentAuthor, commentType);
      
      // Set comment details
      mComment.setTextContent(commentText);
      if (!TextUtils.isEmpty(commentMediaDescriptor)) {
         mComment.setMediaDescriptor(Uri.parse(commentMediaDescriptor));
      }
      if (!TextUtils.isEmpty(commentAdditionalMetadata)) {
         final LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE.parseMetadata(commentAdditionalMetadata);
         if (metadata != null) {
            // the metadata should never be null. If it is, then it means that we cannot parse it. We will then
            // just not set any metadata, just log the error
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
      
      // Dates
      mComment.setCreatedAt(new Date(comment.getCreatedAt()));
      mComment.setUpdatedAt(new Date(comment.getUpdatedAt()));
      // View date
      mComment.setViewedDate(0);
      
      return mComment;
   }
   
   /**
    * Retrieves a date field and parses it as a server date.
    * 
    * @param obj the ServerObject
    * @param key the key of the field to retrieve
    * @return The parsed date.
    */
   public static Date convertDateFromServer(ServerObject obj, String key) {
      // Returns null for a missing or empty field and for an unparsable date, so callers must
      // null-check the result.
      Date date = null;
      final String dueDateStr = obj.getString(key);
      if (!TextUtils.isEmpty(dueDateStr)) {
         // The result is already shifted by the local time zone offset by
         // parseAndConvertServerDate.
         date = ServerObject.parseAndConvertServerDate(dueDateStr);
      }
      return date;
   }
}
