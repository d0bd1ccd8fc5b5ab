/*
 * Keeps the logged-in user's profile and the group's member list in step between a remote server
 * and the local content provider. synchronizeDirty pushes the current user's row as a PUT when it
 * is flagged dirty, then clears the flag on success. synchronizeNewServerItems fetches all members
 * and stores each through addUserToContentProvider, records battery levels and others' last
 * locations, refreshes weekly distances, replaces invitees and flags removed members. Both read
 * mCurrentUser without a null check, so they depend on canSynchronize having set it first. A
 * cancelled sync makes them return the count reached so far.
 */
package com.lanrodex.circus.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.communication.ServerConstants;
import com.lanrodex.circus.communication.ServerObject;
import com.lanrodex.circus.communication.ServerResponse;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.Location;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.CircusUserImpl;
import com.lanrodex.circus.models.impl.FamilyMovementMetadata;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.JSONUtils;
import com.lanrodex.circus.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class UsersSynchronizer extends AbstractSynchronizer implements Synchronizer {
  private static final String TAG = UsersSynchronizer.class.getSimpleName();
  
  public UsersSynchronizer(Context context) {
    super(context);
  }
  
  @Override
  protected boolean canSynchronize() {
    // Stays false unless the context is still reachable and a user is known, either already held
    // or rebuilt from the stored login id.
    boolean canSync = false;
    
    // Both the holder and the context it refers to can be missing, and either case leaves canSync
    // false.
    if (mContext == null) {
      Log.w(getTag(), "Could not perform synchronization as context no longer exists.");
    } else {
      Context context = mContext.get();
      
      if (context != null) {
        // With no user loaded, a user holding only the id from preferences is enough to sync; an
        // empty or missing id blocks the sync.
        if (mCurrentUser == null) {
          String id = PreferenceUtils.getLoggedInId(context);
          
          if (!TextUtils.isEmpty(id)) {
            logD("Loaded user from preference as it does not exist in database yet.");
            mCurrentUser = new CircusUserImpl(id);
            canSync = true;
          }
        } else {
          canSync = true;
        }
      }  
    }
    
    return canSync;
  }

  @Override
  public String getSynchronizationPreference() {
    // Preference key handed to the base class for this synchronizer's last-sync record.
    return "UsersLastSync";
  }

  /**
   * Columns read back by name in synchronizeDirty; each has to be listed here for CursorUtils to
   * find it.
   */
  public static final String[] USER_PROJECTION = new String[] {
    "id",
    "email",
    "nickName",
    "role",
    "profilePhoto",
    "isSharingData",
  };
  
  /**
   * The trailing space lets DIRTY_USER_SELECTION append "AND ..." to give "id = ? AND isDirty = ?
   * ".
   */
  public static final String GENERAL_USER_SELECTION = "id = ? ";
  public static final String DIRTY_USER_SELECTION = GENERAL_USER_SELECTION + "AND isDirty = ? ";
  
  @Override
  protected int synchronizeDirty(SynchronizeAction action) {
    Context context = mContext.get();
    
    // A context that is no longer reachable yields 0 items and no query.
    if (context == null) {
      return 0;
    }
    
    int synchronized_items = 0;
    
    // Dirty is matched as the string "1". The same args are reused for updateDirtyFlag, so only
    // this user's row that is still dirty gets cleared.
    String[] selectionArgs = new String[]{ mCurrentUser.getId(), String.valueOf(1) };
    Cursor currentUserQuery = null;
    
    try {
      currentUserQuery = context.getContentResolver()
          .query(CircusContentContract.Users.CONTENT_URI, USER_PROJECTION, 
                            DIRTY_USER_SELECTION, selectionArgs, null);
      
      // No dirty row for this id means nothing to push and 0 is returned.
      if (currentUserQuery != null && currentUserQuery.moveToFirst()) {
        // a user query should only contain a single user object, since it is only querying for a
        // single user id.
        
        if (!isCancelled()) {
          String email = CursorUtils.safeGetString(currentUserQuery, "email");
          String nickname = CursorUtils.safeGetString(currentUserQuery, "nickName");
          
          String role = CursorUtils.safeGetString(currentUserQuery, "role");

          String profilePhotoUri = CursorUtils.safeGetString(currentUserQuery, "profilePhoto");
          boolean isSharingLocation = CursorUtils.safeGetIntBackedBoolean(currentUserQuery,
              "isSharingData", true);
          
          // Server keys differ from column names: nickName becomes nickname, profilePhoto becomes
          // profilePhotoUri and isSharingData becomes isSharingLocation.
          Hashtable<String, String> updates = new Hashtable<String, String>();
          updates.put("email", email);
          
          // An empty nickname is left out of the request instead of being sent as an empty value.
          if (!TextUtils.isEmpty(nickname)) {
            updates.put("nickname", nickname);
          }
          
          // canSyncUrlToServer comes from the base class; a rejected URI is still sent, but as an
          // empty string.
          if (!canSyncUrlToServer(profilePhotoUri)) {
            // scrub profile photo if it cannot be synced onto server.
            profilePhotoUri = "";
          }
          
          updates.put("profilePhotoUri", profilePhotoUri);
          updates.put("role", role);
          // The flag goes over the wire as the text "true" or "false".
          updates.put("isSharingLocation",
              (isSharingLocation ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
          
          if (!updates.isEmpty()) {
            ServerResponse responseObj = executeSync(context, ServerConstants.Urls.MY_PROFILE, updates,
                ServerConstants.Action.PUT);
            
            // Only a 200 with a body clears the dirty flag and counts one item. Other non-401
            // codes leave the row dirty, so the next run selects it again.
            switch (responseObj.getResponseCode()) {
              case 200:
                ServerObject resultObj = responseObj.getResponseObject();
                
                if (resultObj != null) {
                  // Stores the server's updatedAt with the cleared flag, using the same selection
                  // as the query.
                  Cache.INSTANCE.updateDirtyFlag(context, CircusContentContract.Users.CONTENT_URI,
                    DIRTY_USER_SELECTION, selectionArgs, false, resultObj.getUpdatedAt());
                  synchronized_items++;
                } else {
                  Log.w(TAG, "User update was successful, but no return object was returned.");
                }
                
                break;
                
              case 401:
                Log.i(TAG, "Session has expired.  Sending user to login screen.");
                // The exception leaves the method, but the finally block still closes the cursor.
                throw new SessionExpiredException();
                
              default:
                Log.w(TAG, "Could not put user updates onto server.");
                break;
            }
          }
        } else {
          logV("Terminating synchronization of dirty items as sync was cancelled.");
        }
      }
    } finally {
      // Closing in finally releases the cursor on cancellation, exceptions and normal returns
      // alike.
      if (currentUserQuery != null) {
        currentUserQuery.close();
      }
    }
    
    // At most one row is selected, so the result is 0 or 1.
    return synchronized_items;
  }
  
  @Override
  protected int synchronizeNewServerItems(SynchronizeAction action) {
    Context context = mContext.get();
    
    if (context == null) {
      return 0;
    }
    
    int synchronized_items = 0;
    
    ServerResponse responseObj = executeSync(context, ServerConstants.Urls.GET_MEMBERS, null,
                                       ServerConstants.Action.GET);
        
    // A missing response body is logged and 0 is returned, so invitees, removals and distances are
    // all skipped.
    ServerObject allMembers = responseObj.getResponseObject();
    
    if (allMembers == null) {
      Log.w(TAG, "No group members found, not even oneself.");
    } else {
      List<ServerObject> realMembers = allMembers.getList("members");
      
      int insertedUserLocations = 0;
      
      boolean updatedSelf = false;
      
      // Each member is stored first, then cancellation is checked, so the member being handled may
      // already be written when the loop stops.
      for (ServerObject user : realMembers) {
        // all members are added as regular users here; removed members are flagged later in
        // the sync.
        CircusUser insertedUser = addUserToContentProvider(context, user, UserState.NORMAL);
        
        if (isCancelled()) {
          logV("Terminating synchronization of new group members as sync was cancelled.");
          
          return synchronized_items;
        }
        
        // addUserToContentProvider returns null for unchanged rows, so only real inserts or
        // updates are counted.
        if (insertedUser != null) {
          synchronized_items++;
        }
        
        JSONObject lastLocation = user.getJSONObject("lastLocation");
        
        // -1 is stored when there is no lastLocation or no batteryLevel text; for example "0.85"
        // is stored as 0.85f.
        float batteryValue = -1;
        if (lastLocation != null) {
          String batteryValueString = JSONUtils.safeGetString(lastLocation, "batteryLevel");
          // Make sure batteryValueString isn't empty or a number will fail to parse
          if (!TextUtils.isEmpty(batteryValueString)) {
            batteryValue = Float.valueOf(batteryValueString);
          }
        }
        
        // Runs for every member, oneself included.
        Cache.INSTANCE.updateBatteryLevel(context, user.getId(), batteryValue);
        logD(user.getId() + "'s battery level updated in database.");
        
        // For oneself only preferences are updated; the last-location block below runs only for
        // other members.
        if (mCurrentUser.getId().equals(user.getId())) {
          // user is oneself.  load any preferences into memory.
          updatedSelf = true;
          
          SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context);
          SharedPreferences.Editor edit = prefs.edit();
          
          // get foursquare status
          if (!TextUtils.isEmpty(user.getString("foursquareId"))) {
            // The flag is set when a foursquareId is present and removed otherwise, so an account
            // without one does not keep an earlier true value.
            edit.putBoolean("AccountFoursquare", true);
            Log.i(TAG, "Enabling Foursquare state for current user");
          } else {
            edit.remove("AccountFoursquare");
          }
          
          edit.commit();
        } else {
          // A bare id-only user lets the location be written even when the profile row itself was
          // in sync.
          if (insertedUser == null) {
            // attempt to update last location even if the user itself was unchanged.
            insertedUser = new CircusUserImpl(user.getId());
          }
          
          if (lastLocation != null) {
            String lat = JSONUtils.safeGetString(lastLocation, "lat");
            String lng = JSONUtils.safeGetString(lastLocation, "lon");
            String locationName = JSONUtils.safeGetString(lastLocation, "label");
            String locationDateString = JSONUtils.safeGetString(lastLocation, "updatedAt");
            
            Date updatedAt = ServerObject.parseAndConvertServerDate(locationDateString);
            
            // A missing date or one at epoch zero falls back to the member's own updatedAt.
            if (updatedAt == null || updatedAt.getTime() == 0) {
              updatedAt = new Date(user.getUpdatedAt());
            }
            
            // Both coordinates are required; the label may be empty.
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
              // Non-numeric coordinates raise NumberFormatException, which is caught here so that
              // only this member's location is skipped.
              try {
                Location lastUserLocation = ModelFactory.INSTANCE.createLocation(
                    Double.valueOf(lat), Double.valueOf(lng), updatedAt,
                    Location.CircusLocationProvider.SyncFromServer);
                
                Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateLastLocation(context,
                    insertedUser, locationName, lastUserLocation, Cache.CacheUpdateOptions.DEFAULT);
                
                // IN_SYNC means the stored location already matched and is not counted.
                if (result != Cache.QueryResult.IN_SYNC) {
                  logD(insertedUser.getId() + "'s location updated in database.");
                  insertedUserLocations++;
                }
              } catch (NumberFormatException nfe) {
                Log.w(TAG, "Could not parse location data for user: ", nfe);
              }
            }
          }
        }
      }
      
      if (insertedUserLocations > 0) {
        logD(insertedUserLocations + " location entries updated from server.");
      }
      
      // The else branch also runs when oneself was not in the member list, even if the application
      // is a CircusApplication.
      if (updatedSelf && context.getApplicationContext() instanceof CircusApplication) {
        // refresh current user in application context.
        ((CircusApplication) context.getApplicationContext()).refreshCachedCurrentUser();
      } else {
        Log.w(TAG, "Could not refresh current user as application context was not CircusApplication");
      }
      
      // Issues its own GET; its outcome does not change synchronized_items.
      addCurrentDistanceToUserData(context);
      
      // now that we have all members loaded in, clear out any existing invitees and add in new ones.
      String[] selectionArgs = new String[] { String.valueOf(1) };
      // All invitee rows are deleted and then rebuilt from the server list, so invitees the server
      // no longer reports disappear. The deleted count is only logged.
      int inviteesDeleted = context.getContentResolver().delete(CircusContentContract.Users.CONTENT_URI,
                                                    "isInvited = ?",
                                                    selectionArgs);
      
      if (inviteesDeleted > 0) {
        logD(inviteesDeleted + " invitees cleared");
      }
      
      List<ServerObject> invitees = allMembers.getList("invitees");
      
      for (ServerObject user : invitees) {
        CircusUser insertedUser = addUserToContentProvider(context, user, UserState.INVITED);
        
        if (insertedUser != null) {
          synchronized_items++;
        }
        
        // Unlike the member loop, cancellation is checked after counting, so the last inserted
        // invitee is included in the returned total.
        if (isCancelled()) {
          logV("Terminating synchronization of removed group members as sync was cancelled.");
          
          return synchronized_items;
        }
      }
      
      // finally, find all removed members and flag them as removed.
      List<String> removedMembers = allMembers.getStringList("removedMembers");
      
      // A null or empty list skips the batch, leaving the count unchanged.
      if (removedMembers != null && !removedMembers.isEmpty()) {
        String removedSelection = GENERAL_USER_SELECTION;
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        for (String removedMember : removedMembers) {
          if (TextUtils.isEmpty(removedMember)) {
            continue;
          }
          
          // Each non-empty id becomes one update setting isRemoved to 1 on rows matching that id.
          ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CircusContentContract.Users.CONTENT_URI)
              .withSelection(removedSelection, new String[] { String.valueOf(removedMember) })
              .withValue("isRemoved", 1);
          
          ops.add(builder.build());
        }
        
        try {
          // Any exception from the batch is logged and nothing is added to the count.
          context.getContentResolver().applyBatch("com.brarano.cabin.content", ops);
          synchronized_items += removedMembers.size();
        } catch (Exception e) {
          Log.e(TAG, "Could not set removed users on batch items.", e);
        }
        
        // Returning here gives the same value as falling through to the end.
        if (isCancelled()) {
          logV("Terminating synchronization of removed members as sync was cancelled.");
          
          return synchronized_items;
        }
      }
    }
    
    return synchronized_items;
  }
  
  /**
   * Chooses which of the invited and removed flags addUserToContentProvider sets; NORMAL clears
   * both.
   */
  protected enum UserState {
    NORMAL,
    INVITED,
    REMOVED
  }
  
  /**
   * Converts a server member into a CircusUserImpl and writes it through Cache. It may also record
   * the admin id in shared preferences, which happens even if the sync is cancelled afterwards.
   */
  protected CircusUser addUserToContentProvider(Context context, ServerObject user, UserState state) {
    // returns null if the user was unchanged or the synchronization was cancelled.
    CircusUserImpl convertedUser = new CircusUserImpl(user.getId());
    
    convertedUser.setEmail(user.getString("email"));
    
    String nickname = user.getString("nickname");
    convertedUser.setNickname(nickname);
    
    String role = user.getString("role");
    
    // Only the exact strings "@mom@" and "@dad@" set a role; any other value leaves the role unset
    // on the new object.
    if ("@mom@".equals(role)) {
      convertedUser.setRole(CircusUser.Role.MOM);
    } else if ("@dad@".equals(role)) {
      convertedUser.setRole(CircusUser.Role.DAD);
    }
    
    String profilePhotoUrl = user.getString("profilePhotoUri");
    
    // A null URL leaves the photo unset; any other string is parsed as given.
    if (profilePhotoUrl != null) {
      convertedUser.setProfilePhotoUri(Uri.parse(profilePhotoUrl));
    }
    
    convertedUser.setInvitedState(state == UserState.INVITED);
    convertedUser.setRemovedState(state == UserState.REMOVED);
    
    convertedUser.setFrozenState(user.getBoolean("isFrozen"));
    
    if (user.getBoolean("isAdmin")) {
      SharedPreferences prefs = PreferenceUtils.getMultiProcessAwarePreferences(context);
      
      // Writes only when the stored admin id differs, so repeated syncs avoid redundant commits; a
      // non-admin member never clears the stored id.
      if (!convertedUser.getId().equals(prefs.getString("StateAdminUserId", null))) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("StateAdminUserId", convertedUser.getId());
        
        Log.i(TAG, "setting admin user to " + convertedUser.getId());
        
        edit.commit();
      }
    }
    
    // A member without the field is treated as sharing, so the stored value becomes true.
    if (user.hasField("isSharingLocation")) {
      convertedUser.setSharingData(user.getBoolean("isSharingLocation"));
    } else {
      convertedUser.setSharingData(true);
    }
    
    convertedUser.setUpdatedAt(new Date(user.getUpdatedAt()));
    
    // Cancellation is checked just before the database write, so a cancelled sync stores nothing
    // for this member.
    if (isCancelled()) {
      convertedUser = null;
      logV("Terminating before storing user in database as synchronization is cancelled.");
    } else {
      Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateUser(context, convertedUser,
                                                                   Cache.CacheUpdateOptions.DEFAULT);
      
      // IN_SYNC means nothing changed; returning null keeps callers from counting the member.
      if (result != Cache.QueryResult.IN_SYNC) {
        logD(convertedUser.getId() + " updated in database: " + result);
      } else {
        convertedUser = null;
      }
    }
    
    return convertedUser;
  }
  
  /**
   * Fetches the current week's movement, converts it to per-user totals in metres, and writes them
   * in one batch to the WeeklyDistance column of UserData rows selected by user id.
   */
  private void addCurrentDistanceToUserData(Context context) {
    ServerResponse responseObj = executeSync(context, ServerConstants.Urls.CURRENT_WEEK_MOVEMENT, null,
        ServerConstants.Action.GET);
    
    ServerObject obj = responseObj.getResponseObject();
    
    if (obj == null) {
      Log.w(TAG, "No distance values returned for current week");
    } else {
      // The cast expects parseMetadata to return FamilyMovementMetadata for this payload.
      FamilyMovementMetadata metadata = (FamilyMovementMetadata) ModelFactory.INSTANCE
          .parseMetadata(obj.toString());
      
      List<FamilyMovementMetadata.PersonMovementData> dataSet = metadata.getData();
      
      ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>();
      
      for (FamilyMovementMetadata.PersonMovementData data : dataSet) {
        String id = data.getPerson();
        
        double distance = data.getTotalDistance(FamilyMovementMetadata.MovementUnit.Metres);
        
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CircusContentContract.UserData.CONTENT_URI)
                            .withSelection("user = ?", new String[] { id } )
                            .withValue("WeeklyDistance", distance);
        
        updates.add(builder.build());
      }
      
      try {
        ContentProviderResult[] results = context.getContentResolver().applyBatch(
            "com.brarano.cabin.content", updates);
        
        // Each update targets one user's row, so a count other than 1 (for example 0 when no row
        // has that id) is logged with its index.
        for (int i = 0; i < results.length; i++) {
          if (results[i].count != 1) {
            Log.w(TAG, "Failure updating distance for URI: " + i + " " + results[i].uri);
          }
        }
        
      } catch (RemoteException e) {
        Log.e(TAG, "RemoteException updating user distance data: ", e);
      } catch (OperationApplicationException e) {
        Log.e(TAG, "OperationAppicationException updating user distance data: ", e);
      }
    }
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected String getSyncStartedBroadcast() {
    // Action string the base class uses for the broadcast sent when a user sync starts.
    return "com.lanrodex.circus.UserSyncStarted";
  }

  @Override
  protected String getSyncCompleteBroadcast() {
    // Action string the base class uses for the broadcast sent when a user sync finishes.
    return "com.lanrodex.circus.UserSyncComplete";
  }
}
