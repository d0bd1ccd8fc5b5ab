package com.lanrodex.circus.communication;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a generic object retrieved from the server API.
 */
public class ServerObject {
   
   private static final String TAG = ServerObject.class.getSimpleName();
   
   /**
    * This SimpleDateFormat is shared and static. SimpleDateFormat is not thread-safe, so
    * parses through it must synchronize on it.
    */
   @SuppressLint("SimpleDateFormat")
   protected static final SimpleDateFormat SERVER_DATE_PARSER 
      = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'S'Z'");
   
   protected JSONObject mObject;
   
   /**
    * Wraps a JSON object retrieved from the server.
    * 
    * @param object the Json object retrieved from a server response.
    */
   public ServerObject(JSONObject object) {
      mObject = object;
      
      // A null object is rejected immediately, so every other method may dereference mObject
      // without checks.
      if (mObject == null) {
         throw new RuntimeException("Attempted to create a server object with a non-existent JSON object");
      }
   }
   
   /**
    * Retrieves the ID for the object.
    * @return the ID of the object.
    */
   public String getId() { 
      String id = null;
      try {
         id = mObject.getString("_id");
      } catch (JSONException e) {
         Log.e(TAG, "Could not retrieve ID from JSON: " + mObject.toString());
      }
      // Null when "_id" is missing or unreadable; the error is logged, not thrown.
      return id;
   }
   
   /**
    * Retrieves the created date for the object.
    * @return the created date of the object, in ms since Jan 1, 1970 
    */
   public long getCreatedAt() {
      // Stays 0 when the field is absent or the date cannot be parsed.
      long createTime = 0;
      if (mObject.has("createdAt")) {
         String dateStr = null;
         try {
            dateStr = mObject.getString("createdAt");
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve created date from JSON: " + mObject.toString());
         }
         // When getString throws, dateStr stays null; the parser logs a warning and returns null
         // for it.
         Date createDate = parseAndConvertServerDate(dateStr);
         if (createDate != null) {
            createTime = createDate.getTime();
         }
      }
      return createTime;
   }
   
   /**
    * Retrieves the updated date for the object.
    * @return the updated date of the object, in ms since Jan 1, 1970 
    */
   public long getUpdatedAt() {
      long updateTime = 0;
      if (mObject.has("updatedAt")) {
         String dateStr = null;
         try {
            dateStr = mObject.getString("updatedAt");
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve updated date from JSON: " + mObject.toString());
         }
         Date updateDate = parseAndConvertServerDate(dateStr);
         if (updateDate != null) {
            updateTime = updateDate.getTime();
         }
      }
      return updateTime;
      
   }
   
   /**
    * Checks if the given field exists in the response object. Note: some fields may be NULL.
    * @param key The field to retrieve.
    * @return whether the field exists or not.
    */
   public boolean hasField(String key) {
      return mObject.has(key);
   }
   
   /**
    * Gets a string field from the response object.
    * @param key The field to retrieve.
    * @return A string containing the field if it exists, null otherwise.
    */
   public String getString(String key) {
      // Returns null for an absent key. A present JSON null comes back from org.json's getString
      // as the text "null", not as null.
      String value = null;
      if (mObject.has(key)) {
         try {
            value = mObject.getString(key);
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve string field " + key + " from JSON: " + mObject.toString());
         }
      }
      return value;
   }

   /**
    * Gets a boolean field from the response object.
    * @param key The field to retrieve.
    * @return A boolean representing the field if it exists, false otherwise.
    */
   public boolean getBoolean(String key) {
      boolean value = false;
      if (mObject.has(key)) {
         try {
            // Only the string "true" counts. JSON true is also read as "true", while any other
            // value, including "1", gives false.
            value = "true".equals(mObject.getString(key));
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve string field " + key + " from JSON: " + mObject.toString());
         }
      }
      return value;
   }

   /**
    * Gets a JSON array from the response object.
    * @param key The field to retrieve.
    * @return A JSON array representing the field if it exists, null otherwise.
    */
   public JSONArray getJSONArray(String key) {
      JSONArray array = null;
      if (mObject.has(key)) {
         try {
            array = mObject.getJSONArray(key);
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve array " + key + " from JSON: " + mObject.toString());
         }
      }
      return array;
   }

