/*
 * Defines the request routes and JSON field keys for the v2 server API. Each nested interface
 * groups one operation's URL, its HTTP action and the key names used in its request or response
 * bodies. A URL is either a full URI or a prefix/suffix pair that a caller wraps around an id.
 * Every URL is built by appending a path to BaseCabinV2Routes.getVersionedServerUrl(); that call
 * is not a compile-time constant, so the value is fixed when each nested interface is first
 * initialized. Only Time holds behavior: it fetches the server clock with a blocking GET through
 * CabinRequestFacade and returns -1 when it cannot read a number.
 */
package com.brarano.api.v2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.BaseRoutes;
import com.brarano.api.communication.ServerObject;
import com.brarano.api.communication.ServerResponse;
import com.brarano.api.v2.communication.CabinRequestFacade;

/**
 * Serves only as a namespace of nested route types; nothing here reads or writes instance state.
 */
public class CabinRoutes extends BaseCabinV2Routes {

    /**
     * Tag for the warnings logged by Time.get.
     */
    private static final String TAG = CabinRoutes.class.getSimpleName();


    public interface Login {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "login";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";

        public static final String GROUPS = "groups";
    }

    /**
     * Body keys for the device id and the push registration ids sent with the logout POST.
     */
    public interface Logout {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "logout";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String DEVICE_ID = "deviceId";
        public static final String GCM_ID = "gcmId";
        public static final String APNS_ID = "apnsId";
    }

    public interface GroupCreate {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "groups";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String GROUP_NAME = "name";
        public static final String GROUP_TYPE = "type";
        public static final String GROUP_PROFILE_PHOTO = "profileUri";
    }

    public interface GroupEdit {
        /**
         * The prefix ends with a slash so a caller appends the group id directly, giving
         * ".../groups/" followed by that id; the PUT body uses GROUP_NAME and GROUP_TYPE.
         */
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.PUT;

        public static final String GROUP_NAME = "name";
        public static final String GROUP_TYPE = "type";
    }

    public interface GroupLeave {
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.DELETE;
    }

    /**
     * The pieces join as GROUP_URI_PREFIX + groupId + GROUP_URI_SUFFIX + userId, i.e.
     * ".../groups/{gid}/users/{uid}", sent as DELETE.
     */
    public interface GroupRemoveMember {
        public static final String GROUP_URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final String GROUP_URI_SUFFIX = "/users/";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.DELETE;
    }

    /**
     * Keys for parsing listed groups. USER_DATA names a nested array whose entries use the
     * USER_DATA_* keys; ID and USER_DATA_USER_ID are both "_id" but are read from different
     * objects, the group and a member.
     */
    public interface GroupList {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "groups";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.GET;

        public static final String GROUP_NAME = "name";
        public static final String GROUP_TYPE = "type";
        public static final String GROUP_ADMIN_ID = "admin";
        public static final String GROUP_MEDIA_DESCRIPTOR = "profileUri";

        public static final String ID = "_id";
        public static final String CREATED_AT = "createdAt";
        public static final String UPDATED_AT = "updatedAt";

        public static final String ADDITIONAL_METADATA = "additionalMetadata";

        public static final String USER_DATA = "users";
        public static final String USER_DATA_USER_ID = "_id";
        public static final String USER_DATA_IS_ADMIN = "isAdmin";
        public static final String USER_DATA_IS_INVITED = "isInvited";
        public static final String USER_DATA_IS_REMOVED = "isRemoved";
        public static final String USER_DATA_IS_FROZEN = "isFrozen";
        public static final String USER_DATA_REMINDERS_OPEN = "openReminders";
        public static final String USER_DATA_REMINDERS_COMPLETED = "completedReminders";
        public static final String USER_DATA_IS_SHARING_LOCATION = "isSharingLocation";
        public static final String USER_DATA_IS_SHARING_REMINDERS = "isSharingReminders";
    }

    /**
     * Path is GROUP_URI_PREFIX + groupId + GROUP_URI_SUFFIX, i.e. ".../groups/{gid}/settings"; the
     * PUT body carries the two sharing flags under the keys below.
     */
    public interface GroupUpdateSettings {
        public static final String GROUP_URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final String GROUP_URI_SUFFIX = "/settings";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.PUT;

