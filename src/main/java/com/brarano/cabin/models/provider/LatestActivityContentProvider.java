/*
 * Builds activity summaries on the fly from other content tables (messages, chats, tasks, users,
 * group memberships) and stores nothing itself. query dispatches on the URI matcher code to one of
 * three builders: a per-author chat digest, one member's latest event, or the latest event for a
 * group's main page. The last two wrap candidate result sets in LatestActivityMainPageData objects
 * and sort them with its comparator. The first one becomes a single synthetic row, which is merged
 * with the raw source cursors so the returned cursor carries their change notifications. Insert,
 * update and delete do nothing.
 */
package com.brarano.cabin.models.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.cabin.chat.ChatDisplayUtils;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LatestActivityContentProvider extends ContentProvider {

    /**
     * Column layout of each synthetic cursor, keyed by URI matcher code. ALL_MEMBERS has no entry,
     * and the two single-event layouts share _id, type and metadata.
     */
    public static final Map<Integer, String[]> CONTENT_COLUMNS = new HashMap<Integer, String[]>();
    private static final String TAG = LatestActivityContentProvider.class.getSimpleName();
    /**
     * Authority used both to build the public URIs and to register every matcher pattern, so
     * changing it changes all of them together.
     */
    private static final String SYNTHETIC_CONTENT_AUTHORITY =
            "com.brarano.cabin.syntheticcontent";
    private static final String ALL_BASE_PATH = "all";
    private static final String USER_PATH = "user";
    private static final String CHAT_BASE_PATH = "chat";
    // Extras
    public static final String CURSOR_EXTRAS_CHATS_COUNT = "chatsCount";
    private static final String LATEST_ACTIVITY_MAIN_PAGE = "MainPageLatestActivity";

    public static final Uri CONTENT_URI = Uri.parse("content://"
            + SYNTHETIC_CONTENT_AUTHORITY + "/" + ALL_BASE_PATH + "/");
    /**
     * Callers append a group id as the last segment, which handleLatestActivityMainPageContent
     * reads.
     */
    public static final Uri LATEST_ACTIVITY_MAIN_PAGE_URI = Uri.parse("content://"
            + SYNTHETIC_CONTENT_AUTHORITY + "/" + LATEST_ACTIVITY_MAIN_PAGE + "/");

    /**
     * Codes returned by sURIMatcher. query has no case for ALL_MEMBERS, so such URIs yield null
     * just like unmatched ones.
     */
    private static final int ALL_MEMBERS = 1001;
    private static final int SINGLE_MEMBER = 1002;
    private static final int ALL_MEMBERS_CHAT = 1010;
    private static final int MAIN_PAGE_LATEST_ACTIVITY = 1200;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri getContentUriForSingleUser(String groupId, String userId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(SYNTHETIC_CONTENT_AUTHORITY)
                .appendPath(ALL_BASE_PATH)
                .appendPath(groupId)
                .appendPath(USER_PATH)
                .appendPath(userId)
                .build();
    }

    static {
        // "all" base command
        sURIMatcher.addURI(SYNTHETIC_CONTENT_AUTHORITY, ALL_BASE_PATH + "/*",
                ALL_MEMBERS);

        // all/groupId/user/user2Id
        sURIMatcher.addURI(SYNTHETIC_CONTENT_AUTHORITY, ALL_BASE_PATH + "/*/" + USER_PATH + "/*",
                SINGLE_MEMBER);

        sURIMatcher.addURI(SYNTHETIC_CONTENT_AUTHORITY, CHAT_BASE_PATH + "/",
                ALL_MEMBERS_CHAT);

        // latest activity for Main Page
        sURIMatcher.addURI(SYNTHETIC_CONTENT_AUTHORITY, LATEST_ACTIVITY_MAIN_PAGE + "/*",
                MAIN_PAGE_LATEST_ACTIVITY);
    }

    static {
        // Handlers add row values in exactly these column orders, so reordering an array here
        // requires reordering the matching row.add calls.
        CONTENT_COLUMNS.put(SINGLE_MEMBER, new String[]{Columns._ID, Columns.TYPE, Columns.METADATA});
        CONTENT_COLUMNS.put(ALL_MEMBERS_CHAT, new String[]{Columns._ID,
                Columns.USER_ID, Columns.COMMENT_ID, Columns.CARD_ID, Columns.CARD_DB_ID,
                Columns.CHAT_SCOPE, Columns.CHAT_MESSAGE, Columns.CHAT_TIMESTAMP, Columns.FLAG_NEW});
        CONTENT_COLUMNS.put(MAIN_PAGE_LATEST_ACTIVITY, new String[]{Columns._ID, Columns.TYPE, Columns.METADATA});
    }

    public class Columns {

        public static final String _ID = "_id";
        /**
         * User ID
         */
        public static final String USER_ID = "id";
        public static final String NICKNAME = "nickname";
        /**
         * {@link com.brarano.cabin.models.provider.LatestActivityContentProvider.ActivityType}
         */
        public static final String TYPE = "type";

        public static final String METADATA = "metadata";
        public static final String FLAG_SHARING_LOCATION = "isSharingLoc";
        public static final String FLAG_INVITED = "isInvited";

        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String LOCATION_TIMESTAMP = "locTimestamp";
        public static final String COMMENT_ID = "commentId";
        public static final String CARD_ID = "cardId";
        public static final String CHAT_SCOPE = "scope";
        /**
         * Holds the display summary produced by ChatDisplayUtils, not the raw message text.
         */
        public static final String CHAT_MESSAGE = "description";
        public static final String CHAT_TIMESTAMP = "timestamp";
        /**
         * Stored as 1 or 0 because cursor rows have no boolean type.
         */
        public static final String FLAG_NEW = "isNew";
        public static final String CARD_DB_ID = "cardDbId";
    }

    public enum ActivityType {
        UNKNOWN, TASK, CHAT, LOCATION, MEMBER_JOIN
    }

    /**
     * Written into the chat digest as an ordinal, so UNKNOWN=0, PRIVATE=1 and EVERYONE=2;
     * reordering the constants changes the stored values.
     */
    public enum ChatScope {
        UNKNOWN, PRIVATE, EVERYONE
    }

    /**
     * Mutable per-author chat record. The constructor fills the message fields, while cardId,
     * scope and isNew are set in the second pass, either from the chat's card row or copied from
     * another record sharing that card.
     */
    private class ChatData {
        String commentId;
        String authorId;
        String parentId;
        long timestamp;
        String text;
        MediaType type;

        // Next fields should be filed later
        long cardId;
        /**
         * Stays null until the card pass assigns it; only records whose card was found reach the
         * final set, so every record there has a scope.
         */
        ChatScope scope;
        boolean isNew;

        public ChatData(String commentId, String authorId, String parentId, long timestamp, String text, MediaType type) {
            this.commentId = commentId;
            this.authorId = authorId;
            this.parentId = parentId;
            this.timestamp = timestamp;
            this.text = text;
            this.type = type;
        }
    }

    /**
     * No setup is needed; each query builds its cursors on demand through the context's resolver.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrderSpecial) {

        Cursor returnCursor = null;
        ContentResolver resolver = getContext().getContentResolver();

        // URIs matching none of the three handled codes, including ALL_MEMBERS, fall through and
        // return a null cursor.
        switch(sURIMatcher.match(uri)) {
            case SINGLE_MEMBER:
                returnCursor = handleAllForSingleMember(uri, resolver);
                break;
            case ALL_MEMBERS_CHAT:
                returnCursor = handleChatForAllMembers(uri, resolver, selection, selectionArgs, sortOrderSpecial);
                break;
            case MAIN_PAGE_LATEST_ACTIVITY:
                returnCursor = handleLatestActivityMainPageContent(uri, resolver, selection, selectionArgs,
                        sortOrderSpecial);
                break;
        }

        return returnCursor;
    }

    /**
     * Builds a digest with one message per author. Pass one keeps the first row per author. Pass
     * two looks up each message's card to set card id, scope and new flag, and thins public cards
     * down to their newest author. The results become MatrixCursor rows merged ahead of the raw
     * message rows. Selection, arguments and sort order go straight to the Messages query, so the
     * caller's sort order decides which row counts as first per author.
     */
    private Cursor handleChatForAllMembers(Uri uri, ContentResolver resolver, String selection,
                                                 String[] selectionArgs, String sortOrderSpecial) {

        Cursor chats = resolver.query(CircusContentContract.Messages.CONTENT_URI, null, selection, selectionArgs,
                sortOrderSpecial);

        // Process the chats

        // 1) gather them by author Id
        Map<String, ChatData> chatDataByAuthorId = new HashMap<String, ChatData>();

        // The cursor is walked with moveToFirst and isAfterLast, so an empty result skips the
        // loop.
        chats.moveToFirst();
        while(!chats.isAfterLast()){
            String authorId = CursorUtils.safeGetString(chats, "author");
            // Only the first row per author is kept; e.g. with updatedAt descending order, an
            // author's newest message wins and later rows are ignored.
            if(!chatDataByAuthorId.containsKey(authorId)) {
                String commentId = CursorUtils.safeGetString(chats, "id");
                String parentId = CursorUtils.safeGetString(chats, "chatId");
                long timestamp = CursorUtils.safeGetLong(chats, "updatedAt", 0L);
                // Enum.valueOf throws for a type string that is not a MediaType constant.
                MediaType type = MediaType.valueOf(CursorUtils.safeGetString(chats, "type"));
                String desc = CursorUtils.safeGetString(chats, "textContent");
                // Special case - location
                if(MediaType.SEND_LOCATION.equals(type)) {
                    String metadataString = CursorUtils.safeGetString(chats, "additionalMetadata");
                    if(!TextUtils.isEmpty(metadataString)) {
                        SendLocationMetadata metadata = (SendLocationMetadata)
                                ModelFactory.INSTANCE.parseMetadata(metadataString);
                        desc = ChatDisplayUtils.getSendLocationText(getContext(), null, metadata);
                    }
                }
                // Every message, location included, is then reduced to a short summary for its
                // media type.
                desc = ChatDisplayUtils.getSummaryForComment(getContext(), type, desc);

                chatDataByAuthorId.put(authorId, new ChatData(commentId, authorId, parentId, timestamp, desc, type));
            }

            chats.moveToNext();
        }

        // 2) gather them by card Id
        // At this moment we will keep only last updated comment but still will store all cards
        Map<String, ChatData> chatDataByCardId = new HashMap<String, ChatData>();
        // This set will contain final data
        Map<String, ChatData> chatDataFinalSet = new HashMap<String, ChatData>();
        // Each found card is queried once: the first author seen on a card fills in its details,
        // and later authors copy them from chatDataByCardId.
        for(String authorId : chatDataByAuthorId.keySet()) {
            ChatData chat = chatDataByAuthorId.get(authorId);
            if(chatDataByCardId.containsKey(chat.parentId)) {
                // This card is already processed, just leave its updateAt
                // and update scope, isNew fields
                ChatData otherChat = chatDataByCardId.get(chat.parentId);
                chat.scope = otherChat.scope;
                chat.isNew = otherChat.isNew;
                chat.cardId = otherChat.cardId;
                // On a public card only one author's record survives. A newer record replaces the
                // previous one in both maps, and an older one is dropped. E.g. authors A (t=100)
                // and B (t=200) on one public card leave only B, whichever of them is processed
                // first.
                if(otherChat.scope == ChatScope.EVERYONE) {
                    if(chat.timestamp > otherChat.timestamp) {
                        // current chat is newer, so map it to new key
                        chatDataByCardId.put(chat.parentId, chat);
                        // public cards keep a single entry per card,
                        // private cards keep one entry per author
                        chatDataFinalSet.remove(otherChat.authorId);
                        chatDataFinalSet.put(chat.authorId, chat);
                    }
                } else {
                    // Private cards keep every author's record, each under its own author key.
                    chatDataFinalSet.put(chat.authorId, chat);
                }
            } else {
                // we should process card information
                Cursor card = resolver.query(CircusContentContract.Chats.CONTENT_URI, null, "id = ?",
                        new String[]{chat.parentId}, null);

                // A missing card row or a null cursor leaves the record out of both maps, so the
                // next author on the same card queries it again.
                if (card != null && card.moveToFirst()) {
                    // card is found
                    chat.cardId = CursorUtils.safeGetLong(card, "_id", -1L);

                    // The -1 default means a card row without a readable _id is treated the same
                    // as a missing card.
                    if(chat.cardId != -1L) {
                        String recipients = CursorUtils.safeGetString(card, "Recipients");
                        // A card with no recipients is visible to everyone; any recipient list
                        // makes it private.
                        if (TextUtils.isEmpty(recipients)) {
                            chat.scope = ChatScope.EVERYONE;
                        } else {
                            chat.scope = ChatScope.PRIVATE;
                        }
                        long viewedDate = CursorUtils.safeGetLong(card, "viewedDate", -1L);
                        // At this moment chat is already viewed
                        if (viewedDate > chat.timestamp) {
                            chat.isNew = false;
                        } else {
                            chat.isNew = true;
                        }

                        chatDataByCardId.put(chat.parentId, chat);
                        chatDataFinalSet.put(chat.authorId, chat);
                    }
                }
                // Closed whether or not a row was found. The chats cursor stays open because it
                // becomes part of the returned merge.
                CursorUtils.safeClose(card);
            }
        }

        // At this moment card data is parsed. Now produce final cursor
        MatrixCursor cursor = new MatrixCursor(CONTENT_COLUMNS.get(ALL_MEMBERS_CHAT));

        // One row per author left in the final set, in HashMap iteration order, so row order is
        // unspecified; values are added in the ALL_MEMBERS_CHAT column order.
        for(String authorId: chatDataFinalSet.keySet()) {
            ChatData chat = chatDataByAuthorId.get(authorId);

            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(cursor.getCount() + 1); // _id
            row.add(chat.authorId); // user id
            row.add(chat.commentId); // comment id
            row.add(chat.parentId); // chat id
            row.add(chat.cardId); // card id
            row.add(chat.scope.ordinal()); // scope
            row.add(chat.text); // text or summary
            row.add(chat.timestamp); // timestamp
            if(chat.isNew) {
                row.add(1);
            } else {
                row.add(0);
            }
        }

        // Lets the merged cursor be notified when the Messages table changes.
        chats.setNotificationUri(resolver, CircusContentContract.Messages.CONTENT_URI);

        // Synthetic summary rows come first, followed by every raw message row, and the chatsCount
        // extra tells readers where the summaries end; e.g. 3 summaries over 10 messages give 13
        // rows with chatsCount 3.
        ExtrasMergeCursor merge = new ExtrasMergeCursor(new Cursor[]{cursor, chats});
        Bundle metadata = new Bundle();
        metadata.putInt(CURSOR_EXTRAS_CHATS_COUNT, cursor.getCount());
        merge.setExtras(metadata);

        return merge;
    }

    // We want to transfer cursors metadata in addition to standard fields
    private class ExtrasMergeCursor extends MergeCursor {

        /**
         * Defaults to the shared empty bundle until setExtras replaces it.
         */
        private Bundle extras = Bundle.EMPTY;

        public ExtrasMergeCursor(Cursor[] cursors) {
            super(cursors);
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }

        @Override
        public void setExtras(Bundle extras) {
            this.extras = extras;
        }
    }

    /**
     * Returns one row with the member's latest event, chosen from their last completed task and
     * their last non-location message, merged with the source cursors. Returns null when the group
     * or user id is missing or when neither candidate has a result.
     */
    @Deprecated
    private Cursor handleAllForSingleMember(Uri uri, ContentResolver resolver) {
        // For all/g1/user/u7 the last segment u7 is the user id, and the segment after all, g1, is
        // the group id; the SINGLE_MEMBER pattern guarantees that a segment follows all.
        String userId = uri.getLastPathSegment();
        String groupId = null;
        // we can't extract named parameter beyond of LastPathSegment right away, so will
        // do it a little bit hacky
        List<String> segments = uri.getPathSegments();
        for(int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if(segment.equals(ALL_BASE_PATH)) {
                groupId = segments.get(i+1);
                break;
            }
        }

        if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(groupId)) {
            // Each query is limited to one row, newest first, so each candidate wraps at most one
            // record.
            LatestActivityMainPageData completedTask = new LatestActivityMainPageData.TaskCompletedActivityData(resolver.query(CircusContentContract.Tasks.CONTENT_URI,
                    null, "groupId = ? AND completedBy = ? AND isDeleted = ? AND isVisible = ?", new String[] {
                            groupId, userId, String.valueOf(0), String.valueOf(1)
                    }, "completedDate DESC LIMIT 1"));
            LatestActivityMainPageData latestChat = new LatestActivityMainPageData.ChatLatestActivityData(resolver.query(CircusContentContract.Messages.CONTENT_URI,
                    null, "groupId = ? AND author = ? AND type <> ?", new String[]{
                            groupId, userId, String.valueOf(MediaType.SEND_LOCATION)
                    }, "updatedAt DESC LIMIT 1"));


            List<LatestActivityMainPageData> allData = new ArrayList<LatestActivityMainPageData>();
            List<MatrixCursor> cursorsForNotification = new ArrayList<MatrixCursor>();

            CircusUser circusUser = CircusService.INSTANCE.getCurrentUser(getContext());

            // Another member's completed tasks are considered only if that member shares
            // reminders; the current user always sees their own.
            if (CircusService.INSTANCE.getUserFromId(getContext(), userId).isSharingReminders()
                    || (circusUser != null && circusUser.getId().equals(userId))) {
                if(completedTask.hasResult()) {
                    allData.add(completedTask);
                } else {
                    // Add notificationUri for observing even if there is no such data
                    MatrixCursor emptyCursor = new MatrixCursor(new String[0]);
                    emptyCursor.setNotificationUri(resolver, CircusContentContract.Tasks.CONTENT_URI);
                    cursorsForNotification.add(emptyCursor);
                }
            } else {
                Log.d(TAG, "Ignoring reminders as target user's reminders are private.");
            }
            if(latestChat.hasResult()) {
                allData.add(latestChat);
            } else {
                // Add notificationUri for observing even if there is no such data
                MatrixCursor emptyCursor = new MatrixCursor(new String[0]);
                emptyCursor.setNotificationUri(resolver, CircusContentContract.Messages.CONTENT_URI);
                cursorsForNotification.add(emptyCursor);
            }

            Cursor returnCursor;
            // When neither candidate has a result, the method returns null and the placeholder
            // cursors are not returned.
            if(allData.isEmpty()) {
                Log.d(TAG, "No content to return");
                returnCursor = null;
            } else {
                // The comparator decides which candidate counts as latest, and the first one after
                // sorting becomes the single synthetic row.
                Collections.sort(allData, new LatestActivityMainPageData.LatestActivityMainPageComparator());

                // Select first one
                LatestActivityMainPageData actualLatestEvent = allData.get(0);

                MatrixCursor cursor = new MatrixCursor(
                        CONTENT_COLUMNS.get(SINGLE_MEMBER));

                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(1/* there is only one result has matrix cursor*/);
                rowBuilder.add(actualLatestEvent.getActivityType());
                actualLatestEvent.addMetadata(getContext(), rowBuilder);

                // Index 0 holds the synthetic row, 1..n the candidates' result cursors, then the
                // placeholders; e.g. one candidate and one placeholder give [synthetic, result,
                // placeholder], with the placeholder at allData.size()+0+1 = 2.
                Cursor[] mergeCursor = new Cursor[1 /*synthetic all one line*/ + allData.size() + cursorsForNotification.size()];
                mergeCursor[0] = cursor;
                for (int i = 1; i <= allData.size(); i++) {
                    LatestActivityMainPageData data = allData.get(i - 1);
                    mergeCursor[i] = data.getResult(resolver);
                }
                for (int i = 0; i < cursorsForNotification.size(); i++) {
                    mergeCursor[allData.size() + i + 1] = cursorsForNotification.get(i);
                }

                returnCursor = new MergeCursor(mergeCursor);
            }
            return returnCursor;
        } else {
            Log.e(TAG, "No Group or User supplied: " + groupId + " " + userId);
        }

        return null;
    }

    /**
     * Picks the group's latest event for the current user from four candidates: an open task
     * assigned to them or authored by them and edited, a completed task, the latest chat message,
     * and the newest member's join. The group id is the URI's last segment. Unlike the
     * single-member path, it returns a merge of placeholders rather than null when there is no
     * event, and returns null only when there is no current user.
     */
    protected Cursor handleLatestActivityMainPageContent(Uri uri, ContentResolver resolver,
                                                         String selection, String[] selectionArgs, String sortOrderSpecial) {
        Cursor returnCursor;

        String currentUserId = CurrentUserHelper.getCurrentUserId(getContext());
        if(TextUtils.isEmpty(currentUserId)) {
            Log.w(TAG, "There is no current user.");
            returnCursor = null;
        } else {

            List<String> segments = uri.getPathSegments();
            // For MainPageLatestActivity/g1 the group is g1.
            String groupId = segments.get(segments.size() - 1);

            // Fill in group member list
            StringBuilder usersInGroupBuilder = new StringBuilder("(");
            String newestUser;
            long newestUserJoinedTimestamp;

            Cursor usersInGroup = null;
            try {
                // Group memberships, newest first; they are used both to find the newest member
                // and to build the IN list that restricts tasks to members.
                usersInGroup = resolver.query(CircusContentContract.UserGroupData.CONTENT_URI,
                        new String[]{
                                Columns._ID,
                                "userId",
                                "groupId",
                                "createdAt"
                        },
                        "groupId = ?",
                        new String[]{groupId},
                        "createdAt DESC");

                // Positions on the first row before the newest member is read.
                usersInGroup.moveToFirst();

                // Rows are sorted by join date, so the first one is the newest member
                newestUser = CursorUtils.safeGetString(usersInGroup, "userId");
                newestUserJoinedTimestamp = CursorUtils.safeGetLong(usersInGroup, "createdAt", 0L);
                // Builds a quoted list such as ('u1', 'u2') with single quotes doubled, e.g. o'k
                // becomes 'o''k', because the list is concatenated into the selection rather than
                // bound. With no members the list stays ().
                if (usersInGroup.getCount() > 0) do {
                    String id = CursorUtils.safeGetString(usersInGroup, "userId");
                    // Escape quotes, the ids end up inside an SQL literal
                    usersInGroupBuilder.append("'").append(id == null ? null : id.replace("'", "''")).append("'");
                    if(!usersInGroup.isLast()) {
                        usersInGroupBuilder.append(", ");
                    }
                } while(usersInGroup.moveToNext());
            } finally {
                // Closed in finally so a failing read still releases the cursor.
                CursorUtils.safeClose(usersInGroup);
            }
            usersInGroupBuilder.append(")");

            String usersInGroupString = usersInGroupBuilder.toString();

            // Open tasks either assigned to the current user or authored by them and edited since,
            // limited to tasks authored by group members.
            LatestActivityMainPageData assignedTask = new LatestActivityMainPageData.TaskLatestActivityData(resolver.query(CircusContentContract.Tasks.CONTENT_URI,
                    null, "(assignedTo = ? OR (author = ? AND lastEditedBy IS NOT NULL)) AND completedBy IS NULL AND isDeleted = ? AND isVisible = ? AND groupId = ? AND author in "
                    + usersInGroupString, new String[] {
                        currentUserId, currentUserId, String.valueOf(0), String.valueOf(1), groupId
                    }, "updatedAt DESC LIMIT 1"));
            // A completed task counts only when its completer is still a group member.
            LatestActivityMainPageData completedTask = new LatestActivityMainPageData.TaskCompletedActivityData(resolver.query(CircusContentContract.Tasks.CONTENT_URI,
                    null, "groupId = ? AND isDeleted = ? AND isVisible = ? AND completedBy IN " + usersInGroupString, new String[] {
                            groupId, String.valueOf(0), String.valueOf(1)
                    }, "completedDate DESC LIMIT 1"));
            LatestActivityMainPageData latestChat = new LatestActivityMainPageData.ChatLatestActivityData(resolver.query(CircusContentContract.Messages.CONTENT_URI,
                    null, "groupId = ? ", new String[]{
                            groupId
                    }, "updatedAt DESC LIMIT 1"));
            // setTimestamp gives the welcome candidate the membership createdAt rather than a
            // Users field; a null newest user is queried as an empty id.
            LatestActivityMainPageData newestMember = new LatestActivityMainPageData.WelcomeNewMemberLatestActivityData(
                    resolver.query(
                            CircusContentContract.Users.CONTENT_URI, null, "id = ? ",
                            new String[]{ newestUser == null ? "" : newestUser },
                            "createdAt DESC LIMIT 1"
                    )
            ).setTimestamp(newestUserJoinedTimestamp);


            List<LatestActivityMainPageData> allData = new ArrayList<LatestActivityMainPageData>();
            List<MatrixCursor> cursorsForNotification = new ArrayList<MatrixCursor>();

            // Both task candidates observe the same Tasks URI, so this flag stops a second Tasks
            // placeholder from being added when both are empty.
            boolean observerAddedForTasks = false;

            if (assignedTask.hasResult()) {
                allData.add(assignedTask);
            } else {
                // Add notificationUri for observing even if there is no such data
                MatrixCursor emptyCursor = new MatrixCursor(new String[0]);
                emptyCursor.setNotificationUri(resolver, CircusContentContract.Tasks.CONTENT_URI);
                cursorsForNotification.add(emptyCursor);
                observerAddedForTasks = true;
            }
            if (completedTask.hasResult()) {
                allData.add(completedTask);
            } else if(!observerAddedForTasks) {
                // Add notificationUri for observing even if there is no such data
                MatrixCursor emptyCursor = new MatrixCursor(new String[0]);
                emptyCursor.setNotificationUri(resolver, CircusContentContract.Tasks.CONTENT_URI);
                cursorsForNotification.add(emptyCursor);
            }

            if(latestChat.hasResult()) {
                allData.add(latestChat);
            } else {
                // Add notificationUri for observing even if there is no such data
                MatrixCursor emptyCursor = new MatrixCursor(new String[0]);
                emptyCursor.setNotificationUri(resolver, CircusContentContract.Messages.CONTENT_URI);
                cursorsForNotification.add(emptyCursor);
            }

            if(newestMember.hasResult()) {
                allData.add(newestMember);
            } else {
                // Add notificationUri for observing even if there is no such data
                MatrixCursor emptyCursor = new MatrixCursor(new String[0]);
                // This placeholder observes memberships rather than Users, since a join adds a
                // UserGroupData row.
                emptyCursor.setNotificationUri(resolver, CircusContentContract.UserGroupData.CONTENT_URI);
                cursorsForNotification.add(emptyCursor);
            }

            MatrixCursor cursor = new MatrixCursor(
                    CONTENT_COLUMNS.get(MAIN_PAGE_LATEST_ACTIVITY));

            // Even with no event, a merge of placeholders is returned, so the caller still gets
            // notified when a source table changes.
            if(allData.isEmpty()) {
                Log.d(TAG, "No content to return");
                Cursor[] mergeCursor = new Cursor[cursorsForNotification.size()];
                for (int i = 0; i < cursorsForNotification.size(); i++) {
                    mergeCursor[i] = cursorsForNotification.get(i);
                }
                returnCursor = new MergeCursor(mergeCursor);
            } else {
                Collections.sort(allData, new LatestActivityMainPageData.LatestActivityMainPageComparator());

                // Select first one
                LatestActivityMainPageData actualLatestEvent = allData.get(0);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                // Unlike the single-member row, _id here is the chosen record's database id.
                rowBuilder.add(actualLatestEvent.getDbId());
                rowBuilder.add(actualLatestEvent.getActivityType());
                actualLatestEvent.addMetadata(getContext(), rowBuilder);

                // Same index layout as the single-member merge: synthetic row, candidate cursors,
                // then placeholders.
                Cursor[] mergeCursor = new Cursor[1 /*synthetic all one line*/ + allData.size() + cursorsForNotification.size()];
                mergeCursor[0] = cursor;
                for (int i = 1; i <= allData.size(); i++) {
                    LatestActivityMainPageData data = allData.get(i - 1);
                    mergeCursor[i] = data.getResult(resolver);
                }
                for (int i = 0; i < cursorsForNotification.size(); i++) {
                    mergeCursor[allData.size() + i + 1] = cursorsForNotification.get(i);
                }

                returnCursor = new MergeCursor(mergeCursor);
            }
        }

        return returnCursor;
    }

    /**
     * No MIME type is reported, and the write methods below change nothing: insert returns null,
     * and delete and update report zero rows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
        return 0;
    }
}
