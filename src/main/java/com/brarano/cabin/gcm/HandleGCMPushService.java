/*
 * Processes push messages in the background. onHandleIntent reads the "type" extra and runs one
 * branch per message kind. Branches write tasks, chat messages, chats, invites, group membership
 * and sharing settings into the content provider, start location services, or record upgrade
 * preferences. The task and chat helpers parse the push through PushDataParser, store the result,
 * and add an activity feed row through insertActivityFeedItem, which takes its id, group and type
 * from the push extras. Most branches then check the current user and per-group alert preferences
 * to decide whether to send a shared notification broadcast that carries the original push. Every
 * run ends by handing the push intent to GCMReceiver.completeWakefulIntent.
 */
package com.brarano.cabin.gcm;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.Location;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.api.v2.model.CabinChat;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.SimpleCabinLocation;
import com.brarano.api.v2.model.impl.CabinUserImpl;
import com.brarano.api.v2.model.impl.CabinUserLocationImpl;
import com.brarano.api.v2.model.impl.InvitedUserGroupDetails;
import com.brarano.api.v2.model.impl.UserGroupDataImpl;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.chat.ManageChatService;
import com.brarano.cabin.comments.PostCommentService;
import com.brarano.cabin.groups.ManageGroupService;
import com.brarano.cabin.location.ForceLocationUpdateService;
import com.brarano.cabin.location.ForcePlayServicesLocationService;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.retrofit.CabinDateTypeAdapter;
import com.brarano.cabin.retrofit.LatestActivityItem;
import com.brarano.cabin.retrofit.MyInvite;
import com.brarano.cabin.retrofit.ServerComment;
import com.brarano.cabin.settings.GroupLocalPreferenceToggleSwitch;
import com.brarano.cabin.sync.BackgroundBatchOperationsThread;
import com.brarano.cabin.sync.CabinRemindersSynchronizer;
import com.brarano.cabin.sync.CabinUserSynchronizer;
import com.brarano.cabin.tasks.PostTaskService;
import com.brarano.cabin.upgrade.UpgradeCheckHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.NotificationUtils;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DeviceUtils;
import com.brarano.utils.JSONUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on its own worker thread, one intent at a time, so the
 * blocking provider queries, batches and JSON parsing here stay off the main thread.
 */
public class HandleGCMPushService extends IntentService {
    public static final String TAG = HandleGCMPushService.class.getSimpleName();