        public static final String IS_SHARING_LOCATION = "isSharingLocation";
        public static final String IS_SHARING_REMINDERS = "isSharingReminders";
    }


    /**
     * Constant names and wire keys differ: NICKNAME maps to "firstName" and GROUP_ID to "gid", so
     * code must use the constants rather than the Java names.
     */
    public interface InviteList {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "invites";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.GET;

        public static final String EMAIL = "email";
        public static final String NICKNAME = "firstName";
        public static final String GROUP_ID = "gid";

    }

    public interface InviteCreate {
        public static final String GROUP_URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final String GROUP_URI_SUFFIX = "/invites";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String EMAIL = "email";
        public static final String NICKNAME = "firstName";
        public static final String LAST_NAME = "lastName";

    }

    /**
     * Offers two forms: a group-scoped path, whose prefix is taken from InviteCreate so the two
     * stay identical, and a global URI. The RESPONSE_* values are the strings that name each check
     * outcome.
     */
    public interface InviteCheck {
        public static final String GROUP_URI_PREFIX = InviteCreate.GROUP_URI_PREFIX;
        public static final String GROUP_URI_SUFFIX = "/invites/check";

        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "invites/check";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String EMAIL = "email";
        public static final String NICKNAME = "firstName";
        public static final String LAST_NAME = "lastName";

        public static final String RESPONSE_POSSIBLE_IOS = "ios";
        public static final String RESPONSE_DUPLICATE = "duplicate";
        public static final String RESPONSE_EXCEEDS_LIMIT = "exceedsLimit";
        public static final String RESPONSE_VALID = "valid";
    }

    /**
     * Path is URI_PREFIX + inviteId + URI_SUFFIX, i.e. ".../invites/{id}/accept"; the response
     * keys "group" and "users" hold the joined group and its members.
     */
    public interface InviteAccept {
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "invites/";
        public static final String URI_SUFFIX = "/accept";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String RESPONSE_GROUP_DATA = "group";
        public static final String RESPONSE_USERS_DATA = "users";

    }

    /**
     * DELETE on ".../invites/" followed by the invite id.
     */
    public interface InviteCancel {
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "invites/";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.DELETE;
    }

    /**
     * POST on ".../invites/{id}/resend".
     */
    public interface InviteResend {
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "invites/";
        public static final String URI_SUFFIX = "/resend";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;
    }


    /**
     * Besides the signup fields, PENDING_INVITES names an "invites" array; each entry holds an
     * "invitedBy" object and a "group" value.
     */
    public interface UserCreate {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "users";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String EMAIL = "email";
        public static final String NICKNAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String PASSWORD = "password";
        public static final String PROFILE_PHOTO = "profilePhotoUri";

        public static final String PENDING_INVITES = "invites";

        public static final String PENDING_INVITES_INVITER = "invitedBy";
        /**
         * Same "firstName" key as NICKNAME, but read from inside the inviter object rather than
         * the user itself.
         */
        public static final String PENDING_INVITES_INVITER_NICKNAME = "firstName";
        public static final String PENDING_INVITES_GROUP = "group";
    }

    /**
     * Profile edits go to the current user's "profile" path, so no user id is appended.
     */
    public interface UserEdit {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "profile";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.PUT;

        public static final String NICKNAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String PROFILE_PHOTO = "profilePhotoUri";

        public static final String AVATARS = "avatars";
    }

    /**
     * NEW_PASSWORD uses the same "password" key as Login and UserCreate, while the old one travels
     * under "oldPassword".
     */
    public interface UserChangePassword {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "profile/password";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.PUT;

        public static final String NEW_PASSWORD = "password";
        public static final String OLD_PASSWORD = "oldPassword";
    }

    /**
     * Keys for reading listed users, including battery, location and the clients array.
     */
    public interface UserList {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "users";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.GET;

