/*
 * Wraps a query cursor for one activity row (a chat message, a newly joined member, or a task) and
 * turns it into a row for the latest-activity main table. The constructor keeps the cursor only if
 * it has a first row, reads a sort timestamp from a column that each subclass names, and then
 * calls init(). Callers use hasResult() to skip empty sources and sort the survivors newest-first
 * with LatestActivityMainPageComparator. For each row they take getActivityType(), getDbId() and
 * the metadata JSON that addMetadata writes into a MatrixCursor row. getResult() attaches the
 * content URI to watch for changes.
 */
package com.brarano.cabin.models.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v1.model.impl.ChatMessageMetadata;
import com.brarano.api.v1.model.impl.LatestJoinedMemberMetadata;
import com.brarano.api.v1.model.impl.TaskImpl;
import com.brarano.api.v1.model.impl.TaskMetadata;
import com.brarano.utils.CursorUtils;

import java.util.Comparator;

/**
 * This abstract class takes a cursor of a row of data and generates the row as it should look
 * for the latest activities main table, adding metadata specific to each activity type.
 */

public abstract class LatestActivityMainPageData {
    private static final String TAG = LatestActivityMainPageData.class.getSimpleName();

    /**
     * Sentinel for a missing or unreadable timestamp; it sorts after any non-negative timestamp
     * under the comparator.
     */
    protected static final long UNKNOWN_TIMESTAMP = -1;
    /**
     * Null when the source cursor was null, empty or could not move to its first row; otherwise it
     * is left positioned on that first row.
     */
    protected Cursor mResult;
    protected long mTimestamp;

    public LatestActivityMainPageData(String timestampKey, Cursor result) {
        // The short-circuit order matters: getCount() and moveToFirst() are only reached for a
        // non-null cursor, so a null or empty result never sets mResult.
        if (result != null && result.getCount() != 0 && result.moveToFirst()) {
            this.mResult = result;
            mTimestamp = CursorUtils.safeGetLong(result, timestampKey, UNKNOWN_TIMESTAMP);
            // init() runs inside the superclass constructor, so a subclass override executes
            // before that subclass's own field initializers and constructor body.
            init();
        } else {
            mTimestamp = UNKNOWN_TIMESTAMP;
        }
    }

    /**
     * Hook for subclasses; it is only called when a row is present.
     */
    protected void init() { }

    /**
     * Returns null when there is no row. Otherwise it sets the cursor's notification URI, so
     * anything observing the cursor is notified when data at that content URI changes.
     */
    public Cursor getResult(ContentResolver contentResolver) {
        if (this.mResult == null) {
            return this.mResult;
        }
        this.mResult.setNotificationUri(contentResolver, getNotificationUri());
        return this.mResult;
    }

    public boolean hasResult() {
        return mResult != null;
    }
    public long getDbId() {
        // Reads the _ID column of the current row, with -1 as the default value passed in.
        return CursorUtils.safeGetLong(mResult, BaseColumns._ID, -1);
    }
    /**
     * Appends exactly one value, a JSON string, as the next column of the row being built.
     */
    public abstract void addMetadata(Context context, MatrixCursor.RowBuilder rowBuilder);
    public abstract int getActivityType();
    protected abstract Uri getNotificationUri();

    public static class ChatLatestActivityData extends LatestActivityMainPageData {
        public ChatLatestActivityData(Cursor result) {
            super("updatedAt", result);
        }

        @Override
        protected Uri getNotificationUri() {
            return CircusContentContract.Messages.CONTENT_URI;
        }

        @Override
        public int getActivityType() {
            // Uses the enum ordinal, so the number stays the same only while the order of the
            // ActivityType constants is unchanged.
            return LatestActivityContentProvider.ActivityType.CHAT.ordinal();
        }

