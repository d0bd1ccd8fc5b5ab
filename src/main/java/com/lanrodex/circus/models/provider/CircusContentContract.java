package com.lanrodex.circus.models.provider;

import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;
import com.tjeannin.provigen.annotation.Contract;
import com.tjeannin.provigen.annotation.Unique;

public interface CircusContentContract extends ProviGenBaseContract {
	/**
	 * Every table URI below is built from this authority, so changing it changes all of them, and
	 * the mylocation provider's queries with them.
	 */
	public static final String AUTHORITY = "com.brarano.cabin.content";
	/**
	 * CircusContentProvider passes this name to the ProviGenProvider constructor, so renaming it
	 * opens a different, empty database file.
	 */
	public static final String DATABASE_NAME = "CircusDatabase";
	public static final int VERSION = 29;

	/**
	 * Integer flags for the INTEGER boolean columns; CircusMyLocationProvider passes VALUE_FALSE
	 * as the string "0" to match isDeleted, and the upgrade uses VALUE_TRUE as the isSharingData
	 * default.
	 */
	public static int VALUE_FALSE = 0;
	public static int VALUE_TRUE = 1;

	public static long VALUE_NO_ID = -1;

	/**
	 * Thresholds checked in CircusContentProvider.onUpgradeDatabase: an old version below
	 * APP_VERSION_6 drops and rebuilds every table, and one below APP_VERSION_7 adds the
	 * isSharingData column.
	 */
	public interface DatabaseVersions {
		public static final int APP_VERSION_6 = 270;
		public static final int APP_VERSION_7 = 280;
		public static final int APP_VERSION_8 = 280;
		public static final int APP_VERSION_9 = 290;
		// add new versions here with other changes
	}

	/**
	 * A text id kept apart from ProviGen's own row key; with the REPLACE strategy, SQLite deletes
	 * any existing row that has the same id before inserting, so writing an id again overwrites
	 * that row.
	 */
	@Column(Column.Type.TEXT)
	@Unique(value = Unique.Strategy.REPLACE)
	public static final String ID = "id";

	@Column(Column.Type.INTEGER)
	public static final String CREATED_AT = "createdAt";

	@Column(Column.Type.INTEGER)
	public static final String UPDATED_AT = "updatedAt";

	/**
	 * Integer flag column; CircusContentProvider indexes it on users, cards and comments.
	 */
	@Column(Column.Type.INTEGER)
	public static final String IS_DIRTY = "isDirty";

	/**
	 * Besides its own columns, the users table inherits id, createdAt, updatedAt and isDirty from
	 * CircusContentContract.
	 */
	@Contract(version = VERSION)
	public interface Users extends CircusContentContract {

		public static final String TABLE_NAME = "users";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		@Column(Column.Type.TEXT)
		public static final String EMAIL = "email";

		@Column(Column.Type.TEXT)
		public static final String NICKNAME = "nickName";

		@Column(Column.Type.TEXT)
		public static final String PROFILE_PHOTO_URL = "profilePhoto";

		@Column(Column.Type.INTEGER)
		public static final String IS_INVITED = "isInvited";

		@Column(Column.Type.INTEGER)
		public static final String IS_REMOVED = "isRemoved";

		@Column(Column.Type.INTEGER)
		public static final String IS_FROZEN = "isFrozen";

		/**
		 * Databases upgraded from below APP_VERSION_7 receive this column through ALTER TABLE with
		 * default VALUE_TRUE, so existing users read as sharing.
		 */
		@Column(Column.Type.INTEGER)
		public static final String IS_SHARING_DATA = "isSharingData";

		@Column(Column.Type.TEXT)
		public static final String ROLE = "role";

		@Column(Column.Type.INTEGER)
		public static final String LAST_FORCED_LOCATION_TIMESTAMP = "lastForcedLocationTimestamp";

	}

	public interface Location extends CircusContentContract {
		@Column(Column.Type.TEXT)
		public static final String USER = "user";

		@Column(Column.Type.TEXT)
		public static final String LABEL = "label";

