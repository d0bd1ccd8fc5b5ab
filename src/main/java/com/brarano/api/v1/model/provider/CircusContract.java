/*
 * Declares the SQLite schema of the version 1 local store as ProviGen contracts. Each nested
 * interface names a table through TABLE_NAME, and each String constant annotated with @Column
 * gives a column name together with its SQL type. Constants without @Column, such as TABLE_NAME
 * and the int values, are not columns. Some contracts extend shared parents (V1Location,
 * V1LocationBasedContent), so sibling tables inherit the same column constants. The distance and
 * time-together contracts extend ProviGenBaseContract directly instead of BaseCabinContract.
 */
package com.brarano.api.v1.model.provider;

import com.brarano.api.model.provider.BaseCabinContract;
import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;

/**
 * Only a namespace: it declares no members of its own, so code refers to tables as
 * CircusContract.V1Users and so on.
 */
public interface CircusContract {
	//   v1 contract
	public interface V1Users extends BaseCabinContract {
		int USER_HAS_LOGGED_OUT = -1;

		String TABLE_NAME = "users";

		/**
		 * Declared INTEGER, so the timestamp is stored as a whole number rather than as text.
		 */
		@Column("INTEGER")
		String LAST_FORCED_LOCATION_TIMESTAMP= "lastForcedLocationTimestamp";

		@Column("TEXT")
		String EMAIL = "email";
		@Column("TEXT")
		String NICKNAME = "nickName";
		@Column("TEXT")
		String PROFILE_PHOTO_URL = "profilePhoto";
		@Column("TEXT")
		String AVATARS = "avatars";
		@Column("TEXT")
		String CLIENTS = "clients";
		@Column("INTEGER")
		String TASKS_COMPLETED = "tasksCompleted";
		@Column("INTEGER")
		String TASKS_OPEN = "tasksOpen";

		// block sharing
		@Column("INTEGER")
		String IS_REMOVED = "isRemoved";

		// sharing
		@Column("INTEGER")
		String IS_SHARING_REMINDERS = "isSharingReminders";
		@Column("INTEGER")
		String IS_SHARING_DATA = "isSharingData";
		@Column("INTEGER")
		String IS_FROZEN = "isFrozen";

		// invitation
		@Column("INTEGER")
		String IS_INVITED = "isInvited";
	}

	/**
	 * Has no TABLE_NAME of its own; it only supplies the USER, LABEL, LATITUDE, LONGITUDE and
	 * IS_DELETED names that V1LastLocation and V1NotableLocation both inherit.
	 */
	public interface V1Location extends BaseCabinContract {
		@Column("TEXT")
		String USER = "user";
		@Column("TEXT")
		String LABEL = "label";

		/**
		 * Coordinates are declared TEXT, not REAL, so they are stored and read back as strings.
		 */
		@Column("TEXT")
		String LATITUDE = "latitude";
		@Column("TEXT")
		String LONGITUDE = "longitude";

		@Column("INTEGER")
		String IS_DELETED = "isDeleted";
	}

	/**
	 * Adds speed, accuracy, altitude, bearing, provider and device columns on top of the inherited
	 * location columns.
	 */
	public interface V1LastLocation extends V1Location {

		String TABLE_NAME = "last_location";

		@Column("INTEGER")
		String PROVIDER = "providerType";
		@Column("REAL")
		String SPEED = "speed";
		@Column("REAL")
		String ACCURACY = "accuracy";
		@Column("REAL")
		String ALTITUDE= "altitude";
		@Column("REAL")
		String BEARING = "bearing";

		@Column("TEXT")
		String DEVICE = "deviceId";

		// Values for the PROVIDER column
		int VALUE_PROVIDER_UNSET=0;
		/**
		 * Together with VALUE_PROVIDER_UNSET these are the five codes, 0 through 4, that the
		 * INTEGER PROVIDER column takes; 0 (unset) and 1 (unknown) are separate values.
		 */
		int VALUE_PROVIDER_UNKNOWN=1;
		int VALUE_PROVIDER_LFF=2;
		int VALUE_PROVIDER_PLAY_SERVICES=3;
		int VALUE_PROVIDER_FROM_SERVER_SYNC=4;

	}

	/**
	 * Adds no columns, so this table has exactly the columns inherited from V1Location.
	 */
	public interface V1NotableLocation extends V1Location {

		String TABLE_NAME = "notable_location";
	}

	/**
	 * Shared base for cards, comments and tasks: each of those tables gets these position, author,
	 * deletion, media and text columns.
	 */
	public interface V1LocationBasedContent extends BaseCabinContract {
		@Column("TEXT")
		String LATITUDE = "latitude";
		@Column("TEXT")
		String LONGITUDE = "longitude";
		@Column("TEXT")
		String LOCATION_INFO = "locationInfo";
		@Column("TEXT")
		String AUTHOR = "author";
		@Column("INTEGER")
		String VIEWED_DATE = "viewedDate";
		/**
		 * The column is named "isLocal", not after the constant, so raw SQL must use the string
		 * value.
		 */
		@Column("INTEGER")
		String LOCAL_ONLY = "isLocal";
		@Column("INTEGER")
		String IS_DELETED = "isDeleted";

		@Column("TEXT")
		String MEDIA_DESCRIPTOR_URI = "mediaDescriptor";
		@Column("TEXT")
		String ADDITIONAL_METADATA = "additionalMetadata";

		@Column("TEXT")
		String TYPE = "type";
		@Column("TEXT")
		String TEXT = "textContent";
	}

	public interface V1Cards extends V1LocationBasedContent {
		String TABLE_NAME = "cards";

		/**
		 * Column names here start with a capital letter, unlike most others; the string value is
		 * the exact name used.
		 */
		@Column("TEXT")
		String RECIPIENTS = "Recipients";

