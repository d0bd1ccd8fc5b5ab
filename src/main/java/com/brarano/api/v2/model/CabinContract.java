/*
 * Defines the database schema as nested contract interfaces, most with a TABLE_NAME. Each string
 * constant tagged with @Column is a column name and gives that column's SQLite type. Messages and
 * tasks share their common columns through BaseCabinContentContract. Notifications extend
 * ProviGenBaseContract directly, and the remaining contracts extend BaseCabinContract.
 */
package com.brarano.api.v2.model;

import com.brarano.api.model.provider.BaseCabinContract;
import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;

public interface CabinContract {

	/**
	 * Inherits the shared columns of BaseCabinContract in addition to the columns listed here.
	 */
	interface V2Users extends BaseCabinContract {
		
		String TABLE_NAME = "users";
		
		@Column("TEXT") String EMAIL = "email";
		@Column("TEXT") String NICKNAME = "nickName";
		@Column("TEXT") String LASTNAME = "lastName";
		@Column("TEXT") String PROFILE_PHOTO_URL = "profilePhoto";
		@Column("TEXT") String AVATARS = "avatars";
		@Column("TEXT") String CLIENTS = "clients";
		
		int USER_HAS_LOGGED_OUT = -1;
	}
	
	interface V2Groups extends BaseCabinContract {
		
		String TABLE_NAME = "groups";
		
		@Column("TEXT") String GROUP_NAME = "name";
		@Column("INTEGER") String GROUP_TYPE = "type";
		@Column("TEXT") String GROUP_MEDIA_DESCRIPTOR = "mediaDescriptor";
		@Column("TEXT") String ADMIN_ID = "admin";
		@Column("TEXT") String ADDITIONAL_METADATA = "additionalMetadata";
		
	}
	
	/**
	 * Links one user ID to one group ID and stores per-membership flags and task counts; the flags
	 * are INTEGER columns because SQLite has no boolean type.
	 */
	interface V2UserGroupData extends BaseCabinContract {
		
		String TABLE_NAME = "user_group_data";
		
		@Column("TEXT") String USER_ID = "userId";
		@Column("TEXT") String GROUP_ID = "groupId";
		@Column("INTEGER") String IS_ADMIN = "isAdmin";
		@Column("INTEGER") String IS_FROZEN = "isFrozen";
		@Column("INTEGER") String IS_SHARING_LOCATION = "isSharingLocation";
		@Column("INTEGER") String IS_SHARING_REMINDERS = "isSharingReminders";
		@Column("INTEGER") String TASKS_OPEN = "tasksOpen";
		@Column("INTEGER") String TASKS_COMPLETED = "tasksCompleted";
		/**
		 * Uses the same column name as V2Groups.ADDITIONAL_METADATA, but each column lives in its
		 * own table.
		 */
		@Column("TEXT") String ADDITIONAL_METADATA = "additionalMetadata";
		@Column("INTEGER") String LAST_FORCED_LOCATION_TIMESTAMP = "lastForcedLocationTimestamp";
		
	}
	
	/**
	 * Stores per-device rows for a user; the table is named user_data even though the interface
	 * says device data.
	 */
	interface V2UserDeviceData extends BaseCabinContract {
		
		String TABLE_NAME = "user_data";
		
		@Column("TEXT") String USER = "user";
		@Column("REAL") String DEVICE_ID = "deviceId";
		@Column("REAL") String BATTERY_PERCENT = "BatteryPercent";
	}

	/**
	 * Copies the group and user names next to their IDs, so an invite row holds names as well as
	 * references.
	 */
	interface V2Invites extends BaseCabinContract {

		String TABLE_NAME = "invites";

		@Column("TEXT") String USER_ID = "userId";
		@Column("TEXT") String GROUP_ID = "groupId";
		@Column("TEXT") String GROUP_NAME = "groupName";
		@Column("TEXT") String USER_FIRST_NAME = "userFirstName";
		@Column("TEXT") String USER_LAST_NAME = "userLastName";
		@Column("INTEGER") String IS_NEW = "isNew";

	}
	
	interface V2ActivityFeedData extends BaseCabinContract {
		
		String TABLE_NAME = "activity_feed";
		
		@Column("TEXT") String TYPE = "type";
		@Column("TEXT") String DATA = "data";
		@Column("TEXT") String GROUP_ID = "groupId";
		@Column("TEXT") String USER_ID = "userId";
		@Column("INTEGER") String IS_NEW = "isNew";
		@Column("INTEGER") String IS_READ = "isRead";
		
	}
	
	/**
	 * Chats do not extend BaseCabinContentContract, so their text column is "text" rather than the
	 * "textContent" used by messages and tasks; always use the constant from the matching
	 * contract.
	 */
	interface V2Chats extends BaseCabinContract {
		
		String TABLE_NAME = "chats";
		
