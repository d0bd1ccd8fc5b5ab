/*
 * Builds the endpoint URLs and parameter key names that the Circus client uses. Urls assembles
 * each address from the host prefix returned by getServer(), the VERSION segment and a resource
 * segment declared in the enclosing interface. Fixed addresses are static finals computed once
 * when Urls is initialized, while per-item addresses come from static methods that append ids and
 * suffixes on each call. Parameters holds the key names and ErrorCodes the numeric error codes.
 */
package com.brarano.api.v1;

import com.brarano.api.BaseRoutes;
import com.brarano.api.v2.BaseCabinV2Routes;

import java.net.URLEncoder;

/**
 * Routes for the Circus service.
 */
public interface CircusRoutes extends BaseRoutes {

    /**
     * Its constant URLs are evaluated in declaration order during class initialization, so
     * getServer() runs once per field at that moment; the helper methods further down call
     * getServer() again on every invocation instead.
     */
    class Urls {

        /**
         * Passes this interface's SERVER value to BaseCabinV2Routes.getServer and uses whatever
         * that returns as the host prefix, onto which VERSION and a resource segment are
         * concatenated directly.
         */
        protected static String getServer() {
            return BaseCabinV2Routes.getServer(SERVER);
        }

        protected static String getVersion() {
            return SERVER;
        }

        /**
         * CircusRequestFacade compares request URLs against this exact string and skips
         * session-expired handling on a match, so both sides must build it the same way.
         */
        public final static String LOGIN = getServer() + VERSION + "login";

        public final static String LOGIN_CHECK = getServer() + VERSION + "logincheck";

        /**
         * Unlike its neighbours this is an absolute address that does not pass through
         * getServer().
         */
        public final static String RESET_PASSWORD = "https://www.service.example/web/reset/";
        
        public final static String LOGOUT = getServer() + VERSION + "logout";

        public final static String SIGNUP = getServer() + VERSION + "signup";

        public final static String GET_TIME = getServer() + VERSION + "time";

        /**
         * GET_MEMBERS, UPDATE_LOCATION and SEND_DATA are built from this value, so they must stay
         * declared below it, because static initializers run top to bottom.
         */
        public final static String MY_PROFILE = getServer() + VERSION + PROFILE;

        /**
         * Has no trailing slash, so the member helpers further down insert "/" themselves before
         * the user id.
         */
        public final static String GET_MEMBERS = MY_PROFILE + "members";

        public final static String UPDATE_LOCATION = MY_PROFILE + "location";

        public final static String SEND_DATA = MY_PROFILE + "userData";

        /**
         * ADD_CARD and GET_CARDS resolve to the same string, as do the task, task list and place
         * pairs below; the request facade's executeSync takes an action argument alongside the
         * URL.
         */
        public final static String ADD_CARD = getServer() + VERSION + CARDS;

        public final static String GET_CARDS = getServer() + VERSION + CARDS;

        public final static String GET_CHATS = getServer() + VERSION + CHATS;

        public final static String ADD_TASK = getServer() + VERSION + TASKS;

        public final static String GET_TASKS = getServer() + VERSION + TASKS;

        public final static String ADD_TASK_LISTS = getServer() + VERSION + TASKLISTS;

        public final static String GET_TASK_LISTS = getServer() + VERSION + TASKLISTS;

        public final static String ADD_PLACE = getServer() + VERSION + PLACES;

        public final static String GET_PLACES = getServer() + VERSION + PLACES;

        /**
         * Admin endpoints sit under the admin segment; CANCEL_INVITE adds a further path level to
         * the invite path rather than using its own segment constant.
         */
        public final static String INVITE_MEMBER = getServer() + VERSION + ADMIN + "invite";

        public final static String CANCEL_INVITE = getServer() + VERSION + ADMIN + "invite/cancel";

        public final static String DELETE_GROUP = getServer() + VERSION + ADMIN + "selfDestruct";

        public final static String CHANGE_PASSWORD = getServer() + VERSION + PROFILE + "password";
        
