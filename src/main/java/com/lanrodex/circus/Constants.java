package com.lanrodex.circus;

import android.content.Context;

import com.lanrodex.circus.profile.ConnectAccountSettings;
import com.lanrodex.circus.profile.ConnectFoursquareSettings;

import java.io.File;

public class Constants {



    @Deprecated
    public static String EXTRA_EMAIL = "extra_email";

    @Deprecated
    public static String EXTRA_PASSWORD = "extra_password";

    public static String ID_PREF = "CabinIdPref";
    // Setting this above zero will multiply the default animation durations by this value.
    // 0 or 1 in production!
    public static int DEBUG_ANIMATION_DURATION_MULTIPLIER = 1;

    // the google sender id.  This is tied to an account.
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * The string form of each build type comes from mTypeString, not from the constant name. For
     * example, DEVELOPMENT prints as "debug".
     */
    public enum BuildType {
        DEVELOPMENT("debug"),
        STAGING("staging"),
        PRODUCTION("production");

        final String mTypeString;

        BuildType(String typeString) {
            mTypeString = typeString;
        }

        @Override
        public String toString() {
            return mTypeString;
        }
    }

    public static final String CABIN_MEDIA_DESCRIPTOR_STEM = "cabin://";

    public static final String SCHEME_FILE = "file://";

    public static final String FRAGMENT_TAG_DIALOG = "dialog";

    public static final String ACCOUNT_TYPE = "com.brarano.cabin.account";

    public static final String SYNC_USERS_CONTENT_PROVIDER = "com.brarano.cabin.sync.users";

    public static final String SYNC_LOCATION_CONTENT_PROVIDER = "com.brarano.cabin.sync.location";

    public static final String SYNC_CONTENT_CONTENT_PROVIDER = "com.brarano.cabin.sync.content";

    // Photo types with the maximum size for each.
    public enum PhotoType {
        PROFILE(1, 480),
        CARD(2, 1280),
        COMMENT(3, 640),
        TASK(4, 480);

        final int type, maxPhotoSize;
        PhotoType(int type, int maxSize) {
            this.type = type;
            this.maxPhotoSize = maxSize;
        }

        public int getType() { return type; }
        public int getMaxSize() { return maxPhotoSize; }

        /**
         * Get the name of the cache directory where photos should be saved.
         *
         * @return String
         */
        public String getCacheDirectory() {
            // The directory name is built from the enum constant name, so renaming a constant
            // moves its cache. For example, CARD gives "CARD_photos".
            return name() + "_photos";
        }

        /**
         * Get the File object for the cache directory where photos should be saved.
         *
         * @return File
         */
        public File getCacheDirectory(Context context) {
            // The cache lives under the app's private files directory rather than the cache
            // directory.
            return new File(context.getFilesDir(), getCacheDirectory());
        }
    }

    // Length of a movement summary interval in seconds (one day)
    public static final int MOVEMENT_SUMMARY_INTERVAL = 24 * 60 * 60;
    // number of movement summary timeframes to break up the day into for movement summarization and display
    @Deprecated
    public static final int MOVEMENT_SUMMARY_NUM_INTERVALS = 24;
    // The recommended number of items to pull per page from the server.
    public static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * The first fetch is one full page of 10 items, and the threshold is one less than a page, 9.
     */
    public static final int INITIAL_FETCH_SIZE = DEFAULT_PAGE_SIZE;
    public static final int FETCH_THRESHOLD = DEFAULT_PAGE_SIZE - 1;

    public static final int MAX_NEW_ITEMS = 50;
    public static final int UI_FETCH_SIZE = 20;          // for rendering the home screen.

    /**
     * 90 * 60 * 1000 = 5,400,000 ms, which is 90 minutes.
     */
    public static final long DISCONNECTED_USER_INTERVAL = 90*60*1000;    // Consider the user detached from our servers after 90 minutes


    /**
     * 45 minutes = 2,700,000 ms. The fastest rate is 5 minutes = 300,000 ms, and activity
     * recognition runs every 60,000 ms.
     */
    public static final long LOCATION_UPDATE_INTERVAL = 45*60*1000;  // Location update interval in ms
    public static final long FASTEST_LOCATION_UPDATE_INTERVAL = 5*60*1000;  // Fastest location update interval in ms
    public static final long ACTIVITY_RECOGNITION_INTERVAL = 60*1000; // Activity recognition interval in ms
    public static final float DEFAULT_LOCATION_RADIUS = 50;       // Consider the user at a visited place after remaining within this distance for some time

    /**
     * These markers are wrapped in @ signs, presumably so they stand apart from text a user types.
     */
    public static final String LOCATION_HOME = "@home@";
    public static final String LOCATION_SCHOOL = "@school@";
    public static final String LOCATION_WORK = "@work@";