		@Column("TEXT") String TEXT = "text";
		@Column("TEXT") String GROUP_ID = "groupId";
		@Column("INTEGER") String SYNCED_AT = "SyncedDate";
		@Column("TEXT") String LAST_UPDATED_BY = "LastUpdatedBy";
		@Column("TEXT") String RECIPIENTS = "Recipients";
		/**
		 * Has the same column name as BaseCabinContentContract.VIEWED_DATE, but it is declared
		 * separately because chats do not inherit the content columns.
		 */
		@Column("INTEGER") String VIEWED_DATE = "viewedDate";
		
	}

	/**
	 * Unlike the other contracts here, it declares no TABLE_NAME of its own.
	 */
	interface V2Location extends BaseCabinContract {
		@Column("TEXT") String USER = "user";
		@Column("TEXT") String DEVICE = "deviceId";
		@Column("TEXT") String LATITUDE = "latitude";
		@Column("TEXT") String LONGITUDE = "longitude";
		@Column("REAL") String ALTITUDE = "altitude";
		@Column("INTEGER") String PROVIDER = "providerType";
		@Column("REAL") String ACCURACY = "accuracy";
		@Column("REAL") String SPEED = "speed";
		@Column("REAL") String BEARING = "bearing";
		@Column("TEXT") String LABEL = "label";
		@Column("INTEGER") String IS_DELETED = "isDeleted";
	}
	
	/**
	 * Adds only the link to a chat; text, author, group, location, type and metadata columns all
	 * come from BaseCabinContentContract.
	 */
	interface V2Messages extends BaseCabinContentContract {
		
		String TABLE_NAME = "messages";
		
		@Column("TEXT") String CHAT_ID = "chatId";
		
	}
	
	/**
	 * Extends the shared content columns with task-specific fields such as assignment, recurrence,
	 * parent links, due and completion dates, priority and sort order.
	 */
	interface V2Tasks extends BaseCabinContentContract {
		
		String TABLE_NAME = "tasks";
		
		@Column("TEXT") String RECURRENCE_DATA = "recurrenceData";
		@Column("TEXT") String ASSIGNED_TO = "assignedTo";
		@Column("TEXT") String ASSIGNEES_DATA = "assigneesData";
		@Column("TEXT") String PARENT_ID = "parent";
		@Column("TEXT") String PARENT_LIST_ID = "parentList";
		@Column("TEXT") String COMPLETED_BY = "completedBy";
		@Column("TEXT") String LAST_EDITED_BY = "lastEditedBy";
		/**
		 * Stored as TEXT, like the other ID-style references in this contract.
		 */
		@Column("TEXT") String CORRELATION_ID = "correlationId";
		@Column("INTEGER") String DUE_DATE = "dueDate";
		@Column("INTEGER") String COMPLETED_DATE = "completedDate";
		@Column("INTEGER") String REMINDER_INTERVAL = "reminderInterval";
		@Column("INTEGER") String IS_PRIVATE = "isPrivate";
		@Column("INTEGER") String PRIORITY = "priority";
		@Column("INTEGER") String IS_VISIBLE = "isVisible";
		@Column("INTEGER") String RESET_LOCATION = "ResetLocation";
		@Column("INTEGER") String SORT_ORDER = "sortOrder";
		
	}
	
	/**
	 * Extends ProviGenBaseContract instead of BaseCabinContract, so it declares its own UPDATED_AT
	 * column rather than inheriting shared columns.
	 */
	interface V2Notifications extends ProviGenBaseContract {
		
		public static final String TABLE_NAME = "notifications";

		@Column("TEXT") String GROUP_ID = "groupId";
		@Column("TEXT") String CONTENT_ID = "contentId";
		@Column("TEXT") String TITLE = "title";
		@Column("TEXT") String TEXT = "text";
		@Column("INTEGER") String NOTIFICATION_ID = "notificationId";
		@Column("INTEGER") String IS_READ = "isRead";
		@Column("INTEGER") String UPDATED_AT = "updatedAt";
		
	}
	
	/**
	 * Holds the columns shared by V2Messages and V2Tasks; it is declared after them, which Java
	 * allows for member types.
	 */
	interface BaseCabinContentContract extends BaseCabinContract {
		
		@Column("TEXT") String MEDIA_DESCRIPTOR_URI = "mediaDescriptor";
		@Column("TEXT") String AUTHOR = "author";
		@Column("TEXT") String GROUP_ID = "groupId";
		@Column("TEXT") String TEXT = "textContent";
		@Column("TEXT") String LATITUDE = "latitude";
		@Column("TEXT") String LONGITUDE = "longitude";
		@Column("TEXT") String TYPE = "type";
		@Column("INTEGER") String IS_DELETED = "isDeleted";
		@Column("TEXT") String LOCATION_INFO = "locationInfo";
		@Column("INTEGER") String VIEWED_DATE = "viewedDate";
		@Column("TEXT") String ADDITIONAL_METADATA = "additionalMetadata";

	}
	
}
