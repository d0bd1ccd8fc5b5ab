package com.brarano.cabin;

import android.content.Context;
import android.text.format.DateUtils;

import com.brarano.Cabin;

import java.io.File;

/**
 * Constants that are shared between different classes.
 */
public class Constants {
    public static final String LICENSE_PATH = "file:///android_asset/licenses.html";
    public static final String TOS_PATH = "file:///android_asset/tos.html";
    public static final String PRIVACY_POLICY_PATH = "file:///android_asset/privacy_policy.html";

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * PROFILE: Profile photos from cabin
     * CARD: Photos attached to card in cabin
     * COMMENT: Photos attached to comments in cabin
     * TASK: Photos attached to tasks in cabin
     * AVATAR: Avatar stickers
     */
    public static enum PhotoType {
        /**
         * The first value is the numeric type code and the second is the maximum photo size. CARD
         * allows the largest size, 1280.
         */
        PROFILE(1, 480), CARD(2, 1280),
        COMMENT(3, 640), TASK(4, 480),
        AVATAR(5, 480);

        final int type;
        final int maxPhotoSize;

        PhotoType(int type, int maxPhotoSize) {
            this.type = type;
            this.maxPhotoSize = maxPhotoSize;
        }

        public int getType()    {return type;}
        public int getMaxSize() {return maxPhotoSize;}
        public String getCacheDirectory() {
            // The directory name comes from the enum constant name, so renaming a constant moves
            // its cache, for example CARD to "CARD_photos".
            return name() + "_photos";
        }
        public File getCacheDirectory(Context context) {
            // The cache lives under the app's private files directory.
            return new File(context.getFilesDir(), getCacheDirectory());
        }
    }

    /**
     * Notification type codes and the click actions for notifications. The type codes are also the
     * notificationId values matched by ClearNotificationsService.
     */
    public static interface Notifications {
        // Notification types
        public static final int COMMENT = 10000; // New comment
        /**
         * All type codes except COMMENT sit in the 62679 to 62689 range. They must stay distinct
         * from each other, because rows are matched on notificationId.
         */
        public static final int PROMOTION = 62688; // Your account has been promoted
        public static final int NEW_INVITE = 62689; // You have received a new invite
        public static final int CARD = 62680; // The content of a card has changed
        /**
         * This is a row count, not a notification type. ClearNotificationsService deletes the
         * oldest rows once the table holds more than 200.
         */
        public static final int TABLE_SIZE_LIMIT = 200; // Max notifications in table

        public static final int NEW_MEMBER = 62686; // New member
        public static final int REMOVE_MEMBER = 62687; // User removed from group
        public static final int REMINDER = 62681; // Reminder
        public static final int FILE_UPLOAD = 62679; // Data pending upload
        public static final int ALERT = 62682;
        public static final int FROZEN_ACCOUNT = 62683;
        public static final int UPDATE_AVAILABLE = 62685; // Cabin update available

        /* intents used when notifications were clicked
         * alert - action taken when item clicked from alert feed
         * comment - action to go straight to comments view when alert is clicked
         * card - action to go to card edit view when alert is clicked
         * reminder - action to go to reminder view when alert is clicked
         * freeze - action to go to freeze notification view when alert is clicked
         * remove_user - action to go to remove user notification view when alert is clicked
         */
        public static final String ACTION_ALERT_NOTIFICATION =
            "com.lanrodex.circus.notifications.ActionAlertNotification";
        public static final String ACTION_COMMENT_NOTIFICATION =
            "com.lanrodex.circus.notifications.ActionCommentNotification";
        public static final String ACTION_CARD_NOTIFICATION =
            "com.lanrodex.circus.notifications.ActionCardNotification";
        public static final String ACTION_REMINDER_NOTIFICATION =
            "com.lanrodex.circus.notifications.ActionReminderNotification";
        public static final String ACTION_FREEZE_NOTIFICATION =
            "com.lanrodex.circus.notifications.ActionFreezeNotification";
        public static final String ACTION_REMOVE_USER_NOTIFICATION =
            "com.lanrodex.circus.notifications.ActionRemoveUserNotification";
    }