    public static final String ROLE_DAD = "@dad@";
    public static final String ROLE_MOM = "@mom@";

    public static final int MINIMUM_PASSWORD_LENGTH = 4;

    // force request location and users - don't do it more often than every this many milliseconds.
    public static final long FORCE_REQUEST_LOCATION_LIMIT = 30 * 1000;
    /**
     * 5 minutes = 300,000 ms. A location newer than this is not refreshed by a forced request.
     */
    public static final long FORCE_REQUEST_MIN_AGE = 5 * 60 * 1000; // No need to refresh location if newer than 5 min

    // cards auto refresh: dont do it more often than this many milliseconds (10 minutes)
    public static final int AUTO_REFRESH_RATE_LIMIT = 10 * 60 * 1000;


    //when automatically removing cards from the list of items we already have, add a conservative amount of extra
    // time on either side of the time range to replace cards (if we have a lot of cards to remove, we may actually
    // ask for more than we need, but this will make sure we're not asking for the same thing over and over).  Currently
    // set to 60 minutes
    public static final int AUTO_SYNC_REPLACEMENT_BLACKOUT = 60*1000 * Integer.valueOf("60");
    public static final int MAX_USERS_IN_GROUP = 20;
    /**
     * 5000 ms between notification sounds.
     */
    public static final long NOTIFICATION_SOUND_LIMIT = 5000L;

    public static final String LAST_CARD_REFRESH = "LastCardRefresh";


    public interface Broadcasts {

        public static final String USER_SYNC_STARTED = "com.lanrodex.circus.UserSyncStarted";
        public static final String USER_SYNC_COMPLETE = "com.lanrodex.circus.UserSyncComplete";


        public static final String TASKS_SYNC_STARTED = "com.lanrodex.circus.TasksSyncStarted";
        public static final String TASKS_SYNC_COMPLETE = "com.lanrodex.circus.TasksSyncComplete";

        public static final String CARDS_SYNC_STARTED = "com.lanrodex.circus.CardsSyncStarted";
        public static final String CARDS_SYNC_COMPLETE = "com.lanrodex.circus.CardsSyncComplete";

        public static final String SESSION_EXPIRED = "com.lanrodex.circus.sessionExpired";
        public static final String ACCOUNT_FROZEN = "com.lanrodex.circus.accountFrozen";

        public static final String LOGOUT = "com.lanrodex.circus.logout";

        public static final String USER_CACHE_UPDATED = "com.lanrodex.circus.UserCacheUpdated";

        public static final String COMMENTED_POSTED = "com.lanrodex.circus.CommentPosted";
    }

    public static final String INTENT_ACTION_LOGIN = "com.lanrodex.circus.Login";


    public interface Notifications {
        // the notification ids with their descriptions
        public static final int CARD = 62680;      //  A new content card notification
        public static final int REMINDER = 62681;      //  Task notifications
        public static final int FILE_UPLOAD = 62679;    // a completed file upload.
        public static final int ALERT = 62682;
        public static final int FROZEN_ACCOUNT = 62683;
        public static final int COMMENT = 62684;


        /**
         * The notification table is trimmed to this many rows, deleting the oldest records by
         * updatedAt first.
         */
        public static final int TABLE_SIZE_LIMIT = 200;

        public static final String ACTION_CARD_NOTIFICATION = "com.lanrodex.circus.notifications.ActionCardNotification";
        public static final String ACTION_REMINDER_NOTIFICATION = "com.lanrodex.circus.notifications.ActionReminderNotification";
        public static final String ACTION_ALERT_NOTIFICATION = "com.lanrodex.circus.notifications.ActionAlertNotification";

        public static final String ACTION_FREEZE_NOTIFICATION = "com.lanrodex.circus.notifications.ActionFreezeNotification";

        public static final String ACTION_COMMENT_NOTIFICATION = "com.lanrodex.circus.notifications.ActionCommentNotification";
    }

    public static class Analytics {

        // all categories, and associated actions
        public static final String NAVIGATION = "navigation";

        public static final String WELCOME_STARTER_CARD = "welcome_starter_card";

        public static final String CREATE_CONTENT = "create_content";
        public static final String RECORD_AUDIO = "record_audio_dialog";
        public static final String PHOTO = "photo_dialog";

        public static final String SEND_LOCATION = "send_location";

        public static final String CARDS = "cards";

        public static final String COMMENTS = "card_comments";

        public static final String AUTO_GENERATED = "auto_generated_cards";

        public static final String CALENDAR = "calendar";

        public static final String ACCOUNT_MANAGEMENT = "account_management";

        public static final String ALERTS = "alerts";

        public static final String BUTTON_PRESSED = "button_pressed";

        public static final String SETTINGS = "settings";

        public static final String LOCATION = "location";

        public static final String TASKS = "tasks";

        public static final String SLIDER = "slider";

        public static final String LOGIN = "login";