		/**
		 * Coordinates are stored as TEXT; CircusMyLocationProvider turns them back into numbers
		 * with Double.parseDouble.
		 */
		@Column(Column.Type.TEXT)
		public static final String LATITUDE = "latitude";

		@Column(Column.Type.TEXT)
		public static final String LONGITUDE = "longitude";

		@Column(Column.Type.INTEGER)
		public static final String IS_DELETED = "isDeleted";
	}

	@Contract(version = VERSION)
	public interface LastLocation extends Location {

		public static final String TABLE_NAME = "last_location";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		/**
		 * Codes stored in the providerType column below; 0 is the unset value.
		 */
		public static final int VALUE_PROVIDER_UNSET = 0;

		public static final int VALUE_PROVIDER_UNKNOWN = 1;

		public static final int VALUE_PROVIDER_LFF = 2;

		public static final int VALUE_PROVIDER_PLAY_SERVICES = 3;

		public static final int VALUE_PROVIDER_FROM_SERVER_SYNC = 4;

		@Column(Column.Type.INTEGER)
		public static final String PROVIDER = "providerType";

	}

	@Contract(version = VERSION)
	public interface NotableLocation extends Location {

		public static final String TABLE_NAME = "notable_location";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	}

	/**
	 * Extends ProviGenBaseContract directly, so this table has none of the id, createdAt,
	 * updatedAt or isDirty columns.
	 */
	@Contract(version = VERSION)
	public interface FileUploads extends ProviGenBaseContract {

		public static final String TABLE_NAME = "file_uploads";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		@Column(Column.Type.TEXT)
		public static final String CONTENT_TYPE = "contentType";

		@Column(Column.Type.TEXT)
		public static final String REMOTE_FILE_PATH = "remoteFilePath";

		@Column(Column.Type.TEXT)
		public static final String TEMP_FILE_PATH = "tempFilePath";

		@Column(Column.Type.TEXT)
		public static final String TEMP_FILE_FOLDER = "tempFileFolder";

		@Column(Column.Type.TEXT)
		public static final String TEMP_FILE_NAME = "tempFileName";

		@Column(Column.Type.INTEGER)
		public static final String UPLOAD_COMPLETE = "uploadComplete";

	}

	/**
	 * Also extends ProviGenBaseContract directly, so it declares its own updatedAt column under
	 * the same column name.
	 */
	@Contract(version = VERSION)
	public interface Notifications extends ProviGenBaseContract {
		public static final String TABLE_NAME = "notifications";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		@Column(Column.Type.TEXT)
		public static final String TITLE = "title";

		@Column(Column.Type.TEXT)
		public static final String TEXT = "text";

		@Column(Column.Type.TEXT)
		public static final String CONTENT_ID = "contentId";

		@Column(Column.Type.INTEGER)
		public static final String IS_READ = "isRead";

		@Column(Column.Type.INTEGER)
		public static final String NOTIFICATION_ID = "notificationId";

		@Column(Column.Type.INTEGER)
		public static final String UPDATED_AT = "updatedAt";
	}

	/**
	 * Columns shared by cards, comments and tasks; it has no table of its own.
	 */
	public interface LocationBasedContent extends CircusContentContract {

		// The "user" that created the content
		@Column(Column.Type.TEXT)
		public static final String AUTHOR = "author";

		@Column(Column.Type.TEXT)
		public static final String LATITUDE = "latitude";

		@Column(Column.Type.TEXT)
		public static final String LONGITUDE = "longitude";

		/**
		 * The constant is TEXT but the column name is "textContent".
		 */
		@Column(Column.Type.TEXT)
		public static final String TEXT = "textContent";

		@Column(Column.Type.TEXT)
		public static final String TYPE = "type";

		@Column(Column.Type.TEXT)
		public static final String LOCATION_INFO = "locationInfo";

		@Column(Column.Type.TEXT)
		public static final String ADDITIONAL_METADATA = "additionalMetadata";

		@Column(Column.Type.TEXT)
		public static final String MEDIA_DESCRIPTOR_URI = "mediaDescriptor";

		@Column(Column.Type.INTEGER)
		public static final String IS_DELETED = "isDeleted";

		@Column(Column.Type.INTEGER)
		public static final String VIEWED_DATE = "viewedDate";