    public static interface Broadcasts {
        /**
         * Broadcast sent when the user's account has been frozen.
         */
        public static final String ACCOUNT_FROZEN = "com.lanrodex.circus.accountFrozen";
        public static final String COMMENTED_POSTED =    "com.lanrodex.circus.CommentPosted";
        public static final String TASKS_SYNC_STARTED = "com.lanrodex.circus.TasksSyncStarted";
        public static final String TASKS_SYNC_COMPLETE =    "com.lanrodex.circus.TasksSyncComplete";
        public static final String CARDS_SYNC_STARTED =  "com.lanrodex.circus.CardsSyncStarted";
        public static final String CARDS_SYNC_COMPLETE = "com.lanrodex.circus.CardsSyncComplete";
        // Called when it is time to go back to the login screen
        public static final String LOGOUT =             "com.lanrodex.circus.logout";
        public static final String USER_CACHE_UPDATED = "com.lanrodex.circus.UserCacheUpdated";
        public static final String STICKERS_UPDATED =   "com.lanrodex.circus.StickersUpdated";
        public static final String USER_SYNC_STARTED =  "com.lanrodex.circus.UserSyncStarted";
        public static final String USER_SYNC_COMPLETE = "com.lanrodex.circus.UserSyncComplete";
        public static final String REMOVED_FROM_GROUP = "com.lanrodex.circus.removedFromGroup";
        /** Called when the user needs to upgrade to the latest version of the app */
        public static final String UPGRADE_REQUIRED   = "com.lanrodex.circus.upgradeRequired";
    }

    /**
     * Adds these preference keys on top of the keys inherited from V1Preferences. Any key string
     * that matches an inherited one refers to the same stored value.
     */
    public static interface Prefs extends Cabin.V1.V1Preferences {
        public static final String PERSISTENT_PREFERENCE_FILE = "PersistentPreferences";
        public static final String DATA_SYNC_FREQUENCY = "SynchronizationFrequency";
        /**
         * The sync defaults are stored as strings, so they must be parsed before they are used as
         * numbers.
         */
        public static final String DATA_SYNC_FREQUENCY_DEFAULT = "60";
        public static final String DATA_LOCATION_SYNC_FREQUENCY = "LocationSynchronizationFrequency";
        public static final String DATA_LOCATION_SYNC_FREQUENCY_DEFAULT = "20";
        public static final String DATA_LOCATION_DATA_TTL = "LocationDataTtl";
        public static final String DATA_LOCATION_DATA_TTL_DEFAULT = "30";
        public static final String DATA_LOCATION_TRACKING = "LocationTracking";
        public static final String DATA_SHARE_REMINDERS = "ShareReminders";
        public static final String ALERT_STATUS_BAR = "NotifyStatusBar";
        public static final boolean ALERT_STATUS_BAR_DEFAULT = true;
        public static final String ALERT_POPUP = "NotifyPopup";
        public static final boolean ALERT_POPUP_DEFAULT = true;
        public static final String STATE_CURRENT_GROUP_ID = "StateGroupId";
        /**
         * The stored key is "LastOpenedApp", even though the constant is named
         * STATE_LAST_REFRESHED.
         */
        public static final String STATE_LAST_REFRESHED = "LastOpenedApp";
        public static final String STATE_WARN_LOCATION_SERVICES_DISABLED = "WarnLocationServicesDisabled";
        public static final boolean STATE_WARN_LOCATION_SERVICES_DISABLED_DEFAULT = true;
        public static final String STATE_WARN_SYNC_DISABLED = "WarnSyncDisabled";
        public static final boolean STATE_WARN_SYNC_DISABLED_DEFAULT = true;
        public static final String PUSH_NEW_COMMENTS = "AlertNewComments";
        public static final boolean PUSH_NEW_COMMENTS_DEFAULT = true;
        public static final String PUSH_NEW_CARD = "AlertNewCard";
        public static final boolean PUSH_NEW_CARD_DEFAULT = true;
        public static final String PUSH_TASK_ASSIGNED = "AlertTaskAssigned";
        public static final boolean PUSH_TASK_ASSIGNED_DEFAULT = true;
        public static final String PUSH_REMINDER_COMPLETE = "AlertReminders";
        public static final boolean PUSH_REMINDER_COMPLETE_DEFAULT = true;
        /**
         * The key string "AlertTaskDeleted" does not match the constant name. The stored key is
         * the string value, so changing it orphans saved settings.
         */
        public static final String PUSH_REMINDER_DELETED = "AlertTaskDeleted";
        public static final boolean PUSH_REMINDER_DELETED_DEFAULT = true;
        public static final String DEBUG_OVERRIDEN_API_URL = "DebugApiUrl";
        public static final String HAS_SWIPED_CARDS = "HasSwipedCards";
        public static final String GROUP_TO_CENTER = "GroupToCenter";
        public static final String UPDATE_CHECK_ENABLED = "UpdateCheckEnabled";
        public static final boolean UPDATE_CHECK_DEFAULT = true;
        public static final String LAST_UPDATE_CHECK = "LastUpdateCheck";
        public static final String NOTIFICATION_PREVIOUS_TIMESTAMP = "NotificationPreviousTimestamp";
        public static final String UPGRADE_DIALOG_SHOWN_FOR = "UpgradeDialogShownFor";
        public static final String SHOW_UPGRADE_AVAILABLE_DIALOG = "ShowUpgradeAvailableDialog";
        public static final String LAST_EMAIL_LOGIN = "LastEmailLogin";
        public static final String TAB_REMINDER_VIEWED_DATE = "TabReminderViewedDate";
        public static final String STATE_ADMIN_USER_ID = "StateAdminUserId";
        public static final String HAS_SHOWN_REMINDERS_FILTER = "HasShownRemindersFilter";
        public static final String HAS_SHOWN_PRIVATE_REMINDERS_TIP = "HasShownPrivateRemindersTip";
        // Key for determining if the first run experience should run
        public static final String SHOULD_RUN_FIRST_RUN_EXPERIENCE = "ShouldRunFirstRunExperience";
        public static final String FORCE_UPDATE_AVAILABLE = "ForceUpdateAvailable";
        public static final String ACCOUNT_FOURSQUARE = "AccountFoursquare";
        public static final String LAST_LOW_BATTERY_CARD = "LastLowBatteryCard";
        public static final String PROFILE_TOGETHER_HELP_VIEW = "ProfileTogetherHelpViewSeen";
    }

