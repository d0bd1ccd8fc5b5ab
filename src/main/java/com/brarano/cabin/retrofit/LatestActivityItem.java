/*
 * Models one activity-feed entry, filled either by Gson from the notifications endpoint or from a
 * local cursor row. The payload for each type stays a raw JsonObject in data until
 * inflateDataObject turns it into the nested class that matches type and stores it in dataObject.
 * Both type and data must be set before inflating.
 */
package com.brarano.cabin.retrofit;

import android.database.Cursor;

import com.brarano.api.model.MediaType;
import com.brarano.utils.CursorUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LatestActivityItem {
  private static final String TAG = LatestActivityItem.class.getSimpleName();
  @SerializedName("_id")
  public String id;
  public String user;
  public String group;
  public Type type;
  public Date createdAt;
  public boolean read;
  /**
   * Raw payload whose shape depends on type.
   */
  public JsonObject data;
  public Object dataObject;
  public Object metadataObject;
  public boolean isNew;
  public Date updatedAt;


  public static class WelcomeNewMember {
    public User user;
    public Group group;
  }

  public static class ChatMessage {
    public Chat chat;
    public Comment comment;
    public User user;
  }

  public static class TaskHolder {
    public Task task;
    public User user;
  }

  public static class User {
    @SerializedName("_id")
    public String id;
    public String firstName;
    public String lastName;
  }

  public static class Group {
    @SerializedName("_id")
    public String id;
    public String name;
  }

  public static class Task {
    @SerializedName("_id")
    public String id;
    public String assignedTo;
    public String title;
  }

  public static class Chat {
    @SerializedName("_id")
    public String id;
    public String[] participants;
  }

  public static class Comment {
    @SerializedName("_id")
    public String id;
    public String title;
    public MediaType mediaType;
    public String mediaUri;
    public Location location;
    public String additionalMetadata;
  }

  public static class Location {
    public double lat;
    public double lon;
  }

  public enum Type {
    WELCOME_NEW_MEMBER,
    NEW_CHAT_MESSAGE,
    TASK_ASSIGNED,
    TASK_FINISHED,
    TASK_DELETED,
    TASK_CHANGED,
    ;
  }

  public LatestActivityItem() {
  }

  /**
   * Rebuilds an item from a stored row, where the data column holds the payload as JSON text that
   * is parsed back into a JsonObject. Type.valueOf throws IllegalArgumentException if the stored
   * name matches no constant, and a missing createdAt becomes the epoch (0 ms).
   */
  public LatestActivityItem(Cursor cursor, Gson gson) {
    id = CursorUtils.safeGetString(cursor, "id");
    user = CursorUtils.safeGetString(cursor, "userId");
    group = CursorUtils.safeGetString(cursor, "groupId");
    type = Type.valueOf(CursorUtils.safeGetString(cursor, "type"));
    read = CursorUtils.safeGetIntBackedBoolean(cursor, "isRead", false);
    createdAt = new Date(CursorUtils.safeGetLong(cursor, "createdAt", 0));
    data = gson.fromJson(CursorUtils.safeGetString(cursor, "data"),
        JsonObject.class);
    isNew = CursorUtils.safeGetIntBackedBoolean(cursor, "isNew", false);
  }

  /**
   * Chooses the target class from type, and the four task types all share TaskHolder, so each of
   * them yields a task plus a user. Returns this so the call can be chained right after
   * construction.
   */
  public LatestActivityItem inflateDataObject(Gson gson) {
    switch(type) {
      case WELCOME_NEW_MEMBER:
        dataObject = gson.fromJson(data, WelcomeNewMember.class);
        break;
      case NEW_CHAT_MESSAGE:
        dataObject = gson.fromJson(data, ChatMessage.class);
        break;
      case TASK_ASSIGNED:
      case TASK_CHANGED:
      case TASK_FINISHED:
      case TASK_DELETED:
        dataObject = gson.fromJson(data, TaskHolder.class);
        break;
    }
    return this;
  }
}