		/**
		 * The constant is LOCAL_ONLY but the column name is "isLocal".
		 */
		@Column(Column.Type.INTEGER)
		public static final String LOCAL_ONLY = "isLocal";
	}

	/**
	 * Inherits every LocationBasedContent column; CircusContentProvider indexes id, type,
	 * updatedAt, SyncedDate, isDirty and isDeleted on this table.
	 */
	@Contract(version = VERSION)
	public interface Cards extends LocationBasedContent {

		public static final String TABLE_NAME = "cards";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		@Column(Column.Type.TEXT)
		public static final String RECIPIENTS = "Recipients";

		@Column(Column.Type.INTEGER)
		public static final String SYNCED_AT = "SyncedDate";

		@Column(Column.Type.TEXT)
		public static final String LAST_UPDATED_BY = "LastUpdatedBy";

	}

	@Contract(version = VERSION)
	public interface Comments extends LocationBasedContent {

		public static final String TABLE_NAME = "comments";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		/**
		 * Its column is named "parent", the same name Tasks.PARENT_ID uses in the tasks table.
		 */
		@Column(Column.Type.TEXT)
		public static final String PARENT_CARD_ID = "parent";
	}

	/**
	 * Adds due-date columns for tasks on top of LocationBasedContent; it has no table of its own.
	 */
	public interface CalendarData extends LocationBasedContent {
		// Due date timestamp
		@Column(Column.Type.INTEGER)
		public static final String DUE_DATE = "dueDate";

		@Column(Column.Type.INTEGER)
		public static final String REMINDER_INTERVAL = "reminderInterval";
	}

	@Contract(version = VERSION)
	public interface Tasks extends CalendarData {

		public static final String TABLE_NAME = "tasks";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		@Column(Column.Type.TEXT)
		public static final String PARENT_ID = "parent";

		@Column(Column.Type.TEXT)
		public static final String ASSIGNEES_DATA = "assigneesData";

		@Column(Column.Type.TEXT)
		public static final String ASSIGNED_TO = "assignedTo";

		@Column(Column.Type.TEXT)
		public static final String CORRELATION_ID = "correlationId";

		@Column(Column.Type.TEXT)
		public static final String COMPLETED_BY = "completedBy";

		@Column(Column.Type.TEXT)
		public static final String RECURRENCE_DATA = "recurrenceData";

		@Column(Column.Type.INTEGER)
		public static final String COMPLETED_DATE = "completedDate";

		@Column(Column.Type.INTEGER)
		public static final String PRIORITY = "priority";

		@Column(Column.Type.INTEGER)
		public static final String IS_PRIVATE = "isPrivate";

		@Column(Column.Type.INTEGER)
		public static final String IS_VISIBLE = "isVisible";

		// Stored as a 0/1 flag
		@Column(Column.Type.INTEGER)
		public static final String RESET_LOCATION = "ResetLocation";

		@Column(Column.Type.INTEGER)
		public static final String SORT_ORDER = "sortOrder";

	}

	@Contract(version = VERSION)
	public interface WalkingData extends CircusContentContract {
		public static final String TABLE_NAME = "walking_data";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		@Column(Column.Type.TEXT)
		public static final String NAME = "name";

		@Column(Column.Type.INTEGER)
		public static final String START_TIME = "StartTime";

		@Column(Column.Type.INTEGER)
		public static final String END_TIME = "EndTime";

		@Column(Column.Type.INTEGER)
		public static final String DURATION = "duration";

		@Column(Column.Type.INTEGER)
		public static final String TYPE = "type";

	}


	@Contract(version = VERSION)
	public interface UserData extends CircusContentContract {
		public static final String TABLE_NAME = "user_data";

		@ContentUri
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		@Column(Column.Type.TEXT)
		public static final String USER = "user";

		/**
		 * The only REAL column in the schema.
		 */
		@Column(Column.Type.REAL)
		public static final String BATTERY_PERCENT = "BatteryPercent";

		@Column(Column.Type.INTEGER)
		public static final String WEEKLY_DISTANCE = "WeeklyDistance";

	}

}