    /**
     * Shared by all branches to serialize the activity feed payloads stored in the "data" column
     * and to parse invite JSON; the registered adapter controls how Date fields are read and
     * written.
     */
    Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new CabinDateTypeAdapter())
            .create();

    public HandleGCMPushService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent still reaches the wakeful completion call before returning, because the
        // try block below is never entered.
        if (intent == null) {
            GCMReceiver.completeWakefulIntent(intent);
            return;
        }
        // Every return inside this try still runs the finally block, so early exits on bad data
        // don't skip GCMReceiver.completeWakefulIntent.
        try {
            String type = intent.getStringExtra("type");
            // One notification broadcast is built up front for all branches and wraps the whole
            // push intent under "ExtraGcmIntent", so the receiver sees the same extras; each
            // branch sends it only when its own conditions hold.
            Intent notificationIntent = new Intent(NotificationUtils.getNotificationBroadcastAction(this));
            notificationIntent.putExtra("ExtraGcmIntent", intent);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String userId = CurrentUserHelper.getCurrentUserId(this);

            // Only the exact string "true" marks a push as silent; a missing extra or any other
            // value, such as "TRUE", leaves it false.
            boolean isSilent = Boolean.TRUE.toString().equals(intent.getStringExtra("silent"));

            Log.v(TAG, "handling push type " + type);

            if ("TASK_FINISHED".equals(type)) {
                Log.d(TAG, "Received private task completed push notification.");

                // The helper returns null when the push is silent or the store call reports false,
                // so such a completion push exits here without the completion update or
                // notification below.
                CabinReminder reminder = handleCreateTaskFromJson(intent);
                if (reminder == null || reminder.getCompletedBy() == null) {
                    return;
                }

                // Both updatedAt and completedDate take the completion time, and the row is
                // matched on the server id rather than the local row id.
                ContentValues cv = new ContentValues();
                cv.put("updatedAt", reminder.getCompletedAt());
                cv.put("completedDate", reminder.getCompletedAt());
                cv.put("completedBy", reminder.getCompletedBy());

                getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, cv,
                        "id = ? ",
                        new String[]{reminder.getId()});

                // An alert goes only to the task's author or assignee, and only if the group's
                // AlertReminders preference (default true) is on and the current user is not the
                // one who completed it, so finishing your own task stays quiet.
                if (!shouldNotifyAboutReminder(userId, reminder)) {
                    // the assignee or author of the task was not the current user.
                    if (reminder != null && !TextUtils.isEmpty(userId)) {
                        Log.d(TAG, "Not showing notification for completed task " + reminder.getId() + " as neither assignee (" + reminder.getAssignedTo() + ") or author (" + (!TextUtils.isEmpty(reminder.getAuthorId()) ? reminder.getAuthorId() : "") + ") is current user (" + userId + ").");
                    }
                } else if (GroupLocalPreferenceToggleSwitch.getGroupSpecificBooleanPrefValue(
                        this, reminder.getGroupId(), "AlertReminders", true)
                        && // user wants to be notified
                        !TextUtils.isEmpty(userId) && // user is defined
                        !userId.equals(reminder.getCompletedBy())) {
                    sendOrderedBroadcast(notificationIntent, null);
                }
            } else if ("TASK_ASSIGNED".equals(type)) {
                Log.d(TAG, "Received task assignment push notification.");

                // There is no early return on null here: shouldNotifyAboutReminder then yields
                // false and, with no reminder to log, nothing else happens.
                CabinReminder reminder = handleCreateTaskFromJson(intent);

                boolean shouldNotifyAboutReminder = shouldNotifyAboutReminder(userId, reminder);
                if (!shouldNotifyAboutReminder) {
                    if (reminder != null && !TextUtils.isEmpty(userId)) {
                        Log.d(TAG, "Not showing notification for task " + reminder.getId() + " as neither assignee (" + reminder.getAssignedTo() + ") or author (" + (!TextUtils.isEmpty(reminder.getAuthorId()) ? reminder.getAuthorId() : "") + ") is current user (" + userId + ").");
                    }
                } else if (GroupLocalPreferenceToggleSwitch.getGroupSpecificBooleanPrefValue(
                        this, reminder.getGroupId(), "AlertTaskAssigned", true)
                        && reminder != null &&
                        (reminder.getRecurrenceData() == null || reminder.getRecurrenceData().getInstanceNumber() == 1)) {

                    // Reached only when the reminder is non-null and concerns the current user,
                    // AlertTaskAssigned is on, and the task is either not recurring or is its
                    // first instance; for example, the third occurrence of a weekly task raises no
                    // alert.
                    sendOrderedBroadcast(notificationIntent, null);
                }
            } else if ("TASK_CHANGED".equals(type)) {
                Log.d(TAG, "Received task changed push notification.");

                CabinReminder reminder = handleCreateTaskFromJson(intent);

                boolean shouldNotifyAboutReminder = shouldNotifyAboutReminder(userId, reminder);
                if (!shouldNotifyAboutReminder) {
                    if (reminder != null && !TextUtils.isEmpty(userId)) {
                        Log.d(TAG, "Not showing notification for task " + reminder.getId() + " as neither assignee (" + reminder.getAssignedTo() + ") or author (" + (!TextUtils.isEmpty(reminder.getAuthorId()) ? reminder.getAuthorId() : "") + ") is current user (" + userId + ").");
                    }
                } else if (GroupLocalPreferenceToggleSwitch.getGroupSpecificBooleanPrefValue(
                        this, reminder.getGroupId(), "AlertTaskAssigned", true)
                        && reminder != null && !isSilent) {
                    // Change alerts share the AlertTaskAssigned preference with assignments and
                    // are suppressed for silent pushes.
                    sendOrderedBroadcast(notificationIntent, null);
                }
            } else if ("TASK_DELETED".equals(type)) {
                Log.d(TAG, "Received task deleted push notification.");

                // Deletion bypasses handleCreateTaskFromJson, so the task is flagged locally
                // instead of being replaced from the payload.
                CabinReminder reminder = PushDataParser.parseDeletedTask(this, intent);
                if (reminder != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("updatedAt", reminder.getUpdatedAt());
                    // The row is kept and marked with isDeleted 1, and updatedAt takes the
                    // server's deletion time.
                    cv.put("isDeleted", 1);

                    getContentResolver().update(CircusContentContract.Tasks.CONTENT_URI, cv,
                            "id = ? ",
                            new String[]{reminder.getId()});

                    if (!isSilent) {
                        // The feed entry for a deletion carries the task id, its text as title and
                        // the deleting user; assignedTo is left unset here.
                        LatestActivityItem.TaskHolder taskHolder = new LatestActivityItem.TaskHolder();
                        taskHolder.task = new LatestActivityItem.Task();
                        taskHolder.user = new LatestActivityItem.User();
                        taskHolder.task.id = reminder.getId();
                        taskHolder.task.title = reminder.getText();
                        taskHolder.user.id = reminder.getDeletedBy();
                        insertActivityFeedItem(taskHolder.user.id, intent, reminder.getUpdatedAt(), mGson.toJson(taskHolder));
                    }

                    // Runs for silent and non-silent deletions alike, so the task's alarms are
                    // updated by id after the row is flagged.
                    CabinRemindersSynchronizer.updateTaskAlarmsById(this, reminder.getId());
                }

                // This check also runs when parsing failed; a null reminder simply makes
                // shouldNotifyAboutReminder false.
                if (!shouldNotifyAboutReminder(userId, reminder)) {
                    // the assignee or author of the task was not the current user.
                    if (reminder != null && !TextUtils.isEmpty(userId)) {
                        Log.d(TAG, "Not showing notification for deleted task " + reminder.getId() + " as neither assignee (" + reminder.getAssignedTo() + ") or author (" + (!TextUtils.isEmpty(reminder.getAuthorId()) ? reminder.getAuthorId() : "") + ") is current user (" + userId + ").");
                    }
                } else if (GroupLocalPreferenceToggleSwitch.getGroupSpecificBooleanPrefValue(
                        this, reminder.getGroupId(), "AlertTaskAssigned", true)
                        && !isSilent) {
                    sendOrderedBroadcast(notificationIntent, null);
                }
            } else if ("NEW_CHAT_MESSAGE".equals(type)) {

                // Stores the message in the cache first; a parse failure logs the raw "comment"
                // extra and ends the run.
                CabinChatMessage comment = handleCreateCommentFromJson(intent);
                if (comment == null) {
                    Log.w(TAG, "Could not parse comment: " + intent.getStringExtra("comment"));
                    return;
                }

                // Builds the chat feed payload from the message id, text, media type and any
                // metadata JSON, plus the chat id and author.
                LatestActivityItem.ChatMessage chatMessage = new LatestActivityItem.ChatMessage();
                chatMessage.comment = new LatestActivityItem.Comment();
                chatMessage.comment.id = comment.getId();
                chatMessage.comment.title = comment.getText();
                chatMessage.comment.mediaType = comment.getType();

                if (comment.getMetadata() != null) {
                    chatMessage.comment.additionalMetadata = comment.getMetadata().asJsonString();
                }

                if (comment.getType() == MediaType.EMOTICON) {
                    LocationBasedContent.AdditionalMetadata emoticonMetadata = comment.getMetadata();
                    if (emoticonMetadata != null) {
                        chatMessage.comment.additionalMetadata = emoticonMetadata.asJsonString();
                    }
                } else if (comment.getType() == MediaType.PHOTO || comment.getType() == MediaType.VOICE) {
                    // Photo and voice messages store their media descriptor as a string in
                    // mediaUri; other types leave it unset.
                    chatMessage.comment.mediaUri = comment.getMediaDescriptor().toString();
                }

                chatMessage.chat = new LatestActivityItem.Chat();
                chatMessage.chat.id = comment.getChatId();

                chatMessage.user = new LatestActivityItem.User();
                chatMessage.user.id = comment.getAuthorId();
                insertActivityFeedItem(chatMessage.user.id, intent, comment.getCreatedAt(), mGson.toJson(chatMessage));


                // The preference is read directly with the group-specific key and defaults to
                // true, so chat alerts stay on until the user turns them off for that group.
                boolean shouldNotifyAboutComment = sharedPreferences.getBoolean(
                        GroupLocalPreferenceToggleSwitch.getGroupSpecificPrefKey(comment.getGroupId(), "AlertNewComments"),
                        true);

                if (shouldNotifyAboutComment) {
                    sendOrderedBroadcast(notificationIntent, null);
                }

                // A sent-location message also updates the author's last known location from the
                // message's coordinates.
                if (comment.getType() == MediaType.SEND_LOCATION) {
                    SendLocationMetadata sendLocationMetadata = null;
                    if (comment.getMetadata() instanceof SendLocationMetadata) {
                        sendLocationMetadata = (SendLocationMetadata) comment.getMetadata();
                    }
                    // Without SendLocationMetadata the accuracy becomes Float.MAX_VALUE and
                    // altitude, bearing and speed are not set; the location time is always the
                    // message's creation time.
                    SimpleCabinLocation sendLocation = new SimpleCabinLocation(
                            comment.getLatitude(),
                            comment.getLongitude(),
                            sendLocationMetadata != null ? (float) sendLocationMetadata.getAccuracy() : Float.MAX_VALUE)
                            .setUpdatedAt(comment.getCreatedAt());
                    if (sendLocationMetadata != null) {
                        sendLocation
                                .setAltitude(sendLocationMetadata.getAltitude())
                                .setBearing((float) sendLocationMetadata.getBearing())
                                .setSpeed((float) sendLocationMetadata.getSpeed());
                    }

                    // A missing or empty device id in the metadata is replaced by "unknown_device"
                    // before the location row is written.
                    String deviceId = sendLocationMetadata != null ? sendLocationMetadata.getDeviceId() : null;
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = "unknown_device";
                    }

                    if (CabinUserSynchronizer.insertOrUpdateLocation(
                            this, deviceId,
                            Location.CircusLocationProvider.SyncFromServer,
                            new CabinUserLocationImpl(comment.getAuthorId(), sendLocation))) {
                        Log.v(TAG, comment.getAuthorId() + "'s location updated in database from send location.");
                    } else {
                        Log.d(TAG, "Could not insert user's location from their send location comment.");
                    }
                }
            } else if ("WELCOME_NEW_MEMBER".equals(type)) {
                // The new member is stored before the notification decision, and the broadcast
                // fires only if the push carries a non-empty nickname.
                handleNewMemberPush(intent);

                String nickname = intent.getStringExtra("nickname");
                if (!TextUtils.isEmpty(nickname)) {
                    sendOrderedBroadcast(notificationIntent, null);
                }


            } else if ("NEW_CHAT_ACTIVITY".equals(type)) {
                // Chat creation only writes the chat through a batch; this type sends no
                // notification.
                handleCreateChatFromJson(this, intent);
            } else if ("PROMO_MESSAGE".equals(type)) {
                // Promotional pushes have nothing to store and always go straight to the
                // notification broadcast.
                sendOrderedBroadcast(notificationIntent, null);
            } else if ("SETTINGS_UPDATE".equals(type)) {
                // Copies one user's sharing flags for one group from the push into the local
                // UserGroupData row.
                String gid = intent.getStringExtra("group");
                String userIdOfSettings = intent.getStringExtra("user");

                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(CircusContentContract.UserGroupData.CONTENT_URI, null,
                            "userId = ? AND groupId = ?",
                            new String[]{userIdOfSettings, gid},
                            null);

                    // With no matching local row nothing is written; this branch only updates an
                    // existing row and never inserts one.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        boolean isLocalSharingLocation = CursorUtils.safeGetIntBackedBoolean(cursor,
                                "isSharingLocation", true);
                        boolean isLocalSharingReminders = CursorUtils.safeGetIntBackedBoolean(cursor,
                                "isSharingReminders", true);
                        // A server flag is true only for the exact string "true", so a missing
                        // extra counts as false and can switch off a flag that is on locally.
                        boolean isServerSharingLocation = Boolean.TRUE.toString().equals(intent.getStringExtra("isSharingLocation"));
                        boolean isServerSharingReminders = Boolean.TRUE.toString().equals(intent.getStringExtra("isSharingReminders"));
                        // The row is written only when at least one flag differs; for example,
                        // local location true against a push value of "false" writes both columns
                        // with the server's values.
                        if ((isLocalSharingLocation != isServerSharingLocation) ||
                                (isLocalSharingReminders != isServerSharingReminders)) {
                            ContentValues cv = new ContentValues();
                            cv.put("isSharingLocation", isServerSharingLocation);
                            cv.put("isSharingReminders", isServerSharingReminders);
                            getContentResolver().update(CircusContentContract.UserGroupData.CONTENT_URI,
                                    cv,
                                    "userId = ? AND groupId = ?",
                                    new String[]{userIdOfSettings, gid});
                        }
                    }
                } finally {
                    // The cursor is closed on every path, including when the query throws.
                    CursorUtils.safeClose(cursor);
                }
            } else if ("LOCATION_REQUEST".equals(type)) {
                String requesterId = intent.getStringExtra("requesterId");
                Log.d(TAG, "Forcing location update for " + requesterId);

                // Forwards the requester id to ForcePlayServicesLocationService; this branch does
                // nothing else with the request.
                Intent forceLocationIntent = new Intent(this, ForcePlayServicesLocationService.class);
                forceLocationIntent.putExtra("ExtraRequesterId", requesterId);

                startService(forceLocationIntent);
            } else if ("LOCATION_UPDATE".equals(type)) {
                String reporterId = intent.getStringExtra("reporterId");
                Log.d(TAG, "Updating location for " + reporterId);

                // Another user's reported position is handed to ForceLocationUpdateService under
                // the fixed label "label".
                Intent forceLocationIntent = new Intent(this, ForceLocationUpdateService.class);
                forceLocationIntent.setAction("ActionUpdateLocation");
                forceLocationIntent.putExtra("ExtraUserId", reporterId);
                forceLocationIntent.putExtra("ExtraLabel", "label");
                try {
                    // Latitude, longitude and update time are all required. A missing lat or lon
                    // throws NullPointerException from parseDouble, and a missing or non-numeric
                    // value otherwise throws NumberFormatException. Any bad field ends the run
                    // before the service starts.
                    double lat = Double.parseDouble(intent.getStringExtra("lat"));
                    forceLocationIntent.putExtra("ExtraLatitude", lat);

                    double lon = Double.parseDouble(intent.getStringExtra("lon"));
                    forceLocationIntent.putExtra("ExtraLongitude", lon);

                    long timeUpdated = Long.parseLong(intent.getStringExtra("updatedAt"));
                    forceLocationIntent.putExtra("ExtraUpdatedTime", timeUpdated);
                } catch (NumberFormatException | NullPointerException e) {
                    Log.e(TAG, "NumberFormatException: ", e);
                    return;
                }
                startService(forceLocationIntent);
            } else if ("FROZEN_ACCOUNT".equals(type)) {
                // do nothing
            } else if ("REMOVED_USER".equals(type)) {
                // Two broadcasts go out: a plain one announcing the removal to any listening
                // component, then the ordered notification broadcast.
                sendBroadcast(new Intent("com.lanrodex.circus.removedFromGroup"));
                sendOrderedBroadcast(notificationIntent, null);
            } else if ("UPGRADE_AVAILABLE".equals(type)) {
                // The "data" extra holds a JSON object with "latestVersion" and, optionally,
                // "forcedVersion".
                String data = intent.getStringExtra("data");
                if (TextUtils.isEmpty(data)) {
                    Log.w(TAG, "No data provided with upgrade notification push.");
                    return;
                }

                JSONObject json;
                try {
                    json = new JSONObject(data);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse data: " + data);
                    return;
                }

                // Worked case with installed code 40: latestVersion 45 with forcedVersion 42
                // forces an upgrade and logs the user out. The same latestVersion with
                // forcedVersion 38, or none, records a soft upgrade. A latestVersion of 40 or
                // lower clears any forced-upgrade flag.
                int currentVersionCode = DeviceUtils.getVersionCode(HandleGCMPushService.this);
                int availableVersionCode = JSONUtils.safeGetInt(json, "latestVersion", -1);
                // -1 is the fallback given to safeGetInt, so a missing latestVersion ends the run
                // without changing any stored upgrade preference.
                if (availableVersionCode == -1) {
                    Log.w(TAG, "Could not retrieve latest version from push.  Not notifying user.");
                    return;
                }

                if (currentVersionCode < availableVersionCode) {
                    // notify the user
                    int minimumVersionCode = JSONUtils.safeGetInt(json, "forcedVersion", currentVersionCode);
                    Log.d(TAG, "Upgrade available to version " + availableVersionCode + " with minimumVersion " + minimumVersionCode);

                    if (minimumVersionCode > currentVersionCode) {
                        // tell the user to expedite
                        UpgradeCheckHelper.saveForceUpgradePreference(this, true, minimumVersionCode);

                        // broadcast to any waiting intents that an upgrade is required
                        sendBroadcast(new Intent("com.lanrodex.circus.upgradeRequired"));

                        // The logout call is made only when the application object is a
                        // CircusApplication, and null is passed as its argument.
                        if (getApplicationContext() instanceof CircusApplication) {
                            // logout the users
                            ((CircusApplication) getApplicationContext()).onLogout(null);
                        }
                    } else {
                        // tell the user it's available, but not required
                        UpgradeCheckHelper.saveSoftUpgradePreference(this, true, availableVersionCode);
                    }

                    // alert the user that there's an upgrade available
                    sendOrderedBroadcast(notificationIntent, null);
                } else {
                    // clear any previously required upgrade
                    UpgradeCheckHelper.saveForceUpgradePreference(this, false, 0);
                    Log.d(TAG, "Current version code is greater or equal to " + availableVersionCode);
                }

            } else if ("NEW_INVITE".equals(type)) {
                String inviteJson = intent.getStringExtra("invite");
                // A missing or unparsable invite is not stored.
                MyInvite newInvite;
                try {
                    // Gson returns null for a null or empty string instead of throwing, and the
                    // null check below catches that case too.
                    newInvite = mGson.fromJson(inviteJson, MyInvite.class);
                } catch (JsonParseException e) {
                    Log.w(TAG, "Could not parse invite.", e);
                    return;
                }
                if (newInvite == null || newInvite.group == null) {
                    Log.w(TAG, "No invite provided.  Nothing to process.");
                    return;
                }
                ContentValues newInviteValues = newInvite.getContentValues();
                // isNew is put after getContentValues, so the stored invite starts with isNew set
                // to 1 whatever those values held.
                newInviteValues.put("isNew", 1);
                Uri newInviteUri = getContentResolver().insert(CircusContentContract.Invites.CONTENT_URI, newInviteValues);
                if (newInviteUri == null) {
                    Log.e(TAG, "Unable to insert new invite");
                }

                // The notification is sent even when the insert returned null.
                sendOrderedBroadcast(notificationIntent, null);
            } else if ("INVITE_DELETED".equals(type)) {
                String inviteDeletedId = intent.getStringExtra("invite");
                // Here the "invite" extra is the invite's id, not JSON as in NEW_INVITE; when no
                // row is deleted the failure is only logged.
                int deleted = getContentResolver().delete(
                        CircusContentContract.Invites.CONTENT_URI,
                        "id = ?",
                        new String[]{inviteDeletedId}
                );
                if (deleted > 0) {
                    Log.v(TAG, "Deleted invite with ID " + inviteDeletedId);
                } else {
                    Log.e(TAG, "Failed to delete invite with ID " + inviteDeletedId);
                }
            } else if ("REMOVED_MEMBER".equals(type)) {
                String groupId = intent.getStringExtra("gid");
                String removedUserId = intent.getStringExtra("uid");

                // Both ids must be non-empty; otherwise the push is ignored.
                if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(removedUserId)) {
                    int deletedItems = getContentResolver().delete(
                            CircusContentContract.UserGroupData.CONTENT_URI,
                            "groupId = ? AND userId = ?",
                            new String[] {
                                    groupId, removedUserId
                            }
                    );
                    // One row is expected per user and group; zero or several rows are logged as a
                    // warning, but the feed cleanup below still runs.
                    if (deletedItems == 1) {
                        Log.d(TAG, "Removed user " + removedUserId +
                                " from group " + groupId);
                    } else {
                        Log.w(TAG, "Could not removed user " + removedUserId +
                                " from group " + groupId);
                    }

                    // delete any activity feed item for the removed user in the group
                    deletedItems = getContentResolver().delete(
                            CircusContentContract.ActivityFeedData.CONTENT_URI,
                            "groupId = ? AND userId = ?",
                            new String[] {
                                    groupId,
                                    removedUserId
                            });
                    if (deletedItems > 1) {
                        Log.d(TAG, "Removed " + deletedItems +
                                " activity feed items for user " + removedUserId +
                                " from group " + groupId);
                    }
                }

            }
        } finally {
            GCMReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * True only when the reminder and the current user id are present and the user is the task's
     * author (when one is set) or its assignee. For example, author "a" and assignee "b" give true
     * for user "b" and false for user "c".
     */
    protected boolean shouldNotifyAboutReminder(String userId, CabinReminder reminder) {
        return reminder != null && !TextUtils.isEmpty(userId) && ((
                (!TextUtils.isEmpty(reminder.getAuthorId()) && reminder.getAuthorId().equals(userId))
                        || reminder.getAssignedTo().equals(userId)));
    }

    /**
     * Returns the parsed message whether or not the cache already held it. The chat row is updated
     * with the message only when the cache reports a fresh insert, so a repeated push doesn't
     * update the chat again.
     */
    protected CabinChatMessage handleCreateCommentFromJson(Intent intent) {
        CabinChatMessage comment = PushDataParser.parseComment(this, intent);
        if (comment != null) {
            Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateMessage(this, ServerComment.from(comment), Cache.CacheUpdateOptions.DEFAULT);
            if (result == Cache.QueryResult.INSERTED) {
                Log.d(TAG, "New comment inserted via push notification: " + comment.getId());

                if (PostCommentService.updateChatWithComment(this, comment) == 1) {
                    Log.d(TAG, "Chat updated with comment.");
                }
            }
        }
        return comment;
    }

    /**
     * Parses a chat from the push and applies the insert operations built by ManageChatService on
     * this thread before returning; a parse failure returns null and writes nothing.
     */
    protected CabinChat handleCreateChatFromJson(Context context, Intent intent) {
        CabinChat newChat = PushDataParser.parseChat(context, intent);
        if (newChat != null) {
            ArrayList<ContentProviderOperation> chatOps = new ArrayList<>();
            ManageChatService.addInsertChatOperation(newChat, chatOps, false);
            BackgroundBatchOperationsThread.applyBatchSynchronously(context, chatOps);
        }
        return newChat;
    }

    /**
     * Parses and stores the task from the push, then records an activity feed item for non-silent
     * pushes. Null is returned when the push is silent or insertOrUpdateReminderFromServer returns
     * false, even though the store call has already run, so callers treat both cases as nothing to
     * notify about.
     */
    protected CabinReminder handleCreateTaskFromJson(Intent intent) {
        String type = intent.getStringExtra("type");
        boolean isSilent = Boolean.TRUE.toString().equals(intent.getStringExtra("silent"));
        CabinReminder
                reminder = PushDataParser.parseTask(this, intent);
        if (PostTaskService.insertOrUpdateReminderFromServer(this, reminder) && !isSilent) {
            LatestActivityItem.TaskHolder taskHolder = new LatestActivityItem.TaskHolder();
            taskHolder.task = new LatestActivityItem.Task();
            taskHolder.user = new LatestActivityItem.User();
            taskHolder.task.id = reminder.getId();
            taskHolder.task.title = reminder.getText();
            taskHolder.task.assignedTo = reminder.getAssignedTo();

            // The feed's acting user depends on the push type: the completer, the deleter or the
            // last editor, and otherwise the author.
            if ("TASK_FINISHED".equals(type)) {
                taskHolder.user.id = reminder.getCompletedBy();
            } else if ("TASK_DELETED".equals(type)) {
                taskHolder.user.id = reminder.getDeletedBy();
            } else if ("TASK_CHANGED".equals(type)) {
                taskHolder.user.id = reminder.getLastEditedBy();
            } else if ("TASK_ASSIGNED".equals(type)) {
                taskHolder.user.id = reminder.getAuthorId();
            } else {
                taskHolder.user.id = reminder.getAuthorId();
            }

            // For example, an assignment push for instance 2 of a recurring task is stored but
            // adds no feed item, while instance 1 or a non-recurring task adds one.
            if (!"TASK_ASSIGNED".equals(type)
                    || reminder.getRecurrenceData() == null || reminder.getRecurrenceData().getInstanceNumber() == 1) {
                // insert every task, except assignments of recurring task instances that are not the first
                insertActivityFeedItem(taskHolder.user.id, intent, reminder.getUpdatedAt(), mGson.toJson(taskHolder));
            }
        } else {
            reminder = null;
        }
        return reminder;
    }

    /**
     * Writes one unread, new feed row keyed by the push's "nid" extra. groupId and type also come
     * from the push, so callers must pass the same intent that carried the content. Returns
     * whether the provider gave back a URI.
     */
    protected boolean insertActivityFeedItem(String userId, Intent intent, long createdAt, String content) {
        ContentValues activityItem = new ContentValues();
        activityItem.put("id", intent.getStringExtra("nid"));
        activityItem.put("userId", userId);
        activityItem.put("groupId", intent.getStringExtra("gid"));
        activityItem.put("type", intent.getStringExtra("type"));
        activityItem.put("createdAt", createdAt);
        activityItem.put("isRead", 0); // always false initially
        activityItem.put("isNew", 1);
        activityItem.put("data", content);
        Uri insertedActivityItem = getContentResolver().insert(CircusContentContract.ActivityFeedData.CONTENT_URI, activityItem);
        return insertedActivityItem != null;
    }

    /**
     * Stores a newly joined member and their group data, removes the matching invited-user
     * placeholder row in that group, applies all of it in one batch, then adds a welcome feed
     * item.
     */
    private void handleNewMemberPush(Intent intent) {
        JSONObject user;

        JSONObject groupDataJson;
        try {
            // Both the "user" and "group" extras must hold JSON objects; invalid JSON ends the
            // method before anything is stored.
            user = new JSONObject(intent.getStringExtra("user"));
            groupDataJson = new JSONObject(intent.getStringExtra("group"));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException parsing user: ", e);
            return;
        }

        CabinUser newUser = new CabinUserImpl(user);

        String groupId = intent.getStringExtra("gid");

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ArrayList<CabinUser> users = new ArrayList<>();
        users.add(newUser);
        CabinUserSynchronizer.persistCabinUsers(this, users, ops);

        UserGroupDataImpl groupData = new UserGroupDataImpl(groupId, groupDataJson);
        ManageGroupService.addInsertUserGroupOperation(groupData, ops);

        Cursor cursor = null;
        try {
            // Invited users are held as UserGroupData rows that have additionalMetadata set, and
            // each one in the group is checked against the new user's email.
            cursor = getContentResolver().query(CircusContentContract.UserGroupData.CONTENT_URI,
                    new String[]{"_id", "additionalMetadata"},
                    "groupId = ? AND additionalMetadata IS NOT NULL",
                    new String[]{groupId},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                String email;

                // startCount is the operation count before the scan, so an unchanged size
                // afterwards means no placeholder matched.
                int startCount = ops.size();

                do {
                    InvitedUserGroupDetails invitedUserGroupDetails = new InvitedUserGroupDetails(
                            CursorUtils.safeGetString(cursor, "additionalMetadata"));
                    email = newUser.getEmail();
                    // Only the first row whose invited email exactly equals the new user's email
                    // is queued for deletion, by its local _id, and the loop stops there.
                    if (email.equals(invitedUserGroupDetails.getEmail())) {
                        long invitedUserGroupId = CursorUtils.safeGetLong(cursor, "_id", -1L);
                        // an invited user data record was found.  Remove it so that we can use the actual user's data record instead.
                        Uri invitedUserDataUri = ContentUris.withAppendedId(CircusContentContract.UserGroupData.CONTENT_URI, invitedUserGroupId);
                        ops.add(ContentProviderOperation.newDelete(invitedUserDataUri).build());
                        break;
                    }
                } while (cursor.moveToNext());

                if (startCount == ops.size()) {
                    Log.e(TAG, "Could not remove invite, no matching UserGroup record found!");
                }
            } else {
                Log.e(TAG, "Could not remove invite, no invite found!");
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        try {
            // Operations run in the order queued: user rows, the user-group insert, then any
            // placeholder delete. A result with neither a URI nor a positive count is logged with
            // its index.
            ContentProviderResult[] results = getContentResolver().applyBatch("com.brarano.cabin.content", ops);
            int i = 0;
            for (ContentProviderResult result : results) {
                if (result.uri == null && result.count <= 0) {
                    Log.e(TAG, "Failed to update all invite data[" + i + "]!");
                }
                i++;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException saving new user: ", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "OperationApplicationException saving new user: ", e);
        }

        // insert activity feed item for the new member
        LatestActivityItem.WelcomeNewMember newMember = new LatestActivityItem.WelcomeNewMember();
        // The welcome payload stores the nickname as firstName and uses the group data's creation
        // time; it is inserted even if the batch above failed.
        newMember.user = new LatestActivityItem.User();
        newMember.user.firstName = newUser.getNickname();
        newMember.user.lastName = newUser.getLastname();
        newMember.user.id = newUser.getId();
        newMember.group = new LatestActivityItem.Group();
        newMember.group.id = groupData.getGroupId();

        insertActivityFeedItem(newMember.user.id, intent, groupData.getCreatedAt(), mGson.toJson(newMember));
    }
}
