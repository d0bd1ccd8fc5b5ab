package com.brarano.cabin.models.provider;

import android.net.Uri;

import com.brarano.api.model.provider.BaseFileUploads;
import com.brarano.api.v1.model.provider.CircusContract;
import com.brarano.api.v2.model.CabinContract;
import com.tjeannin.provigen.annotation.ContentUri;
import com.tjeannin.provigen.annotation.Contract;

/**
 * Defines the structure for { @see ProviGenProvider } content
 * providers.
 */
public interface CircusContentContract {

    /**
     * The authority for this Content Provider
     */
    public static final String CONTENT_AUTHORITY = "com.brarano.cabin.content";

    /**
     * The name of the database
     */
    public static final String DATABASE_NAME = "CircusDatabase";


    /**
     * The contract version of each table.
     */
    interface TableVersions {
        /**
         * Each value is one term of the database version. The 17 values here currently add up to
         * 386. Bumping one of them, for example MESSAGES from 40 to 41, gives 387, which is above
         * the stored version and so triggers an upgrade.
         */
        public static final int USERS = 37;
        public static final int USER_GROUP_DATA = 2;
        public static final int GROUPS = 1;
        public static final int CHATS = 37;
        public static final int MESSAGES = 40;
        public static final int INVITES = 3;
        public static final int TASKS = 38;
        public static final int LAST_LOCATION = 36;
        public static final int NOTABLE_LOCATION = 36;
        public static final int FILE_UPLOADS = 36;
        public static final int NOTIFICATIONS = 37;
        public static final int USER_DEVICE_DATA= 37;
        public static final int WALKING_DATA= 36;
        public static final int DISTANCE_DATA = 3;
        public static final int TIME_TOGETHER_DATA = 1;
        public static final int TASKLISTS = 2;
        public static final int ACTIVITY_FEED_DATA = 4;
    }


    /**
     * These are past summed database versions, not app version codes. The provider rebuilds every
     * table when the stored version is below APP_VERSION_6 (270), and starts the v3 migration when
     * it is at or below APP_VERSION_208 (367). Several names share a value, so only the numeric
     * order matters.
     */
    interface DatabaseVersions {
        public static final int APP_VERSION_6 = 270;
        public static final int APP_VERSION_7 = 280;
        public static final int APP_VERSION_8 = 280;
        public static final int APP_VERSION_9 = 290;
        public static final int APP_VERSION_10 = 290;
        public static final int APP_VERSION_15 = 300;
        public static final int APP_VERSION_17 = 310;
        public static final int APP_VERSION_16 = 314;

        /**
         * The gap to the next constant reflects how much the table version sum grew between these
         * points.
         */
        public static final int APP_VERSION_100 = 344;

        public static final int APP_VERSION_104 = 354;

        public static final int APP_VERSION_105 = 364;

        /**
         * This is the newest threshold. The current sum of 386 is above it, so an upgrade from
         * here onward skips the migration branch.
         */
        public static final int APP_VERSION_208 = 367;
    }

    /**
     * Users also extends CircusContentContract, so CONTENT_AUTHORITY and the nested types are
     * reachable through it. Its columns come from V2Users.
     */
    @Contract(version = TableVersions.USERS)
    interface Users extends CircusContentContract, CabinContract.V2Users {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/users");
    }

    @Contract(version = TableVersions.TASKS)
    interface Tasks extends CircusContentContract, CabinContract.V2Tasks {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/tasks");
    }

    /**
     * TaskLists takes its columns from the v1 contract rather than the v2 one.
     */
    @Contract(version = TableVersions.TASKLISTS)
    interface TaskLists extends CircusContract.V1TaskLists {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/task_lists");
    }

    @Contract(version = TableVersions.MESSAGES)
    interface Messages extends CircusContentContract, CabinContract.V2Messages {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/messages");
    }

    @Contract(version = TableVersions.CHATS)
    interface Chats extends CircusContentContract, CabinContract.V2Chats {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/chats");
    }

    @Contract(version = TableVersions.INVITES)
    interface Invites extends CircusContentContract, CabinContract.V2Invites {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/invites");
    }

    @Contract(version = TableVersions.USER_GROUP_DATA)
    interface UserGroupData extends CircusContentContract, CabinContract.V2UserGroupData {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/user_group_data");
    }

    @Contract(version = TableVersions.GROUPS)
    interface Groups extends CircusContentContract, CabinContract.V2Groups {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/groups");
    }

    /**
     * LastLocation defines its own TABLE_NAME and builds the URI path from it. The other tables
     * hard-code the path segment.
     */
    @Contract(version = TableVersions.LAST_LOCATION)
    interface LastLocation extends CabinContract.V2Location {
        /**
         * This name must match the table name used in the provider's index, drop and query SQL.
         */
        static public final String TABLE_NAME = "last_location";

        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/" + TABLE_NAME);
    }

    @Contract(version = TableVersions.NOTABLE_LOCATION)
    interface NotableLocation extends CircusContract.V1NotableLocation {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/notable_location");
    }

    /**
     * FileUploads extends BaseFileUploads rather than a versioned contract.
     */
    @Contract(version = TableVersions.FILE_UPLOADS)
    interface FileUploads extends BaseFileUploads {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/file_uploads");
    }

    @Contract(version = TableVersions.NOTIFICATIONS)
    public interface Notifications extends CabinContract.V2Notifications {
        @ContentUri
        public static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/notifications");
    }

    /**
     * The path segment is user_data. That is the table name the provider's upgrade drops, not
     * user_device_data.
     */
    @Contract(version = TableVersions.USER_DEVICE_DATA)
    public interface UserDeviceData extends CabinContract.V2UserDeviceData {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/user_data");
    }

    @Contract(version = TableVersions.WALKING_DATA)
    public interface WalkingData extends CircusContract.V1WalkingData {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/walking_data");
    }

    @Contract(version = TableVersions.DISTANCE_DATA)
    public interface DistanceData extends CircusContract.V1DistanceData {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/distance_data");
    }

    /**
     * The path segment is time_together, not time_together_data.
     */
    @Contract(version = TableVersions.TIME_TOGETHER_DATA)
    public interface TimeTogetherData extends CircusContract.V1TimeTogetherData {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/time_together");
    }

    /**
     * The path segment is activity_feed, which matches the table dropped on a full rebuild.
     */
    @Contract(version = TableVersions.ACTIVITY_FEED_DATA)
    public interface ActivityFeedData extends CabinContract.V2ActivityFeedData {
        @ContentUri
        static final Uri CONTENT_URI = Uri.parse("content://" + CircusContentContract.CONTENT_AUTHORITY + "/activity_feed");

    }
}
