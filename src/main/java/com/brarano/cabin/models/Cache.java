/*
 * Declares the local cache operations for chats, comments, messages, task lists and notable
 * locations, along with the value types they share. Callers reach the single CacheImpl through
 * INSTANCE. Insert-or-update calls report a QueryResult and take CacheUpdateOptions that carry
 * dirty, deleted and timestamp settings. UserPair builds a key for two user ids that does not
 * depend on their order.
 */
package com.brarano.cabin.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.api.v1.model.Chat;
import com.brarano.api.v1.model.ChatMessage;
import com.brarano.api.v1.model.NotableLocation;
import com.brarano.api.v1.model.TaskList;
import com.brarano.cabin.models.impl.CacheImpl;
import com.brarano.cabin.retrofit.ServerChat;
import com.brarano.cabin.retrofit.ServerComment;

public interface Cache
{
	/**
	 * Created once when the interface is initialised, and every caller shares this instance.
	 */
	public static final Cache INSTANCE = new CacheImpl();

	public QueryResult insertOrUpdateCard(Context context, Chat chat, CacheUpdateOptions options);

	public QueryResult insertOrUpdateTaskList(Context context, TaskList taskList, CacheUpdateOptions options);

	public boolean updateDirtyFlag(Context context, Uri contentUri, String primaryKey, String[] foreignKeys, boolean newState, long syncedAt);

	public boolean updateViewedDate(Context context, Uri contentUri, String id, long timestamp);

	public boolean modifyTaskList(Context context, String id, TaskListOperation modification);

	public boolean setLastUpdatedBy(Context context, String id, String userId, long timestamp);

	public QueryResult insertOrUpdateMessage(Context context, ServerComment message, CacheUpdateOptions options);

	public QueryResult insertOrUpdateComment(Context context, ChatMessage comment, CacheUpdateOptions options);

	public QueryResult insertOrUpdateChat(Context context, ServerChat chat, CacheUpdateOptions options);

	public QueryResult deleteCardOrComment(Context context, Uri uri, String id);

	public void removeAllCachedData(Context context);

	public QueryResult insertOrUpdateNotableLocation(Context context, String cabinId, NotableLocation notableLocation, CacheUpdateOptions options);

	public boolean deleteNotableLocation(Context context, NotableLocation notableLocation);

	public static enum TaskOperation
	{
		Hide,
		Show,
		Complete,
		MarkUndone,
		Delete,
		Edited
	}

	public static enum TaskListOperation
	{
		View,
		Delete
	}

	public static enum QueryResult
	{
		LOCAL_FRESHER,
		INSERTED,
		UPDATED,
		IN_SYNC,
		ERROR,
		NOT_FOUND
	}

	public static class UserPair
	{
		public String firstUser;

		public String secondUser;

		/**
		 * Sorts the two ids case-insensitively so that either argument order gives the same pair:
		 * ("bob", "Alice") and ("Alice", "bob") both store firstUser "Alice" and secondUser "bob".
		 * Both arguments must be non-null, because compareToIgnoreCase throws on a null.
		 */
		public UserPair(String first, String second)
		{
			if (first.compareToIgnoreCase(second) < 0)
			{
				firstUser = first;
				secondUser = second;
			}
			else
			{
				firstUser = second;
				secondUser = first;
			}
		}

		public boolean isValid()
		{
			// A pair is rejected when either id is empty or when the two ids are the same ignoring
			// case, e.g. ("Ann", "ann").
			return !TextUtils.isEmpty(firstUser) && !TextUtils.isEmpty(secondUser) && firstUser.compareToIgnoreCase(secondUser) != 0;
		}

		public String getKey()
		{
			// Joins the sorted ids with an underscore, so the example above yields "Alice_bob".
			return firstUser + "_" + secondUser;
		}
	}

	public static class CacheUpdateOptions implements Cloneable
	{
		/**
		 * Sentinel meaning that syncedAt or updatedAt was not supplied.
		 */
		public static final long NO_VALUE = -1L;
		public boolean setIsDirty = false;
		public boolean sourceIsLocal = false;
		public long syncedAt = NO_VALUE;
		public long updatedAt = NO_VALUE;
		public boolean setIsDeleted = false;
		/**
		 * DEFAULT and LOCAL_INSERTION are shared instances with public mutable fields. Assigning
		 * into them changes the settings that every other caller sees, so clone() is the way to
		 * get a private copy.
		 */
		public static final CacheUpdateOptions DEFAULT = new CacheUpdateOptions();
		/**
		 * Sets both setIsDirty and sourceIsLocal, while both timestamps stay at NO_VALUE.
		 */
		public static final CacheUpdateOptions LOCAL_INSERTION = new CacheUpdateOptions(true, true);

		public CacheUpdateOptions()
		{
		}

		public CacheUpdateOptions(boolean setDirty, boolean sourceLocal)
		{
			this.setIsDirty = setDirty;
			this.sourceIsLocal = sourceLocal;
		}

		@Override
		public CacheUpdateOptions clone()
		{
			// Copies all five instance fields into a new object instead of calling super.clone(),
			// so any field added to the class must also be copied here.
			CacheUpdateOptions newOpts = new CacheUpdateOptions();
			newOpts.setIsDirty = setIsDirty;
			newOpts.sourceIsLocal = sourceIsLocal;
			newOpts.syncedAt = syncedAt;
			newOpts.updatedAt = updatedAt;
			newOpts.setIsDeleted = setIsDeleted;
			return newOpts;
		}
	}
}
