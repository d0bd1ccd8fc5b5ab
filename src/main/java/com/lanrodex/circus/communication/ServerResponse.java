/*
 * Wraps one server reply for paging. setResponseObject reads the limit, numResults, offset and
 * success fields, then keeps the "data" value, or the whole reply when "data" is absent, as either
 * a single ServerObject or a list of them. getResponseArray presents a single object as a one-item
 * list. The paging methods compare offset plus that list's size against the total to decide
 * whether another page exists, so setResponseObject must run before them. Response code, session
 * token and error fields are plain holders that callers fill in.
 */
package com.lanrodex.circus.communication;

import android.util.Log;

import com.lanrodex.circus.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
   
   private static final String TAG = ServerResponse.class.getSimpleName();
   
   /**
    * Sentinel with page -1, offset Integer.MAX_VALUE and limit 0, returned by getNextPageDetails
    * whenever hasMorePages is false.
    */
   public static final PageDetails NO_MORE_PAGES = new PageDetails(-1, Integer.MAX_VALUE, 0);
   
   protected static final String FIELD_NUM_RESULTS = "numResults";
   
   protected static final String FIELD_OFFSET = "offset";
   
   protected static final String FIELD_SUCCESS = "success";
   
   protected static final String FIELD_LIMIT = "limit";
   
   protected static final String FIELD_DATA = "data";

   protected ServerObject mResponseObject;
   
   /**
    * Starts empty and setResponseArray only appends to it, so a second call adds to the items from
    * the first.
    */
   protected List<ServerObject> mResponseArray = new ArrayList<ServerObject>();
   
   protected int mLimit;
   
   protected long mTotalResults;
   
   protected long mOffset;
   
   protected boolean mSuccess;
   
   protected int mResponseCode = 0;
   
   protected String mSessionToken;
   
   protected String mErrorMessage;
   
   protected int mErrorCode;
   
   public ServerObject getResponseObject() {
      return mResponseObject;
   }
   
   public void setResponseObject(JSONObject responseObject) {
      // A null reply leaves every field as it was; missing limit, numResults and offset fields
      // read as 0, and a missing success field reads as false.
      if (responseObject != null) {
         mLimit = JSONUtils.safeGetInt(responseObject, FIELD_LIMIT, 0);
         mTotalResults = JSONUtils.safeGetLong(responseObject, FIELD_NUM_RESULTS, 0);
         mOffset = JSONUtils.safeGetInt(responseObject, FIELD_OFFSET, 0);
         mSuccess = JSONUtils.safeGetBoolean(responseObject, FIELD_SUCCESS, false);
         
         Object data = null;
         if (responseObject.has(FIELD_DATA)) {
            try {
               data = responseObject.get(FIELD_DATA);
            } catch (JSONException e) {
               Log.e(TAG, "Could not retrieve actual data from the result.", e);
            }
         } else {
            // With no "data" field, the whole reply, paging fields included, becomes the single
            // response object.
            data = responseObject;
         }
         
         if (data instanceof JSONObject) {
            mResponseObject = new ServerObject((JSONObject) data);
         } else if (data instanceof JSONArray) {
            setResponseArray((JSONArray) data);
         } else {
            Log.w(TAG, "The response object could not be parsed:" + responseObject);
         }
            
      }
   }
   
   public List<ServerObject> getResponseArray() {
      List<ServerObject> responseArray = null;
      // The single object is used only while the list is empty; otherwise the stored list itself
      // is returned, not a copy.
      if (mResponseArray.isEmpty() && mResponseObject != null) {
         // Return the response list with the single object in it.
         responseArray = new ArrayList<ServerObject>();
         responseArray.add(mResponseObject);
      } else {
         responseArray = mResponseArray;
      }
      return responseArray;
   }

   public void setResponseArray(JSONArray responseArray) {
      for (int i = 0; i < responseArray.length(); i++) {
         JSONObject obj = null;
         try {
            obj = (JSONObject) responseArray.get(i);
         } catch (JSONException e) {
            // Items that fail to load are logged and skipped, so the list can be shorter than the
            // JSON array.
            Log.e(TAG, "Could not retrieve item at array position " + i, e);
         }
         if (obj != null) {
            mResponseArray.add(new ServerObject(obj));
         }
      }
   }

   public int getResponseCode() {
      return mResponseCode;
   }

   public void setResponseCode(int responseCode) {
      this.mResponseCode = responseCode;
   }

   public String getSessionToken() {
      return mSessionToken;
   }

   public void setSessionToken(String sessionToken) {
      this.mSessionToken = sessionToken;
   }

   public String getErrorMessage() {
      return mErrorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.mErrorMessage = errorMessage;
   }
   
   public int getPageNumber() {
      // The division is integer division, so floor has no effect: offset 45 with limit 20 gives
      // page 2. A zero limit, the default when the field is absent, gives page 0.
      if (mLimit == 0) {
         return 0;
      }
      return (int) Math.floor(mOffset / mLimit);
   }
   
   public PageDetails getNextPageDetails() {
      // Offset 40 with 20 items, limit 20 and total 100 gives page 2 + 1 = 3, offset 60 and limit
      // 20.
      return !hasMorePages() ? NO_MORE_PAGES : 
         new PageDetails(getPageNumber() + 1, mOffset + getResponseArray().size(), mLimit);
   }
   
   public boolean hasMorePages() {
      // Offset 80 plus 20 items equals a total of 100, so this is false; a missing numResults
      // leaves the total at 0, which makes it false too.
      return mOffset + getResponseArray().size() < mTotalResults;
   }
   
   public static class PageDetails {
      public PageDetails(int page, long offset, int limit) {
         this.page = page;
         this.offset = offset;
         this.limit = limit;
      }
      
      public int page;
      public long offset;
      public int limit;
   }
   
   public int getLimit() {
      return this.mLimit;
   }

   public int getErrorCode() {
      return mErrorCode;
   }

   public void setErrorCode(int errorCode) {
      this.mErrorCode = errorCode;
   }

}