    /**
     * Event category names sent with analytics events. Changing a value breaks continuity with
     * events already recorded.
     */
    public static class Analytics {
        public static final String UNKNOWN = "unknown";
        public static final String LOGIN = "login";
        public static final String ALERTS = "alerts";
        public static final String BUTTON_PRESSED = "button_pressed";
        public static final String FIRST_RUN = "first_run";
        public static final String CHAT = "chat";
        public static final String CALENDAR = "calendar";
        public static final String SLIDER = "slider";
        public static final String SELECT_GROUP = "select_group";
        public static final String CABIN_ACTIVITY = "cabin_activity";
        public static final String AVATARS = "avatars";
        public static final String SYNC = "sync";
        public static final String CARDS = "cards";
        public static final String CREATE_CONTENT = "create_content";
        public static final String TASKS = "tasks";
        public static final String CHAT_LIST = "chat_list";
        public static final String NAVIGATION = "navigation"; // Go to a different window
        public static final String WELCOME_STARTER_CARD = "welcome_starter_card";
        public static final String PROFILE = "profile";
        public static final String AUTO_GENERATED = "auto_generated_cards";
        public static final String NOTIFICATION = "notification";
        public static final String ERROR = "error";
        public static final String LOCATION = "location";
        public static final String GROUPS = "groups";
        public static final String MAP_LIST = "map_list";
        public static final String INVITE_DATA = "invite_data";
        public static final String RECORD_AUDIO = "record_audio_dialog";
        public static final String PHOTO = "photo_dialog";
        public static final String LATEST_ACTIVITY = "latest_activity";
        public static final String ACTIVITY_FEED = "activity_feed";
        public static final String SEND_LOCATION = "send_location";
        public static final String ACCOUNT_MANAGEMENT = "account_management";
        public static final String SETTINGS = "settings";

        // For integer booleans for analytics events
        public static final long VALUE_TRUE = 1;
        /**
         * Booleans are reported as longs because analytics event values are numeric.
         */
        public static final long VALUE_FALSE = 0;
    }