        public final static String CURRENT_WEEK_MOVEMENT = getServer() + VERSION + PROFILE + "currentWeekMovement";
        
        public final static String PAST_WEEK_MOVEMENT = getServer() + VERSION + PROFILE + "pastWeekMovement";
        
        public final static String CURRENT_WEEK_TIME_TOGETHER = getServer() + VERSION + PROFILE + "currentWeekTimeTogether";

        /**
         * The id is appended as given, without URL encoding, unlike the delete helpers further
         * down, so an id containing "/" adds a path level.
         */
        public static final String getUpdateCardUrl(String cardId) {
            return getServer() + VERSION + CARDS + cardId;
        }

        public final static String getAddCommentUrl(String cardId) {
            return getServer() + VERSION + CARDS + cardId + "/" + COMMENTS;
        }

        /**
         * For cardId "c1" and cardCommentId "m2" the result is the getServer() prefix followed by
         * "v1/cards/c1/comments/m2"; the explicit "/" is needed because ids carry no trailing
         * slash while COMMENTS does.
         */
        public final static String getUpdateCommentUrl(String cardId, String cardCommentId) {
            return getServer() + VERSION + CARDS + cardId + "/" + COMMENTS + cardCommentId;
        }

        public final static String getUpdateTaskUrl(String taskId) {
            return getServer() + VERSION + TASKS + taskId;
        }

        public final static String getUpdateTaskListUrl(String taskListId) {
            return SERVER + VERSION + TASKLISTS + taskListId;
        }

        /**
         * Deletion is expressed as a "/delete" suffix on the item's own path rather than as a
         * separate route constant, the same pattern the other delete helpers follow.
         */
        public final static String getDeleteTaskUrl(String taskId) {
            return getServer() + VERSION + TASKS + taskId + "/delete";
        }

        public final static String getDeleteTaskListUrl(String taskListId) {
            return getServer() + VERSION + TASKLISTS + taskListId + "/delete";
        }

        public final static String getUpdatePlaceUrl(String placeId) {
            return getServer() + VERSION + PLACES + placeId;
        }

        /**
         * The label is encoded with the platform-charset URLEncoder, and the "+" it writes for a
         * space is then replaced with "%20". For example, "my home" becomes ".../places/my%20home/delete".
         */
        public final static String getDeletePlacesUrl(String label) {
            return getServer() + VERSION + PLACES + URLEncoder.encode(label).replace("+", "%20") + "/delete";
        }

        /**
         * The id goes through the platform-charset URLEncoder, but the "+" it writes for a space
         * is kept here, unlike in getDeletePlacesUrl.
         */
        public final static String getDeleteCardUrl(String cardId) {
            return getServer() + VERSION + CARDS + URLEncoder.encode(cardId) + "/delete";
        }

        /**
         * Each id is encoded on its own, so a "/" in either becomes "%2F" and cannot add a path
         * level; for ids "a b" and "x" the tail is "v1/cards/a+b/comments/x/delete".
         */
        public final static String getDeleteCommentUrl(String cardId, String cardCommentId) {
            return getServer() + VERSION + CARDS + URLEncoder.encode(cardId) + "/" + COMMENTS + URLEncoder.encode(cardCommentId) + "/delete";
        }

        /**
         * For userId "u1" the result is the getServer() prefix plus
         * "v1/profile/members/u1/requestLocation"; the user id is not encoded.
         */
        public final static String getRequestLocationUrl(String userId) {
            return GET_MEMBERS + "/" + userId + "/requestLocation";
        }

        /**
         * CircusRequestFacade calls this with an empty regId to get the prefix ending in "gcmId/"
         * and matches registration URLs with startsWith, so changing this path also changes which
         * 401 responses are exempt from the forced logout.
         */
        public final static String getRegisterGcmUrl(String regId) {
            return MY_PROFILE + "gcmId/" + regId;
        }

