/*
 * Represents a chat comment in server form and converts it into rows for the local messages table.
 * A comment decoded by Gson lacks its chat and group, so setLocalValues must run before
 * getContentValues, while from builds one from a local message with those already filled.
 * execBulkInsert then writes many such rows with one compiled statement.
 */
package com.brarano.cabin.retrofit;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.Task;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.cabin.utils.LocationUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ServerComment {
  @SerializedName("_id")
  public String id;
  public String uid;
  public String title;
  public MediaType mediaType;
  public String mediaUri;
  public Date createdAt;
  public Date updatedAt;
  public Location location;
  public String additionalMetadata;

  // local values
  private boolean hasLocalValues;
  private String groupId;
  private String chatId;

  public String getChatId() {
    return chatId;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setLocalValues(String chatId, String groupId) {
    this.chatId = chatId;
    this.groupId = groupId;
    hasLocalValues = true;
  }

  /**
   * Stops rows from being built without chat and group ids, which the server payload does not
   * include.
   */
  public ContentValues getContentValues() {
    if (!hasLocalValues) {
      throw new RuntimeException("Must call setLocalValues before retrieving ContentValues");
    }
    ContentValues cv = new ContentValues();
    cv.put("id", id);
    cv.put("author", uid);
    // Null text, media URI and metadata become empty strings, and a null media type becomes TEXT,
    // so the bulk insert's bindString calls, which reject null, receive values.
    cv.put("textContent", title == null ? "" : title);
    cv.put("mediaDescriptor", mediaUri == null ? "" : mediaUri);
    cv.put("type",
        mediaType == null ? MediaType.TEXT.toString() : mediaType.toString());

    cv.put("createdAt", createdAt.getTime());
    cv.put("updatedAt", updatedAt.getTime());

    // A missing location is stored as Task.NO_LOCATION in both columns rather than being left out.
    if (location != null) {
      cv.put("latitude", location.lat);
      cv.put("longitude", location.lon);
    } else {
      cv.put("latitude", Task.NO_LOCATION);
      cv.put("longitude", Task.NO_LOCATION);
    }
    cv.put("additionalMetadata",
        additionalMetadata == null ? "" : additionalMetadata);

    cv.put("chatId", chatId);
    cv.put("groupId", groupId);
    return cv;
  }

  /**
   * Converts a local message back into server form and fills in chatId and groupId, so
   * getContentValues works on the result.
   */
  public static ServerComment from(CabinChatMessage comment) {
    ServerComment from = new ServerComment();
    from.id = comment.getId();
    from.uid = comment.getAuthorId();
    from.title = comment.getText();
    from.mediaUri = comment.getMediaDescriptor() != null
        ? comment.getMediaDescriptor().toString() : null;
    from.mediaType = comment.getType();
    from.createdAt = new Date(comment.getCreatedAt());
    from.updatedAt = new Date(comment.getUpdatedAt());
    // The location is kept only when the coordinates pass LocationUtils.isValidLatLong. Otherwise
    // it stays null, and getContentValues later writes Task.NO_LOCATION.
    if (LocationUtils.isValidLatLong(comment.getLatitude(), comment.getLongitude())) {
      from.location = new Location();
      from.location.lat = comment.getLatitude();
      from.location.lon = comment.getLongitude();
    }
    from.additionalMetadata = comment.getMetadata() != null
        ? comment.getMetadata().toString() : null;
    from.groupId = comment.getGroupId();
    from.chatId = comment.getChatId();
    from.hasLocalValues = true;
    return from;
  }

  /**
   * Compiles the insert once and reuses it for every row, binding the thirteen values in
   * column-list order. A row whose ContentValues lacks a key or holds null for a bound column
   * makes the bind call or the unboxing fail.
   */
  public static void execBulkInsert(SQLiteDatabase db, ContentValues[] comments) {
    SQLiteStatement insert = db.compileStatement("insert into messages(id,author,textContent,mediaDescriptor,type,createdAt,updatedAt,latitude,longitude,additionalMetadata,chatId,groupId,viewedDate) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
    for(ContentValues comment : comments) {
      insert.bindString(1, comment.getAsString("id"));
      insert.bindString(2, comment.getAsString("author"));
      insert.bindString(3, comment.getAsString("textContent"));
      insert.bindString(4, comment.getAsString("mediaDescriptor"));
      insert.bindString(5, comment.getAsString("type"));
      insert.bindLong(6, comment.getAsLong("createdAt"));
      insert.bindLong(7, comment.getAsLong("updatedAt"));
      insert.bindDouble(8, comment.getAsDouble("latitude"));
      insert.bindDouble(9, comment.getAsDouble("longitude"));
      insert.bindString(10, comment.getAsString("additionalMetadata"));
      insert.bindString(11, comment.getAsString("chatId"));
      insert.bindString(12, comment.getAsString("groupId"));
      insert.bindLong(13, comment.getAsLong("viewedDate"));
      insert.execute();
    }
  }

  /**
   * Plain coordinate pair, used both by Gson and by from.
   */
  public static class Location {
    public Location() {

    }

    public Location(double lat, double lon) {
      this.lat = lat;
      this.lon = lon;
    }

    public double lat;
    public double lon;
  }
}