   /**
    * Gets a JSON object from the response object.
    * @param key The field to retrieve.
    * @return A JSON object representing the field if it exists, null otherwise.
    */
   public JSONObject getJSONObject(String key) {
      JSONObject object = null;
      if (mObject.has(key)) {
         try {
            object = mObject.getJSONObject(key);
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve JSON object" + key + " from JSON: " + mObject.toString());
         }
      }
      return object;
   }
   
   /**
    *  Retrieves a list of {@link ServerObject}s from the JSON response.
    *  @param key the field to retrieve.
    * @return The list of {@link ServerObject}. This is guaranteed to be a non-null object (list may be empty).
    */
   public List<ServerObject> getList(String key) {
      final List<ServerObject> array = new ArrayList<ServerObject>();
      if (mObject.has(key)) {
         JSONArray innerArray = null;
         try {
            innerArray = mObject.getJSONArray(key);
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve array " + key + " from JSON: " + mObject.toString());
            // A key holding a non-array returns an empty list, not null.
            return array;
         }
         
         for (int i = 0; i < innerArray.length(); i++) {
            try {
               // Elements that are not objects are logged and skipped, so the list can be shorter
               // than the array.
               array.add(new ServerObject(innerArray.getJSONObject(i)));
            } catch (JSONException e) {
               Log.e(TAG, "Could not retrieve JSON object at array position " + i + ": " + mObject.toString());
            }
         }
      }
      return array;
   }

         
   /**
    *  Retrieves a list of strings from the JSON response.
    *  @param key the field to retrieve.
    * @return The list of strings. This is guaranteed to be a non-null object (list may be empty).
    */
   public List<String> getStringList(String key) {
      final List<String> array = new ArrayList<String>();
      if (mObject.has(key)) {
         JSONArray innerArray = null;
         try {
            innerArray = mObject.getJSONArray(key);
         } catch (JSONException e) {
            Log.e(TAG, "Could not retrieve array " + key + " from JSON: " + mObject.toString());
            return array;
         }
         
         for (int i = 0; i < innerArray.length(); i++) {
            try {
               array.add(innerArray.getString(i));
            } catch (JSONException e) {
               Log.e(TAG, "Could not retrieve string at array position " + i + ": " + mObject.toString());
            }
         }
      }
      return array;
   }
   
   @Override
   public String toString() {
      return mObject.toString();
   }

   /**
    * Parses a string representing a server date, and converts the resulting value to be in the user's current time zone.
    * @param serverDateString the server date string to parse.
    * @return the {@link java.util.Date} representing the server date in the user's local time zone, or null if it
    * could not be parsed.
    */
   public static Date parseAndConvertServerDate(String serverDateString) {
      Date date = null;
      if (TextUtils.isEmpty(serverDateString)) {
         Log.w(TAG, "Empty created date retrieved from server.");
      } else {
         try {
            // ParseException is caught, but a null from convertUTCToLocalTime cannot occur here
            // because parse never returns null.
            final Date parsed;
            synchronized (SERVER_DATE_PARSER) {
               parsed = SERVER_DATE_PARSER.parse(serverDateString);
            }
            date = convertUTCToLocalTime(parsed);
         } catch (ParseException e) {
            Log.w(TAG, "Could not parse created date retrieved from server: " + serverDateString);
         }
      }
      return date;
   }
   
   /**
    * Converts the given date in UTC time to the user's current local time zone.
    * @param utcTime a Date expressed in UTC time.
    * @return a Date instance expressed in the user's local time zone (so that, if printed out, would show the same date/time
    * as the input utcTime value).
    */
   public static Date convertUTCToLocalTime(Date utcTime) {
      Date localTime = null;
      if (utcTime == null) {
         localTime = null; 
      } else {
         // The offset is taken at the instant being converted, so daylight saving is applied per
         // date. Example: at UTC+2, 10:00 becomes 12:00.
         final int offset = TimeZone.getDefault().getOffset(utcTime.getTime());
         // The result is a shifted instant, not a true time zone conversion. Converting twice adds
         // the offset twice.
         localTime = new Date(utcTime.getTime() + offset);
      }
      return localTime;
   }
}