        /**
         * Freeze and unlock act on a member under the profile members path, while
         * getRemoveAccountUrl below puts the user id under the admin segment instead.
         */
        public final static String getFreezeAccountUrl(String userId) {
            return GET_MEMBERS + "/" + userId + "/freeze";
        }

        public final static String getUnlockAccountUrl(String userId) {
            return GET_MEMBERS + "/" + userId + "/unlock";
        }

        public final static String getRemoveAccountUrl(String userId) {
            return getServer() + VERSION + ADMIN + userId + "/delete";
        }
    }

    /**
     * Urls.getServer() hands this value to BaseCabinV2Routes.getServer, and Urls.getVersion()
     * returns it as well.
     */
    public static final String SERVER = "https://www.service.example/api/";

    /**
     * VERSION and the resource segments below each end in "/" so they concatenate with no
     * separator, while ids appended after them carry none, which is why the helpers write
     * "/delete" and "/" + COMMENTS.
     */
    public static final String VERSION = "v1/";

    public static final String ADMIN = "admin/";

    public static final String PROFILE = "profile/";

    public static final String CARDS = "cards/";

    public static final String CHATS = "chats/";

    public static final String TASKS = "tasks/";

    public static final String TASKLISTS = "tasklists/";

    public static final String PLACES = "places/";

    public static final String COMMENTS = "comments/";

    public static final String AUTO_GENERATED_CARD_AUTHOR = "team24life";

    /**
     * Parameters used for the Api calls
     */
    interface Parameters extends BaseRoutes.BaseParameters {

        public static final String ADDITIONAL_METADATA = "additionalMetadata";

        public static final String INVITER_NICKNAME = "creatorNickname";

        public static final String INVITER_EMAIL = "creatorEmail";

        public static final String INVITEE_NICKNAME = "inviteeNickname";

        public static final String ROLE = "role";

        public static final String GCM_IDS = "gcmIds";

        public static final String IS_DELETED = "isDeleted";

        public static final String REQUESTER_ID = "requesterId";

        public static final String REQUESTED_AT = "requestedAt";

        public static final String LOCATION_INFO = "locationInfo";

        public static final String LATITUDE = "lat";
        
        public static final String LONGITUDE = "lon";

        public static final String ACCURACY = "accuracy";

        public static final String BATTERY_LEVEL = "batteryLevel";

        public static final String IS_USER = "isUser";

        public static final String IS_ADMIN = "isAdmin";
        
        public static final String IS_EXPIRED = "isExpired";
        
        public static final String IS_FROZEN = "isFrozen";

        public static final String IS_INVITEE = "isInvitee";

        public static final String IS_SHARING_REMINDERS = "isSharingTasks";

        public static final String IS_SHARING_DATA = "isSharingLocation";

        public static final String OLD_PASSWORD = "oldPassword";

        public static final String PASSWORD = "password";

        public static final String CLIENTS_VERSION = "version";

        public static final String CLIENTS_TYPE = "type";

        public static final String CLIENTS = "clients";

        public static final String CLIENT_TYPE = "clientType";

        /**
         * CLIENT_TYPE_VALUE and CLIENTS_TYPE_ANDROID below hold the same string.
         */
        public static final String CLIENT_TYPE_VALUE = "android";

        public static final String CLIENT_VERSION = "clientVersion";

        public static final String CLIENTS_TYPE_ANDROID = "android";

        public static final String CLIENTS_TYPE_IOS = "ios";

        public static final String CLIENTS_TYPE_WEB = "web";

        public static final String LATEST_VERSION = "latestVersion";

        public static final String LATEST_VERSION_MINIMUM_VERSION = "forcedVersion";

        public static final String LATEST_VERSION_RELEASE_DATE = "releaseDate";

        public static final String ERROR = "error";

        public static final String ERROR_CODE = "code";

        public static final String CORRELATION_ID = "correlationId";

        public static final String RESULTS = "results";

        public static final String TIMEZONE_OFFSET = "timezoneOffset";

        public static final String UPDATED_AFTER = "updatedAfter";

        public static final String COMMENT = "comment";

