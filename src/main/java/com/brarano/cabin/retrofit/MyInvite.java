/*
 * Holds a pending group invite as received from the server and maps it to and from a flat local
 * row, splitting the nested group and inviter into their own prefixed columns.
 */
package com.brarano.cabin.retrofit;

import android.content.ContentValues;
import android.database.Cursor;

import com.brarano.utils.CursorUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class MyInvite {
  @SerializedName("_id")
  public String id;
  public Group group;
  public User invitedBy;
  public Date createdAt;
  public Date updatedAt;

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

  public MyInvite() {

  }

  /**
   * Reads the flat columns back into newly created nested objects, and absent timestamps default
   * to 0, which gives epoch dates.
   */
  public MyInvite(Cursor cursor) {
    group = new Group();
    invitedBy = new User();

    group.id = CursorUtils.safeGetString(cursor, "groupId");
    group.name = CursorUtils.safeGetString(cursor, "groupName");

    invitedBy.id = CursorUtils.safeGetString(cursor, "userId");
    invitedBy.firstName = CursorUtils.safeGetString(cursor, "userFirstName");
    invitedBy.lastName = CursorUtils.safeGetString(cursor, "userLastName");

    id = CursorUtils.safeGetString(cursor, "id");
    createdAt = new Date(CursorUtils.safeGetLong(cursor, "createdAt", 0));
    updatedAt = new Date(CursorUtils.safeGetLong(cursor, "updatedAt", 0));
  }

  /**
   * Writes the same column names the cursor constructor reads, so the two stay in step. A null
   * updatedAt is stored as 0, which matches the cursor constructor's default.
   */
  public ContentValues getContentValues() {
    final ContentValues invitesCv = new ContentValues(7);
    invitesCv.put("id", id);

    invitesCv.put("createdAt", createdAt.getTime());
    invitesCv.put("updatedAt", updatedAt == null ? 0 : updatedAt.getTime());
    invitesCv.put("groupId", group.id);
    invitesCv.put("groupName", group.name);
    invitesCv.put("userId", invitedBy.id);
    invitesCv.put("userFirstName", invitedBy.firstName);
    invitesCv.put("userLastName", invitedBy.lastName);
    return invitesCv;
  }
}