		@Column("INTEGER")
		String SYNCED_AT = "SyncedDate";
		@Column("TEXT")
		String LAST_UPDATED_BY = "LastUpdatedBy";
	}

	public interface V1Comments extends V1LocationBasedContent {
		String TABLE_NAME = "comments";

		/**
		 * The card link is stored as TEXT in a column named "parent"; V1Tasks uses the same
		 * "parent" name for PARENT_ID in its own table.
		 */
		@Column("TEXT")
		String PARENT_CARD_ID = "parent";
	}

	public interface V1Tasks extends V1LocationBasedContent {
		String TABLE_NAME = "tasks";

		@Column("INTEGER")
		String COMPLETED_DATE = "completedDate";
		@Column("TEXT")
		String COMPLETED_BY = "completedBy";
		@Column("INTEGER")
		String SORT_ORDER = "sortOrder";
		@Column("INTEGER")
		String DUE_DATE = "dueDate";
		@Column("INTEGER")
		String IS_PRIVATE = "isPrivate";
		@Column("INTEGER")
		String IS_VISIBLE = "isVisible";
		@Column("TEXT")
		String LAST_EDITED_BY = "lastEditedBy";
		/**
		 * PARENT_LIST_ID and PARENT_ID are separate TEXT columns ("parentList" and "parent"), so a
		 * task row can hold both values.
		 */
		@Column("TEXT")
		String PARENT_LIST_ID = "parentList";
		@Column("TEXT")
		String PARENT_ID = "parent";
		@Column("TEXT")
		String ASSIGNED_TO = "assignedTo";
		@Column("TEXT")
		String ASSIGNEES_DATA = "assigneesData";
		@Column("INTEGER")
		String REMINDER_INTERVAL = "reminderInterval";
		@Column("INTEGER")
		String PRIORITY = "priority";
		@Column("INTEGER")
		String RESET_LOCATION = "ResetLocation";
		@Column("TEXT")
		String CORRELATION_ID = "correlationId";
		@Column("TEXT")
		String RECURRENCE_DATA = "recurrenceData";
	}

	/**
	 * Extends BaseCabinContract directly, so it inherits no content columns; names such as
	 * VIEWED_DATE, SORT_ORDER and IS_DELETED are redeclared here with the same column names.
	 */
	public interface V1TaskLists extends BaseCabinContract {
		String TABLE_NAME = "task_lists";

		@Column("INTEGER")
		String VIEWED_DATE = "viewedDate";
		@Column("INTEGER")
		String COLOR = "color";
		@Column("INTEGER")
		String SORT_ORDER = "sortOrder";
		@Column("TEXT")
		String RECIPIENTS = "recipients";
		@Column("TEXT")
		String NAME = "name";
		@Column("TEXT")
		String ADDITIONAL_METADATA = "additionalMetadata";
		@Column("TEXT")
		String MEDIA_DESCRIPTOR_URI = "mediaDescriptor";
		@Column("TEXT")
		String AUTHOR = "author";
		@Column("INTEGER")
		String IS_DELETED = "isDeleted";
	}

	public interface V1WalkingData extends BaseCabinContract {

		String TABLE_NAME = "walking_data";

		@Column("INTEGER")
		String START_TIME = "StartTime";

		@Column("INTEGER")
		String END_TIME = "EndTime";

		@Column("INTEGER")
		String TYPE = "type";

		@Column("INTEGER")
		String DURATION = "duration";

		@Column("TEXT")
		String NAME = "name";
	}

	public interface V1UserData extends BaseCabinContract {
		String TABLE_NAME = "user_data";

		@Column("REAL")
		String BATTERY_PERCENT = "BatteryPercent";

		@Column("TEXT")
		String USER = "user";

		@Column("INTEGER")
		String WEEKLY_DISTANCE = "WeeklyDistance";

	}

	/**
	 * Extends ProviGenBaseContract rather than BaseCabinContract, so apart from ProviGen's own _id
	 * column it has only the columns listed here.
	 */
	public interface V1DistanceData extends ProviGenBaseContract {

		String TABLE_NAME = "distance_data";

		/**
		 * The column is named "id", which is distinct from ProviGen's "_id" row key, so the user
		 * id is an ordinary TEXT column.
		 */
		@Column("TEXT")
		String USER_ID = "id";

		@Column("INTEGER")
		String START_TIME = "startTime";

		@Column("REAL")
		String DISTANCE = "distance";

		@Column("REAL")
		String WALKING_DURATION = "walkingDuration";

		@Column("INTEGER")
		String INTERVAL = "interval";

		/**
		 * IS_DIRTY and UPDATED_AT are declared here and again in V1TimeTogetherData, because
		 * neither table inherits them from a shared parent.
		 */
		@Column("INTEGER")
		String IS_DIRTY = "isDirty";


		@Column("INTEGER")
		String UPDATED_AT = "updatedAt";
	}

	public interface V1TimeTogetherData extends ProviGenBaseContract {

		String TABLE_NAME = "time_together";

		@Column("TEXT")
		String USER_ID = "id";

		/**
		 * Pairs with USER_ID ("id"), so each row relates two user ids.
		 */
		@Column("TEXT")
		String OTHER_USER_ID = "otherId";

		@Column("INTEGER")
		String START_TIME = "startTime";

		@Column("REAL")
		String DISTANCE_APART = "distanceApart";

		@Column("INTEGER")
		String INTERVAL = "interval";

		@Column("INTEGER")
		String IS_TOGETHER = "isTogether";

		@Column("INTEGER")
		String IS_DIRTY = "isDirty";

		@Column("INTEGER")
		String UPDATED_AT = "updatedAt";
	}
}
