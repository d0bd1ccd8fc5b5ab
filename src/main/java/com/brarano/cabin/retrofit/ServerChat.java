/*
 * Holds a chat as returned by the server together with locally known values (last poster, last
 * text, viewed date) and flattens it for the local chats table. getContentValues produces one row,
 * and execBulkInsert writes many rows through one compiled statement.
 */
package com.brarano.cabin.retrofit;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class ServerChat {
  @SerializedName("_id")
  public String id;
  public String gid;
  public Date createdAt;
  public Date updatedAt;
  protected List<String> participants;

  // local values
  private boolean hasLocalValues;
  private Date viewedDate;
  private String lastPostedUserId;
  private String lastPostedText;

  /**
   * Attaches values the server payload does not carry. Set them before getContentValues, or the
   * last-post columns are stored as empty strings.
   */
  public void setLocalValues(String lastMessageUserId, String lastMessage, Date viewedDate) {
    lastPostedUserId = lastMessageUserId;
    lastPostedText = lastMessage;
    this.viewedDate = viewedDate;
    hasLocalValues = true;
  }

  public String getLastPostedText() {
    return lastPostedText;
  }

  public String getLastPostedUserId() {
    return lastPostedUserId;
  }

  /**
   * A value of 0 stands for no viewed date.
   */
  public long getViewedDate() {
    return viewedDate != null ? viewedDate.getTime() : 0;
  }

  /**
   * Formats the participants as a JSON-style string array, or an empty string when there are none.
   */
  public String getParticipantsString() {
    String value;
    // For example, participants a and b give ["a","b"]. The length check skips the comma for the
    // first item, because at that point the buffer holds only the opening bracket.
    if (participants.isEmpty()) {
      value = new String();
    } else {
      StringBuffer sb = new StringBuffer().append("[");
      for (String user : participants) {
        if (sb.length() > 1) {
          sb.append(",");
        }
        sb.append("\"" + user + "\"");
      }
      value = sb.append("]").toString();
    }
    return value;
  }

  public ContentValues getContentValues() {
    ContentValues cv = new ContentValues();
    cv.put("id", id);
    cv.put("groupId", gid);
    cv.put("createdAt", createdAt.getTime());
    cv.put("updatedAt", updatedAt.getTime());
    cv.put("Recipients", getParticipantsString());
    cv.put("LastUpdatedBy", lastPostedUserId == null ? "" : lastPostedUserId);
    cv.put("text", lastPostedText == null ? "" : lastPostedText);
    return cv;
  }

  /**
   * Compiles the insert once, then for each row rebinds all eight placeholders in the order of the
   * column list and executes it.
   */
  public static void execBulkInsert(SQLiteDatabase db, ContentValues[] chats) {
    SQLiteStatement insert = db.compileStatement("insert into chats(id,text,createdAt,updatedAt,Recipients,LastUpdatedBy,groupId,viewedDate) values (?,?,?,?,?,?,?,?)");
      for (ContentValues chat:chats) {
        insert.bindString(1, chat.getAsString("id"));
        insert.bindString(2, chat.getAsString("text"));
        insert.bindLong(3, chat.getAsLong("createdAt"));
        insert.bindLong(4, chat.getAsLong("updatedAt"));
        insert.bindString(5, chat.getAsString("Recipients"));
        insert.bindString(6, chat.getAsString("LastUpdatedBy"));
        insert.bindString(7, chat.getAsString("groupId"));
        insert.bindLong(8, chat.getAsLong("viewedDate"));
        insert.execute();
      }
  }
}