        public static final String NICKNAME = "firstName";
        public static final String LASTNAME = "lastName";
        public static final String EMAIL = "email";
        public static final String BATTERY_LEVEL = "battery";
        public static final String PROFILE_PHOTO = "profilePhotoUri";
        public static final String CLIENTS = "clients";
        public static final String LOCATION = "location";

        public static final String AVATARS = "avatars";
    }

    /**
     * USER_URI_PREFIX has no base URL because it is a middle segment: GROUP_URI_PREFIX + gid +
     * USER_URI_PREFIX + uid + URI_SUFFIX gives ".../groups/{gid}/users/{uid}/freeze".
     */
    public interface UserFreeze {
        public static final String USER_URI_PREFIX = "/users/";
        public static final String GROUP_URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final String URI_SUFFIX = "/freeze";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;
    }

    /**
     * Built the same way as UserFreeze, ending in "/unfreeze" instead.
     */
    public interface UserUnlock {
        public static final String USER_URI_PREFIX = "/users/";
        public static final String GROUP_URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final String URI_SUFFIX = "/unfreeze";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;
    }

    /**
     * Path is URI_PREFIX + userId + URI_SUFFIX, i.e. ".../users/{uid}/location/request", with the
     * group id sent under "groupId".
     */
    public interface UserRequestLocation {
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "users/";
        public static final String URI_SUFFIX = "/location/request";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String GROUP_ID = "groupId";

        /**
         * The four outcomes a single location request can be reported with.
         */
        public enum RequestLocationResponse {
            Ok,
            Error,
            LocationSharingDisabled,
            TargetUserLoggedOut
        }
    }

    /**
     * Fixed URI with no id, unlike UserRequestLocation.
     */
    public interface UserRequestAllLocations {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "users/locations/request";

        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;
    }



    /**
     * Shared content keys that ChatList, ChatMessageCreate, TaskList, TaskListMine and TaskEdit
     * inherit through interface extension, so TaskList.TEXT resolves to "title". The latitude and
     * longitude keys are dotted paths, not single top-level keys.
     */
    public interface BaseContentModel {
        public static final String TEXT = "title";
        public static final String MEDIA_DESCRIPTOR = "mediaUri";
        public static final String MEDIA_TYPE = "mediaType";
        public static final String LOCATION_LATITUDE = "location.lat";
        public static final String LOCATION_LONGITUDE = "location.lon";
        public static final String AUTHOR = "uid";
        public static final String GROUP_ID = "gid";
        public static final String ADDITIONAL_METADATA = "additionalMetadata";
    }

    /**
     * Offers both the global "chats" URI and a group-scoped form, GROUP_URI_PREFIX + gid +
     * URI_SUFFIX, i.e. ".../groups/{gid}/chats".
     */
    public interface ChatList extends BaseContentModel {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "chats";
        public static final String GROUP_URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final String URI_SUFFIX = "/chats";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.GET;

        public static final String PARTICIPANTS = "participants";
        public static final String INCLUDED_COMMENTS = "comments";
    }

    /**
     * Unlike ChatList it does not extend BaseContentModel; it POSTs to ".../groups/{gid}/chats"
     * with only a participants list.
     */
    public interface ChatPrivateCreate {
        public static final String GROUP_URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "groups/";
        public static final String URI_SUFFIX = "/chats";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String PARTICIPANTS = "participants";
    }

    /**
     * Path is URI_PREFIX + chatId + URI_SUFFIX, i.e. ".../chats/{id}/comments"; the inherited
     * content keys describe the message.
     */
    public interface ChatMessageCreate extends BaseContentModel {
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "chats/";
        public static final String URI_SUFFIX = "/comments";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;

        public static final String CHAT_ID = "chatId";
    }


    /**
     * Keys for reading reminders on top of the inherited content keys; several repeat in TaskEdit
     * with the same values.
     */
    public interface TaskList extends BaseContentModel {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "reminders";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.GET;