        /**
         * Within Parameters this key hides the outer COMMENTS path segment, which differs by its
         * trailing slash.
         */
        public static final String COMMENTS = "comments";

        public static final String IS_TOGETHER = "isTogether";

        public static final String REMINDER_INTERVAL = "reminderPopupInterval";

        public static final String LAST_LOCATION = "lastLocation";

        public static final String LAST_REQUESTED_AT = "lastRequestedAt";

        public static final String MEDIA_DESCRIPTOR_URI = "mediaUri";

        public static final String TYPE = "mediaType";

        public static final String RECURRENCE_DATA = "recurrenceData";

        public static final String USERS_LIST = "users";

        public static final String AVATARS = "avatars";

        public static final String PRIORITY = "priority";

        public static final String DUE_DATE = "dueDate";

        public static final String COMPLETED_BY = "completedBy";

        public static final String COMPLETED_DATE = "completedDate";

        public static final String PARENT_LIST_ID = "parentListId";

        public static final String PARENT = "parent";

        public static final String PARENT_CARD_ID = "cardId";

        public static final String REMINDERS_OPEN = "openReminders";

        public static final String REMINDERS_COMPLETED = "completedReminders";

        public static final String HOURLY_MOVEMENT_SUMMARY = "hourlyMovement";

        public static final String HOUR_START = "hour";

        public static final String NICKNAME = "nickname";

        public static final String DEVICE_ID = "deviceId";

        public static final String PROFILE_PHOTO_URI = "profilePhotoUri";

        public static final String EMAIL_VERIFIED = "emailVerified";

        public static final String LAST_EDITED_BY = "lastEditedBy";

        public static final String REMOVED = "removedMembers";

        public static final String FOURSQUARE_CONNECTED = "foursquareId";

        public static final String MOVEMENT_SUMMARY = "movement";

        public static final String DISTANCE_WALKED = "walkingDurationTotal";

        public static final String DISTANCE_TRAVELLED = "total";

        public static final String DISTANCE_APART = "distanceApart";

        public static final String TEXT = "title";

        public static final String START_TIME = "startTime";

        public static final String TIME = "time";

        public static final String INVITEES = "invitees";

        public static final String RECIPIENTS = "participants";

        public static final String SPEED = "speed";

        public static final String DISTANCE = "distance";

        public static final String AGE = "age";

        public static final String ALTITUDE = "altitude";

        public static final String BEARING = "bearing";

        public static final String LIMIT = "limit";

        public static final String OFFSET = "offset";

        public static final String OFFSET_BY_CARD_ID = "cardIdOffset";

        public static final String PLACES_LOC = "loc";

        public static final String LOCATION_OBJECT = "location";

        public static final String LOCATION_LATITUDE = "location.lat";

        public static final String LOCATION_LONGITUDE = "location.lon";

        public static final String LABEL = "label";

        public static final String ASSIGNED_TO = "assignedTo";

        /**
         * AUTHOR and USER_ID share the key "uid", so both constants name the same field.
         */
        public static final String AUTHOR = "uid";

        public static final String EMAIL = "email";

        public static final String GROUP_MEMBERS = "members";

        public static final String USER_ID = "uid";

        public static final String GROUP_ID = "gid";

    }

    /**
     * The listed codes from 100 to 400 are positive, while NO_ERROR and
     * DID_NOT_TRY_TO_PARSE_FOR_ERROR_CODE are negative, so neither can equal any of them.
     */
    public interface ErrorCodes {

        public static final int LOCATION_SHARING_DISABLED = 300;

        public static final int USER_LOGGED_OUT = 301;

        public static final int UPGRADE_REQUIRED = 400;

        public static final int USER_ALERADY_EXISTS = 100;

        public static final int OVER_GROUP_LIMIT = 101;

        public static final int ITEM_NOT_FOUND = 200;

        public static final int DID_NOT_TRY_TO_PARSE_FOR_ERROR_CODE = -2;

        public static final int NO_ERROR = -1;
    }

}
