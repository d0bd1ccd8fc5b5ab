package com.brarano.cabin.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.brarano.api.model.provider.CabinContractHelper;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v2.BasicApiResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.CabinUserLocation;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.model.UserDeviceData;
import com.brarano.api.v2.model.impl.CabinUserImpl;
import com.brarano.api.v2.model.impl.CabinUserLocationImpl;
import com.brarano.api.v2.routes.CabinUsersEdit;
import com.brarano.api.v2.routes.CabinUsersList;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;
import java.util.UUID;

public class CabinUserSynchronizer extends AbstractCabinSynchronizer  {
    private static final String TAG = CabinUserSynchronizer.class.getSimpleName();

    public CabinUserSynchronizer(Context context) {
        super(context);
    }

    @Override
    protected String getTag() { return TAG; }

    @Override
    protected String getSynchronizationPreference() { return "UsersLastSync"; }

    /**
     * Pushes the logged in user's local details to the server.
     * ONLY updates the details of the logged in user.
     * @param action
     * @return 1 if the user was pushed and marked clean, 0 otherwise.
     */
    @Override
    protected int synchronizeDirty(Context context, SynchronizeAction action) {
        int count = 0;

        // Ensure user is logged in
        String userId = CurrentUserHelper.getCurrentUserId(context);
        // Nothing can be pushed without a logged in user; 0 is returned.
        if(TextUtils.isEmpty(userId)) {
            Log.w(TAG, "No current user ID to sync data for.");
            return count;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    CircusContentContract.Users.CONTENT_URI,
                    null, // projection
                    "id = ? ", // selection by user ID
                    new String[] {
                            userId
                    }, // selection args
                    "_id ASC LIMIT 1"); // sort order
            if (cursor != null && cursor.getCount() > 0) {
                // Should only be one user in this table anyway.
                if(cursor.moveToFirst()) {
                    // Push update to server
                    CabinUser user = new CabinUserImpl(cursor);
                    CabinUsersEdit request = new CabinUsersEdit(context, user);
                    BasicApiResponse<Boolean> response = request.sendRequest(CabinRequestFacade.getInstance());
                    // The row is marked clean only after the server confirms; a null or false
                    // result leaves it dirty for the next run.
                    if(response != null && response.getResult() != null && response.getResult()) {
                        ContentValues values = new ContentValues();
                        values.put("isDirty", Integer.valueOf(0));

                        // Update not dirty
                        int updateCount = context.getContentResolver().update(
                                CircusContentContract.Users.CONTENT_URI,
                                values,
                                "id = ? ", // selection clause
                                new String[]{userId});
                        // Counts as pushed only if the clean flag was written to at least one row.
                        if(updateCount > 0) {
                            count++;
                        }
                    }
                }
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        return count;
    }

    /**
     * Persist all the items downloaded from server
     */
    @Override
    protected int synchronizeNewServerItems(final Context context, SynchronizeAction action) {
        long downloadStart = System.currentTimeMillis();

        // Only users changed since the last successful sync are requested.
        CabinUsersList request = new CabinUsersList(context, mLastUpdateDate);

        BasicApiResponse<ArrayList<CabinUser>> response = request.sendRequest(CabinRequestFacade.getInstance());
        int count = 0;
        if(response != null && response.getResult() != null && !response.getResult().isEmpty()) {
            // This should be the request time without parsing data
            this.showTiming(downloadStart, "Downloaded all users from server.");
            long start = System.currentTimeMillis();

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            persistCabinUsers(context, response.getResult(), operations);
            // All user, device and location operations are applied in one batch; the returned
            // count is taken as the number of synchronized items.
            count = applyBatchOperations(context, operations);
            this.showTiming(start, "Stored all downloaded users.");
            this.showTiming(downloadStart, "Completed initial sync of users.");
        } else {
            Log.w(TAG, "Empty response returned when retrieving users");
            // An empty list is also flagged as a sync error, not only a failed request.
            mHasSyncError = true;
        }
        return count;
    }

    /**
     * Persist updated user objects to the app database.
     * If the user is logged in and exists in the database, the caller must sync dirty database values BEFORE calling this method!
     * Otherwise changes to the user may be lost!
     */
    public static void persistCabinUsers(Context context, ArrayList<CabinUser> users, ArrayList<ContentProviderOperation> operations) {
        // Only logged; a null context still reaches the lookups below.
        if(context == null) {
            Log.w(TAG, "No context available to persist Cabin users.");
        }

        String currentUserId = CurrentUserHelper.getCurrentUserId(context);
        if(TextUtils.isEmpty(currentUserId)) {
            Log.w(TAG, "No user is logged in.  Cannot persist data.");
            return;
        }

        if(users == null || users.isEmpty()) {
            Log.d(TAG, "No users to persist.");
            return;
        }

        for(CabinUser user : users) {
            // Existence is checked against the database before the batch runs, so two entries with
            // the same ID in one response both become inserts.
            final boolean exists = CabinContractHelper.doesIdExist(
                    context,
                    CircusContentContract.Users.CONTENT_URI,
                    user.getId());

            ContentValues values = getDefaultContentValuesForUser(user);

            // Add update operation to the list
            if(exists) {
                operations.add(
                        ContentProviderOperation.newUpdate(CircusContentContract.Users.CONTENT_URI)
                                .withSelection("id = ?", // selection clause
                                        new String[]{user.getId()}) // selection args
                                .withValues(values)
                                .build());
            } else {
                operations.add(
                        ContentProviderOperation.newInsert(CircusContentContract.Users.CONTENT_URI)
                                .withValues(values)
                                .build()
                );
            }

            // Persist user device data
            for(UserDeviceData deviceData : user.getAllDeviceData()) {
                // Add/update device data
                final boolean deviceDataExists = CabinContractHelper.doesColumnValueExist(context,
                        CircusContentContract.UserDeviceData.CONTENT_URI,
                        "deviceId", deviceData.getDeviceID());

                // Each call creates a new random local ID, so an update also replaces the stored
                // ID of the device row.
                ContentValues deviceContentValues = getContentValuesForDeviceData(user.getId(), deviceData);
                if(!deviceDataExists) {
                    operations.add(
                            ContentProviderOperation.newInsert(CircusContentContract.UserDeviceData.CONTENT_URI)
                                    .withValues(deviceContentValues)
                                    .build());
                } else {
                    operations.add(
                            ContentProviderOperation.newUpdate(CircusContentContract.UserDeviceData.CONTENT_URI)
                                    .withSelection("deviceId = ? AND user = ?", new String[] { deviceData.getDeviceID() ,user.getId() })
                                    .withValues(deviceContentValues)
                                    .build());
                }

                // Persist the device's last known location, if reported
                if(deviceData.getLocation() != null) {
                    CabinUserLocation lastLocation = new CabinUserLocationImpl(user.getId(), deviceData.getLocation());
                    // Queued in the same batch as the user and device rows, and tagged as coming
                    // from the server so it is never marked dirty.
                    insertOrUpdateLocation(context, deviceData.getDeviceID(),
                            Location.CircusLocationProvider.SyncFromServer, lastLocation, operations);
                }
            }
        }
    }

    protected static ContentValues getDefaultContentValuesForUser(CabinUser user) {
        ContentValues values = new ContentValues();
        if(user != null) {
            values.put("id", user.getId());
            values.put("email", user.getEmail());
            values.put("nickName", user.getNickname());
            values.put("lastName", user.getLastname());
            // A missing photo is stored as an empty string rather than left out of the row.
            String photoUrl = user.getProfilePhotoUri() != null ? user.getProfilePhotoUri().toString() : new String();
            values.put("profilePhoto", photoUrl);

            // Values stored as JSON strings
            if(user.getAvatars() != null) {
                values.put("avatars", user.getAvatars().asJsonString());
            }

            if(user.getClients() != null) {
                values.put("clients", user.getClientsAsJsonString());
            }

            // Default date values
            values.put("createdAt", Long.valueOf(user.getCreatedAt()));
            values.put("updatedAt", Long.valueOf(user.getUpdatedAt()));

            //Not a dirty entity
            values.put("isDirty", String.valueOf(0));
        }

        return values;
    }

    protected static ContentValues getContentValuesForDeviceData(String userId, UserDeviceData deviceData) {
        ContentValues values = new ContentValues();
        if(deviceData != null) {
            // Unique local record ID
            values.put("id", UUID.randomUUID().toString() + "-" + System.currentTimeMillis());
            values.put("user", userId);
            values.put("deviceId", deviceData.getDeviceID());
            values.put("BatteryPercent", Double.valueOf(deviceData.getBatteryLevel()));
            values.put("createdAt", Long.valueOf(deviceData.getCreatedAt()));
            values.put("updatedAt", Long.valueOf(deviceData.getUpdatedAt()));

            // Not a dirty entity
            values.put("isDirty", String.valueOf(0));
        }

        return values;
    }

    protected static ContentValues getContentValuesForDeviceData(String userId, SimpleCabinLocation location) {
        ContentValues locationValues = new ContentValues();
        if(location != null) {

            // Unique local record ID
            locationValues.put("id", UUID.randomUUID().toString() + "-" + System.currentTimeMillis());

            // User columns
            locationValues.put("user", userId);
            locationValues.put("latitude", Double.valueOf(location.getLatitude()));
            locationValues.put("longitude", Double.valueOf(location.getLongitude()));
            locationValues.put("accuracy", Float.valueOf(location.getAccuracy()));
            locationValues.put("altitude", Double.valueOf(location.getAltitude()));
            locationValues.put("bearing", Float.valueOf(location.getBearing()));
            locationValues.put("speed", Float.valueOf(location.getSpeed()));
            // Times
            locationValues.put("updatedAt", Long.valueOf(location.getUpdatedAt()));
            // Booleans become strings
            locationValues.put("isDeleted", String.valueOf(0));
            locationValues.put("providerType", Integer.valueOf(Location.CircusLocationProvider.SyncFromServer.getDbId()));
            // Booleans become strings
            locationValues.put("isDirty", String.valueOf(0));
        }

        return locationValues;
    }

    /**
     * This method inserts a new location using an existing set of data.
     * @param context The calling context
     * @param deviceId The device ID where the location was set
     * @param insertProvider The provider the location came from
     * @param userLocation A location to insert into the last location table
     * @return true on success
     */
    public static boolean insertOrUpdateLocation(final Context context, final String deviceId,
                                                 final Location.CircusLocationProvider insertProvider,
                                                 final CabinUserLocation userLocation) {
        boolean success = false;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        insertOrUpdateLocation(context, deviceId, insertProvider, userLocation, operations);
        if(!operations.isEmpty()) {
            ContentProviderResult[] results = BackgroundBatchOperationsThread.applyBatchSynchronously(context, operations);
            // Exactly one operation is queued per call, so any other result length is treated as
            // failure.
            if(results == null || results.length != 1 || results[0] == null) {
                success = false;
            } else {
                // The single operation succeeded if an insert produced a row URI or an update
                // touched at least one row.
                success = results[0].uri != null || results[0].count >= 1;
            }
        }


        return success;
    }

    public static void insertOrUpdateLocation(final Context context, String deviceId,
                                              final Location.CircusLocationProvider insertProvider,
                                           final CabinUserLocation userLocation,
                                           final ArrayList<ContentProviderOperation> operations) {
        // Returns without queuing anything when there is no location or no list to add to.
        if(userLocation == null || operations == null) {
            return;
        }

        // Can't be null
        if(TextUtils.isEmpty(deviceId)) {
            deviceId = "unknown_device";
        }

        boolean locationExists = false;

        final String userIdFromContext = CurrentUserHelper.getCurrentUserId(context);
        // Without a logged in user no operation is queued, so the boolean overload then reports
        // false.
        if(TextUtils.isEmpty(userIdFromContext)) {
            return;
        }

        // Don't store a location for the current user if a newer one was stored within the last five minutes
        if(userIdFromContext.equals(userLocation.getUserId())) {


            final String userSelectionWithLastUpdate = "user = ? AND updatedAt > ? ";
            final String lastLocationFromL0Position = "updatedAt DESC LIMIT 1";

            Cursor cursor = null;
            try {
                // Example: a location stamped at 1,000,000 ms gives a cutoff of 700,000 ms; any
                // stored row for this user updated after that blocks the new one.
                long todayBlackoutEnd = userLocation.getUpdatedAt() - (DateUtils.MINUTE_IN_MILLIS * 5 );

                cursor = context.getContentResolver().query(
                        // Contract class constant for the last location table
                        CircusContentContract.LastLocation.CONTENT_URI,
                        new String[] { // Metadata
                                "updatedAt",  // Last updated time
                        },
                        userSelectionWithLastUpdate, // where
                        new String[] { // Where args
                                userIdFromContext, // User
                                String.valueOf(todayBlackoutEnd) // Last updated must occur after blackout period ends
                        },
                        // Limit to the last updated item (should be in front)
                        lastLocationFromL0Position);

                // A location already exists within the blackout period
                if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    long previousDateFound = CursorUtils.safeGetLong(cursor, "updatedAt", 0L);
                    String warning = "Not inserting location reported at " + userLocation.getUpdatedAt() + " as one exists at time " + previousDateFound;
                    Log.w(TAG, warning);
                    // Return not synced
                    return;
                }
            } finally {
                CursorUtils.safeClose(cursor);
            }
        } else {
            // This is slow - we should query for all user IDs and do a string search on the URI,
            // once per attempted insertion
            // Check for other user IDs
            locationExists = CabinContractHelper.doColumnValuesExist(context, CircusContentContract.LastLocation.CONTENT_URI,
                    new String[]{ // Both fields together define a unique location
                            "user",
                            "deviceId"
                    }, new String[] { // Must have the same locations to do updates
                            userLocation.getUserId(),
                            deviceId
                    });
        }

        ContentValues container = userLocation.getContentValues();
        // Set the deviceID for this value
        container.put("deviceId", deviceId);

        if(insertProvider == null) {
            container.put("providerType", Integer.valueOf(Location.CircusLocationProvider.Unset.getDbId()));
        } else {
            container.put("providerType", Integer.valueOf(insertProvider.getDbId()));
        }

        // Local location of the current user - set dirty flag so it is sent to the server
        if(insertProvider != Location.CircusLocationProvider.SyncFromServer && userIdFromContext.equals(userLocation.getUserId())) {
            container.put("isDirty", String.valueOf(1));
        }

        if(locationExists) {
            // where (user = ? AND deviceId = ?)
            final String locationWhere = "user = ? AND deviceId = ?";

            final String[] whereArgs = new String[]{ // Both fields together define a unique location
                    userLocation.getUserId(),
                    deviceId
            };

            operations.add(
                    // Add the location update
                    ContentProviderOperation.newUpdate(CircusContentContract.LastLocation.CONTENT_URI)
                            .withSelection(locationWhere, whereArgs)
                            .withValues(container)
                            .build()
            );
        } else {
            operations.add(
                    // Add the new location insertion
                    ContentProviderOperation.newInsert(CircusContentContract.LastLocation.CONTENT_URI)
                            .withValues(container)
                            .build()
            );
        }
    }
}