        public static final String PARTICIPANTS = "participants";
        public static final String ASSIGNED_TO = "assignedTo";
        public static final String LOCATION_INFO = "locationInfo";
        public static final String LAST_EDITED_BY = "lastEditedBy";
        public static final String RECURRENCE_DATA = "recurrenceData";
        public static final String COMPLETED_DATE = "completedDate";
        public static final String COMPLETED_BY = "completedBy";
        public static final String CORRELATION_ID = "correlationId";
        public static final String IS_EXPIRED = "isExpired";
        public static final String DUE_DATE = "dueDate";
        public static final String REMINDER_POPUP_INTERVAL = "reminderPopupInterval";
    }

    /**
     * Same content keys as TaskList but reads the current user's reminders from
     * "profile/reminders".
     */
    public interface TaskListMine extends BaseContentModel {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "profile/reminders";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.GET;
    }

    /**
     * Shares TaskList's path and differs only in using POST; it declares no keys of its own.
     */
    public interface TaskCreate {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "reminders";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.POST;
    }

    /**
     * URI ends with a slash so a single reminder id is appended; BULK_IDS ("_ids") carries several
     * ids at once. RECIPIENTS uses the same "participants" key as TaskList.PARTICIPANTS.
     */
    public interface TaskEdit extends BaseContentModel {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "reminders/";
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.PUT;

        public static final String RECIPIENTS = "participants";
        public static final String COMPLETED_DATE = "completedDate";
        public static final String COMPLETED_BY = "completedBy";
        public static final String PRIORITY = "priority";
        public static final String DUE_DATE = "dueDate";
        public static final String TIMEZONE_OFFSET = "timezoneOffset";
        public static final String REMINDER_INTERVAL = "reminderPopupInterval";
        public static final String RECURRENCE_DATA = "recurrenceData";
        public static final String LOCATION_INFO = "locationInfo";
        public static final String ASSIGNED_TO = "assignedTo";
        public static final String CORRELATION_ID = "correlationId";
        public static final String IS_EXPIRED = "isExpired";
        public static final String BULK_IDS = "_ids";
    }

    /**
     * Same "reminders/" prefix as TaskEdit but sent as DELETE, with BULK_IDS for deleting several.
     */
    public interface TaskDelete {
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.DELETE;
        public static final String URI_PREFIX = BaseCabinV2Routes.getVersionedServerUrl() + "reminders/";

        public static final String BULK_IDS = "_ids";
    }

    /**
     * USER_ID and HOUR are request keys; DISTANCE maps to the response key "total", not
     * "distance".
     */
    public interface Movements {
        public static final BaseRoutes.Action ACTION = BaseRoutes.Action.GET;
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "movements/";

        public static final String USER_ID = "uid";
        public static final String HOUR = "hour";

        public static final String DISTANCE = "total";
        public static final String WALKING_DURATION = "walkingDurationTotal";
    }

    /**
     * A class rather than an interface because it carries a method, get, alongside its constants.
     */
    public static class Time {
        public static final String URI = BaseCabinV2Routes.getVersionedServerUrl() + "time";
        public static final String TIME = "time";

        /**
         * Sends a GET with no body to Time.URI through the shared facade's executeSync and reads
         * the TIME field. It returns -1 when there is no response object, when the field is
         * missing or empty, or when it is not an integer. For example "1700000000000" yields
         * 1700000000000L, while "12.5" logs a warning and yields -1. A server value of "-1" looks
         * the same as a failure.
         */
        public static long get(Context context) {
            ServerResponse response = CabinRequestFacade.getInstance().executeSync(context, Time.URI, null, BaseRoutes.Action.GET);
            ServerObject result = response.getResponseObject();
            if (result != null) {
                String millisAsString = result.getString(Time.TIME);
                // TextUtils.isEmpty is true for both null and "", so a missing field goes straight
                // to -1 without logging anything.
                if (!TextUtils.isEmpty(millisAsString)) {
                    try {
                        // Long.valueOf accepts an optional sign and decimal digits only, and the
                        // Long is unboxed to the long return type; anything else throws
                        // NumberFormatException, which is caught below.
                        return Long.valueOf(millisAsString);

                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Could not parse time from server: " + millisAsString);
                    }
                }
            } else {
                Log.w(TAG, "No response returned from server.");
            }
            // Fallback sentinel reached on every failure path.
            return -1;
        }
    }
}