        @Override
        public void addMetadata(Context context, MatrixCursor.RowBuilder rowBuilder) {
            ChatMessageMetadata chatMessageMetadata = new ChatMessageMetadata(mResult);
            Cursor cardCursor = null;
            try {
                // Looks up the parent chat by its server id and takes at most one row, to get its
                // local _ID and recipients.
                cardCursor = context.getContentResolver().query(
                    CircusContentContract.Chats.CONTENT_URI,
                    new String[] { BaseColumns._ID, "Recipients" },
                    "id = ?", new String[] { chatMessageMetadata.getParentCardId() },
                    "id DESC LIMIT 1"
                );
                // When the chat is not found, the metadata is still written, just without the
                // parent database id and recipients.
                if (cardCursor == null || cardCursor.getCount() <= 0 || !cardCursor.moveToFirst()) {
                    Log.w(TAG, "Could not retrieve db ID of card with id " + chatMessageMetadata.getParentCardId());
                } else {
                    chatMessageMetadata.setParentCardDbId(CursorUtils.safeGetLong(cardCursor, BaseColumns._ID, -1));
                    final String recipients = CursorUtils.safeGetString(cardCursor, "Recipients");
                    // A non-empty recipients value marks the message as coming from a private
                    // chat. Both null and "" count as not private.
                    chatMessageMetadata.setFromPrivateChat(!TextUtils.isEmpty(recipients));
                    chatMessageMetadata.setRecipients(recipients);
                }
            } finally {
                // Closes the lookup cursor even if the query or the reads throw.
                CursorUtils.safeClose(cardCursor);
            }
            rowBuilder.add(chatMessageMetadata.asJsonString());
        }
    }

    public static class WelcomeNewMemberLatestActivityData extends LatestActivityMainPageData {

        public WelcomeNewMemberLatestActivityData(Cursor result) {
            super("createdAt", result);
        }

        @Override
        protected Uri getNotificationUri() {
            return CircusContentContract.UserGroupData.CONTENT_URI;
        }

        @Override
        public int getActivityType() {
            return LatestActivityContentProvider.ActivityType.MEMBER_JOIN.ordinal();
        }

        @Override
        public void addMetadata(Context context, MatrixCursor.RowBuilder rowBuilder) {
            final LatestJoinedMemberMetadata memberMetadata = new LatestJoinedMemberMetadata(mResult);
            rowBuilder.add(memberMetadata.asJsonString());
        }

        /**
         * Replaces the timestamp read from createdAt, which changes where this entry sorts. It
         * returns this so the call can be chained after construction.
         */
        public WelcomeNewMemberLatestActivityData setTimestamp(long timestamp) {
            this.mTimestamp = timestamp;
            return this;
        }
    }

    public static class TaskLatestActivityData extends LatestActivityMainPageData {
        public TaskLatestActivityData(String timestampKey, Cursor result) {
            super(timestampKey, result);
        }

        public TaskLatestActivityData(Cursor result) {
            super("updatedAt", result);
        }

        @Override
        protected Uri getNotificationUri() {
            return CircusContentContract.Tasks.CONTENT_URI;
        }

        @Override
        public int getActivityType() {
            return LatestActivityContentProvider.ActivityType.TASK.ordinal();
        }

        @Override
        public void addMetadata(Context context, MatrixCursor.RowBuilder rowBuilder) {
            final TaskImpl task = new TaskImpl(context, mResult);
            final TaskMetadata metadata = new TaskMetadata(task);
            rowBuilder.add(metadata.asJsonString());
        }
    }

    public static class TaskCompletedActivityData extends TaskLatestActivityData {
        public TaskCompletedActivityData(Cursor result) {
            // Sorts completed tasks by completedDate instead of updatedAt; the metadata and type
            // are the same as for TaskLatestActivityData.
            super("completedDate", result);
        }
    }

    public static class LatestActivityMainPageComparator implements Comparator<LatestActivityMainPageData> {
        @Override
        public int compare(LatestActivityMainPageData lhs, LatestActivityMainPageData rhs) {
            // Orders entries newest first. For example, lhs 200 and rhs 100 gives -1, so lhs comes
            // first; equal timestamps give 0.
            return lhs.mTimestamp > rhs.mTimestamp ? -1 : (rhs.mTimestamp > lhs.mTimestamp) ? 1 : 0;
        }
    }

}
