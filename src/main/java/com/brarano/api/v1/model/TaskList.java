/*
 * Contract for a task list: author, dates, name, colour, metadata and recipients. TaskListColors
 * ties each colour to a database id, a colour resource and a row background drawable, and converts
 * stored ids or colour resources back to entries.
 */
package com.brarano.api.v1.model;

import android.content.Context;
import android.net.Uri;

import com.lanrodex.circus.lib.core.R;

import java.util.Collection;
import java.util.Date;

public interface TaskList {

	static final String TASK_LIST_SPECIAL_ASSIGNEE = "ControlledByParentList";
	
	public static enum TaskListColors {

        Blue(1, R.color.task_list_blue, R.drawable.tasklist_blue_list_item_background),
        Green(2, R.color.task_list_green, R.drawable.tasklist_green_list_item_background),
        Red(3, R.color.task_list_red, R.drawable.tasklist_red_list_item_background),
        Purple(4, R.color.task_list_purple, R.drawable.tasklist_purple_list_item_background),
        Yellow(5, R.color.task_list_yellow, R.drawable.tasklist_yellow_list_item_background),
        MyList(6, R.color.task_list_my_list, R.drawable.tasklist_my_list_item_background),
        /**
         * MyList and DefaultForList share database id 6.
         */
        DefaultForList(6, R.color.task_list_default_for_list, R.drawable.tasklist_default_for_list_item_background);

        /**
         * Equals MyList's ordinal, 5, which counts the entries Blue through Yellow declared before
         * it; reordering the constants changes this value.
         */
        public static int NUMBER_OF_RANDOMIZED_COLORS = MyList.ordinal();

		protected int mDbId;
		protected int mColorId;
		protected int mListBackgroundDrawableId;
		
		TaskListColors(int dbId, int color, int drawableId) {
			mDbId = dbId;
			mColorId = color;
			mListBackgroundDrawableId = drawableId;
		}

		public int getColorId() { return mColorId; }

		public int getDbId() { return mDbId; }
		
		public int getListBackgroundDrawableId() { return mListBackgroundDrawableId; }

		/**
		 * Only ids 1 to 5 map to a colour. Id 6, shared by MyList and DefaultForList, and any
		 * other id return null, so callers must handle null.
		 */
		public static TaskListColors fromDbId(int id) {
            switch (id) {
                case 1: return Blue;
                case 2: return Green;
                case 3: return Red;
                case 4: return Purple;
                case 5: return Yellow;
                default: return null;
            }
		}

		/**
		 * Scans entries in declaration order and returns the first with a matching colour
		 * resource; with no match it falls back to DefaultForList, so it never returns null.
		 */
		public static TaskListColors fromColorId(int color) {
			for (TaskListColors color1 : TaskListColors.values()) {
				if (color1.getColorId() == color) {
					return color1;
				}
			}
			
			return DefaultForList;
		}
	}

	public abstract String getId();

	public abstract CircusUser getAuthor();

	public abstract long getCreatedDate();

	public abstract Uri getMediaDescriptor();

	/**
	 * Unlike LocationBasedContent, the setters here return nothing and cannot be chained.
	 */
	public abstract void setMediaDescriptor(Uri descriptor);

	public abstract LocationBasedContent.AdditionalMetadata getMetadata();

	public abstract String getName();

    public abstract TaskListColors getColor();

	public abstract void setAuthor(CircusUser user);

	public abstract void setCreatedAt(Date date);

	public abstract void setMetadata(LocationBasedContent.AdditionalMetadata metadata);

	public abstract void setUpdatedAt(Date updatedAt);

	public abstract long getUpdatedDate();

	public abstract long getViewedDate();

	public abstract void setViewedDate(long date);

	public abstract void addRecipient(String recipientId);

	public abstract String getRecipientsAsJson();

	public abstract Collection<CircusUser> getRecipients(Context context);
}