    public static final String FRAGMENT_TAG_DIALOG = "dialog"; // the tag used when inflating fragments as dialogs
    /**
     * ContentRefreshTask writes the refresh start time under this key as a long.
     */
    public static final String LAST_CONTENT_REFRESH = "LastContentRefresh"; // Key used to store the time of the last content refresh
    /**
     * This is 600,000 ms, which is 10 minutes.
     */
    public static final int AUTO_REFRESH_RATE_LIMIT = 1000 * 60 * 10; // The minimum number of milliseconds between auto refreshes

    public static final float DEFAULT_GEOFENCE_RADIUS = 100.f;
    public static final float DEFAULT_LOCATION_RADIUS = 50.f;

    // The length of the activity recognition interval in milliseconds
    public static final long ACTIVITY_RECOGNITION_INTERVAL = DateUtils.MINUTE_IN_MILLIS;

    /**
     * This is 5,000 ms.
     */
    public static final long NOTIFICATION_SOUND_LIMIT = DateUtils.SECOND_IN_MILLIS * 5;

    /**
     * 90 minutes comes to 5,400,000 ms.
     */
    public static final long DISCONNECTED_USER_INTERVAL     = DateUtils.MINUTE_IN_MILLIS * 90; // 1.5 hours
    public static final long FORCE_REQUEST_LOCATION_LIMIT   = DateUtils.SECOND_IN_MILLIS * 30;
    public static final long FORCE_REQUEST_MIN_AGE          = DateUtils.MINUTE_IN_MILLIS * 5;
    public static final long LOCATION_UPDATE_INTERVAL       = DateUtils.MINUTE_IN_MILLIS * 45;
    /**
     * This is 5 minutes, which is much shorter than the 45-minute LOCATION_UPDATE_INTERVAL.
     */
    public static final long FASTEST_LOCATION_UPDATE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 5;

    /**
     * The interval that selected card movement summaries are highlighted in the card feed
     */
    public static final int MOVEMENT_SUMMARY_INTERVAL = (int)DateUtils.HOUR_IN_MILLIS / (int)DateUtils.SECOND_IN_MILLIS;

    /**
     * The number of intervals that card movement summaries will be broken into
     */
    @Deprecated
    public static final int MOVEMENT_SUMMARY_NUM_INTERVALS = 24;

    /**
     * The length (in seconds) of each interval used to generate card movement summaries
     */
    @Deprecated
    public static final int DEPRECATED_MOVEMENT_SUMMARY_INTERVAL = 86400;

    // Troubleshooting data storage
    public static final String TROUBLESHOOTING_DIRECTORY = "CabinTroubleshooting";
    public static final String TROUBLESHOOTING_FILENAME = "troubleshootingData.zip";

    // Debug constants
    public static int DEBUG_ANIMATION_DURATION_MULTIPLIER = 1;
    public static String DEBUG_PREFERENCE_FILE = "debug_preference_file";

    // The number of milliseconds that will be waited after the last auto sync before requests are allowed
    public static final int AUTO_SYNC_REPLACEMENT_BLACKOUT = 60*1000* Integer.valueOf("60");

    // The default page size
    public static final int DEFAULT_PAGE_SIZE = 10;

    public static final int INITIAL_FETCH_SIZE = 10; // Number of cards to fetch on first load (should be low!)
    /**
     * This is one less than INITIAL_FETCH_SIZE, so the next fetch starts before the first batch
     * runs out.
     */
    public static final int FETCH_THRESHOLD    = 9; // Number of cards loaded before new ones are fetched
    public static final int UI_FETCH_SIZE      = 20; // Number of cards fetched after scrolling to bottom
    public static final int MAX_NEW_ITEMS      = 50; // Max number of cards to display at a time

    /** Cabin media URI stem for downloading cabin photos */
    public static final String CABIN_MEDIA_DESCRIPTOR_STEM = "cabin://";

    public static final String INTENT_ACTION_LOGIN = "com.lanrodex.circus.Login";

    // Key for saving migration to multiple groups started
    public static final String MIGRATION_TO_MULTIPLE_GROUPS_STARTED = "MigrationToMultipleGroupsStarted";
    // Key for saving migration to multiple groups completed
    public static final String MIGRATION_TO_MULTIPLE_GROUPS_STOPPED = "MigrationToMultipleGroupsStopped";
}