        public static final String SYNC = "sync";


        // has to be true or false
        public static final long VALUE_TRUE = 1L;
        public static final long VALUE_FALSE = 0L;
    }

    public interface Prefs {

        public static final String PUSH_NEW_CARD =  "AlertNewCard";
        public static final boolean PUSH_NEW_CARD_DEFAULT = true;

        public static final String PUSH_REMINDER_COMPLETE = "AlertReminders";
        public static final boolean PUSH_REMINDER_COMPLETE_DEFAULT = true;

        public static final String PUSH_REMINDER_DELETED = "AlertTaskDeleted";
        public static final boolean PUSH_REMINDER_DELETED_DEFAULT = true;

        public static final String PUSH_TASK_ASSIGNED = "AlertTaskAssigned";
        public static final boolean PUSH_TASK_ASSIGNED_DEFAULT = true;

        public static final String PUSH_NEW_COMMENTS = "AlertNewComments";
        public static final boolean PUSH_NEW_COMMENTS_DEFAULT = true;

        public static final String PUSH_TRAVEL = "AlertTravel";
        public static final boolean PUSH_TRAVEL_DEFAULT = true;

        public static final String PUSH_LOW_BATTERY = "AlertBattery";
        public static final boolean PUSH_BATTERY_DEFAULT = true;


        public static final String ACCOUNT_FOURSQUARE = "AccountFoursquare";


        public static final String ALERT_POPUP = "NotifyPopup";
        public static final boolean ALERT_POPUP_DEFAULT = true;

        public static final String ALERT_STATUS_BAR = "NotifyStatusBar";
        public static final boolean ALERT_STATUS_BAR_DEFAULT = true;


        public static final String DATA_LOCATION_TRACKING = "LocationTracking";
        public static final boolean DATA_LOCATION_TRACKING_DEFAULT = true;

        public static final String DATA_SYNC_FREQUENCY = "SynchronizationFrequency";
        /**
         * These frequency and TTL defaults are stored as strings, unlike the boolean defaults
         * above.
         */
        public static final String DATA_SYNC_FREQUENCY_DEFAULT = "60";

        public static final String DATA_LOCATION_SYNC_FREQUENCY = "LocationSynchronizationFrequency";
        public static final String DATA_LOCATION_SYNC_FREQUENCY_DEFAULT = "20";

        public static final String DATA_LOCATION_DATA_TTL = "LocationDataTtl";
        public static final String DATA_LOCATION_DATA_TTL_DEFAULT = "30";


        public static final String LAST_LOW_BATTERY_CARD = "LastLowBatteryCard";

        public static final String HAS_SWIPED_CARDS = "HasSwipedCards";


        // State information
        public static final String STATE_CURRENT_GROUP_ID= "StateGroupId";
        public static final String STATE_ADMIN_USER_ID = "StateAdminUserId";
        public static final String STATE_CURRENT_USER_ID = "StateCurrentId";
        public static final String STATE_CURRENT_USER_EMAIL = "StateCurrentEmail";
        public static final String STATE_LAST_REFRESHED = "LastOpenedApp";
        public static final String STATE_WARN_SYNC_DISABLED = "WarnSyncDisabled";
        public static final boolean STATE_WARN_SYNC_DISABLED_DEFAULT = true;
        @Deprecated
        public static final String STATE_CAN_SHOW_STARTER_CARDS = "StateGroupHasCards";

        // Stores the last time the given object had any missing records refreshed from the server
        public static final String LAST_SYNCHRONIZATION_TIME_USERS = "UsersLastSync";
        public static final String LAST_SYNCHRONIZATION_TIME_LOCATION = "LocationLastSync";
        public static final String LAST_SYNCHRONIZATION_TIME_CARDS = "CardsLastSync";
        public static final String LAST_SYNCHRONIZATION_TIME_TASKS = "TasksLastSync";
        public static final String LAST_SYNCHRONIZATION_TIME_NOTABLE_LOCATION = "NotableLocationLastSync";
        public static final String LAST_SYNCHRONIZATION_TIME_COMMENTS = "CommentsLastSync";

        public static final String LAST_MOVEMENT_SUMMARY = "LastMovementSumamry";

        public static final String NOTIFICATION_PREVIOUS_TIMESTAMP = "NotificationPreviousTimestamp";
    }


    public interface ThirdPartyAccounts {

        enum Type {
            /**
             * Each constant holds one settings instance, created when the enum is initialized and
             * shared by every caller of getSettings().
             */
            Foursquare(new ConnectFoursquareSettings()),
            Unknown(new ConnectAccountSettings.EmptySettings());

            protected ConnectAccountSettings mSettings;

            private Type(ConnectAccountSettings settings) {
                mSettings = settings;
            }

            public ConnectAccountSettings getSettings() {
                return mSettings;
            }

        }
    }

}
