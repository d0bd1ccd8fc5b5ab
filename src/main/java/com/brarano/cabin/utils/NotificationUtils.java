/*
 * Builds and posts the app's status-bar notifications for chat comments, reminder changes, alerts,
 * account events, invites, promotions and updates, and forwards each one it tries to post as a
 * JSON broadcast. Comment, reminder and alert events are first upserted into the notifications
 * table as unread rows. The table is then read back, and when more than one unread row shares the
 * notification id (and, for comments, the group) the rows collapse into one inbox-style
 * notification whose click and delete intents carry every listed content id. Most paths build
 * through getBasicBuilder, which picks a profile or launcher large icon and rate-limits sound,
 * lights and vibration through a timestamp in default shared preferences; showNotification then
 * posts under a fixed or per-group id.
 */
package com.brarano.cabin.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.CabinGroup;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.api.v2.model.impl.CabinGroupImpl;
import com.brarano.cabin.CabinActivity;
import com.brarano.cabin.ClearNotificationsService;
import com.brarano.cabin.Constants;
import com.brarano.cabin.NavigationFragment;
import com.brarano.cabin.R;
import com.brarano.cabin.SelectGroupActivity;
import com.brarano.cabin.login.LoginDetectionActivity;
import com.brarano.cabin.login.StartActivity;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.tasks.ProfileToDoActivity;
import com.brarano.cabin.upgrade.ClearUpgradePreferencesActivity;
import com.brarano.cabin.users.BlockingUserHelper;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.utils.CursorUtils;
import com.brarano.utils.DeviceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class for creating and sending notifications.
 */
public class NotificationUtils {
    /**
     * Log tag used for every warning and debug line written here.
     */
    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Suffix used to generate a broadcast action to trigger notifications
     */
    protected static final String NOTIFICATION_BROADCAST_NAME_SUFFIX = ".SEND_NOTIFICATION";

    /**
     * Gets the bitmap of profile image at given url synchronously.
     */
    private static Bitmap getProfileImage(Context context, String imageUrl) {
        // Stays null when the url is empty or every source fails, and getBasicBuilder then falls
        // back to the launcher icon.
        Bitmap bmp = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            // The target edge in pixels, taken from the notification large-icon height, so the
            // bitmap is sized to the slot it fills.
            final int size = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_height);
            final ImageSize resize = new ImageSize(size, size);
            // The memory cache is keyed by url plus target size, so a hit here is only a copy the
            // image loader already cached at this exact size.
            final String memoryCacheKey = MemoryCacheUtil.generateKey(imageUrl, resize);

            // First, try loading from memory cache
            bmp = ImageLoader.getInstance().getMemoryCache().get(memoryCacheKey);
            // A recycled bitmap can no longer be drawn, so it counts as a miss just like an absent
            // entry.
            if (bmp == null || bmp.isRecycled()) {
                // Failing that, try loading from disk cache
                final File cacheLocation = DiscCacheUtil.findInCache(imageUrl,
                        ImageLoader.getInstance().getDiscCache());
                // A disk-cache hit is decoded as stored, without the square crop applied to a
                // fresh load below.
                if (cacheLocation != null && cacheLocation.exists()) {
                    // Decoding runs on the calling thread, so callers of this method block until
                    // the file is read.
                    bmp = BitmapFactory.decodeFile(cacheLocation.getPath());
                } else {
                    // The -1 passed here means the scaled loader gets no explicit target size; the
                    // crop below does the sizing.
                    bmp = ImageUtils.loadScaledBitmapFromUri(context, Uri.parse(imageUrl), -1);
                    if (bmp != null) {
                        // The square side is the smaller of width, height and the icon size.
                        // Example: a 300x200 image with a 128 px slot gives minDim 128, so xOffset
                        // is (300-128)/2 = 86 and yOffset is (200-128)/2 = 36, cutting the centre
                        // 128x128 square.
                        final int minDim = Math.min(Math.min(bmp.getWidth(), bmp.getHeight()), size);
                        final int xOffset = (bmp.getWidth() - minDim) / 2;
                        final int yOffset = (bmp.getHeight() - minDim) / 2;
                        // Create a centered square bitmap out of what we loaded
                        Bitmap squareBmp = Bitmap.createBitmap(bmp, xOffset, yOffset, minDim, minDim);
                        // Recycle the non-square bitmap in memory as we don't need it anymore
                        if (squareBmp != bmp) {
                            // Bitmap.createBitmap can return the source itself when the crop
                            // covers all of it, so recycling only when the two differ keeps the
                            // returned bitmap usable.
                            bmp.recycle();
                        }
                        bmp = squareBmp;
                    }
                }
            }

        }
        // The result can come from the shared memory cache, so callers should not recycle it.
        return bmp;
    }

    /**
     * Precondition: the cursor is already on its first row. Lines are read from the current row to
     * the end, and contentIds is sized by getCount, so starting later would leave trailing null
     * ids. The notification uses no sender, so its large icon is the launcher icon, its title is
     * the titleId format string filled with the row count, and its text is the newest message.
     */
    private static CabinNotification buildInboxStyle(Context context, Cursor previousNotifications, String groupName,
                                                     int titleId, String message, TaskStackBuilder stackBuilder,
                                                     Intent deleteIntent) {
        final int itemsSize = previousNotifications.getCount();
        String[] contentIds = new String[itemsSize];
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        int i = 0;
        // Rows arrive newest first from getPreviousNotifications, so the inbox lines are listed in
        // that order too.
        while (!previousNotifications.isAfterLast()) {
            style.addLine(CursorUtils.safeGetString(previousNotifications, "text"));
            contentIds[i] = CursorUtils.safeGetString(previousNotifications, "contentId");
            i++;
            previousNotifications.moveToNext();
        }
        // The last intent in the stack is the one delivered when the notification is tapped, so
        // the ids to clear are put on it rather than on the parent entries.
        stackBuilder.editIntentAt(stackBuilder.getIntentCount() - 1)
                .putExtra("ExtraNotificationContentIdsToClear", contentIds);
        // Gives the delete service every listed id, so swiping away the grouped notification can
        // clear all of its rows, not just the newest.
        deleteIntent.putExtra("ExtraContentIds", contentIds);
        // Uses the PendingIntent overload of getBasicBuilder, because the click target is a whole
        // task stack instead of a single activity.
        final CabinNotification notification = getBasicBuilder(context, null, context.getString(
                                titleId, itemsSize),
                message, groupName,
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT),
                PendingIntent.getService(context, 0, deleteIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
        // Replaces the BigTextStyle that getBasicBuilder sets by default.
        notification.builder.setStyle(style);
        // Shows the number of unread items on the notification, the same count used in the title.
        notification.builder.setNumber(itemsSize);
        return notification;
    }

    /**
     * Unread rows for one notification type within one group, newest first; used by comments so
     * each group keeps its own list.
     */
    private static Cursor getPreviousNotifications(Context context, int notificationId, String groupId) {
        return context.getContentResolver().query(CircusContentContract.Notifications.CONTENT_URI,
                null, "notificationId = ? AND groupId = ? AND isRead = 0",
                new String[] { Integer.toString(notificationId), groupId },
                "updatedAt DESC");
    }

    /**
     * Unread rows for one notification type across all groups, newest first; used by reminders and
     * alerts, which share one list each.
     */
    private static Cursor getPreviousNotifications(Context context, int notificationId) {
        return context.getContentResolver().query(CircusContentContract.Notifications.CONTENT_URI,
                null, "notificationId = ? AND isRead = 0",
                new String[] { Integer.toString(notificationId) },
                "updatedAt DESC");
    }

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing CabinActivity to the front and hands it the new
     * intent instead of stacking another copy.
     */
    private static Intent getBasicResultIntent(Context context, String intentAction, int notificationId,
                                               String[] contentIds) {
        final Intent intent = new Intent(context, CabinActivity.class);
        intent.setAction(intentAction);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ExtraNotificationId", notificationId);
        // The clicked activity can use these ids to mark the shown rows as read.
        intent.putExtra("ExtraNotificationContentIdsToClear", contentIds);
        return intent;
    }

    /**
     * Targets ClearNotificationsService so that dismissing the notification, not only opening it,
     * can clear its stored rows.
     */
    private static Intent getBasicDeleteIntent(Context context, String intentAction, int notificationId,
                                                String[] contentIds) {
        final Intent intent = new Intent(context, ClearNotificationsService.class);
        intent.setAction(intentAction);
        intent.putExtra("ExtraNotificationId", notificationId);
        intent.putExtra("ExtraContentIds", contentIds);
        return intent;
    }

    /**
     * Wraps the result intent as a single-activity PendingIntent and the optional delete intent as
     * a service PendingIntent, then defers to the overload below. A null delete intent leaves no
     * delete action on the notification.
     */
    private static CabinNotification getBasicBuilder(Context context, CabinUser from,
                                                     String notificationTitle, String notificationText,
                                                     String groupName, Intent resultIntent,
                                                     Intent deleteIntent) {
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent;
        // intent matching ignores extras, so without cancelling, an older intent's extras could be
        // delivered instead of the new ones.
        PendingIntent resultPending = PendingIntent.getActivity(
                context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
        );
        PendingIntent deletePending = null;
        if (deleteIntent != null) {
            deletePending = PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return getBasicBuilder(context, from, notificationTitle,notificationText, groupName,
                resultPending, deletePending);
    }

    /**
     * Has a side effect: every call stores the current time as the last notification time, which
     * gates sound for the next call.
     */
    private static CabinNotification getBasicBuilder(Context context, CabinUser from,
                                                     String notificationTitle, String notificationText,
                                                     String groupName, PendingIntent resultPending,
                                                     PendingIntent deletePending) {
        // An empty or null title falls back to the generic default title string.
        if (TextUtils.isEmpty(notificationTitle)) {
            notificationTitle = context.getString(R.string.notification_title_default);
        }

        String imageUrl = null;
        // Only a sender with a profile photo gives an image url; null from or no photo leads to
        // the launcher icon.
        if (from != null && from.getProfilePhotoUri() != null) {
            imageUrl = from.getProfilePhotoUri().toString();
        }
        Bitmap bmp = getProfileImage(context, imageUrl);
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }

        // Auto-cancel removes the notification once it is tapped; the content info shows the group
        // name when one is given.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify_logo)
                        .setLargeIcon(bmp)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setAutoCancel(true)
                        .setContentIntent(resultPending)
                        .setDeleteIntent(deletePending)
                        .setContentInfo(groupName)
                        .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationText));
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final long currentTs = System.currentTimeMillis();
        final long previousTs = sp.getLong("NotificationPreviousTimestamp", 0);
        // Sound, lights, vibration and ticker only play when more time than the limit has passed
        // since the previous notification. Example, were the limit 5000 ms: a notification 3000 ms
        // after the last one posts silently, one 6000 ms after plays the sound.
        if (currentTs - previousTs > Constants.NOTIFICATION_SOUND_LIMIT) {
            // The sound is a raw resource in this package, addressed by an android.resource uri
            // built from the package name.
            mBuilder.setSound(Uri.parse("android.resource://"
                            + context.getPackageName() + "/raw/notification_alert"))
                    .setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_VIBRATE)
                    .setTicker(notificationText);
        }
        // Written even when the notification is silent, so a steady stream of notifications spaced
        // inside the limit keeps every later one silent. commit writes synchronously before the
        // builder is returned.
        sp.edit().putLong("NotificationPreviousTimestamp", currentTs).commit();
        return new CabinNotification(notificationTitle, notificationText, mBuilder);
    }

    /**
     * The action is the package name plus the fixed suffix, so it differs per installed package; a
     * null context yields null.
     */
    public static String getNotificationBroadcastAction(Context context) {
        return context == null ? null : context.getPackageName()
                + NOTIFICATION_BROADCAST_NAME_SUFFIX;
    }

    /**
     * Shows the given notification and forwards it to Pebble.
     *
     * @param notification  the notification to be shown
     */
    private static void showNotification(Context context, int notificationId, CabinNotification notification) {

        // The notification id decides replacement: posting again with the same id updates the
        // existing notification instead of adding a new one.
        final NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both failures are only logged, so a failed post still reaches the broadcast below.
        // IllegalStateException is itself a RuntimeException and is caught by the first clause.
        try {
            mNotificationManager.notify(notificationId, notification.builder.build());
        } catch (IllegalStateException ise) {
            Log.w(TAG, "Couldn't send notification", ise);
        } catch (RuntimeException re) {
            Log.w(TAG, "Runtime exception sending notification", re);
        }

        // Forwards the stored title and message instead of reading them back from the builder,
        // which is why CabinNotification keeps them.
        sendAlertToPebble(context, notification.title, notification.message);

    }

    /**
     * Builds with no group name and posts in one step; this overload lets getBasicBuilder wrap
     * plain intents into PendingIntents.
     */
    private static void generateBasicNotification(Context context, int notificationId,CabinUser from,
                                                  String notificationTitle, String notificationText,
                                                  Intent resultIntent, Intent deleteIntent) {
        CabinNotification notification = getBasicBuilder(context, from, notificationTitle, notificationText, null,
                resultIntent, deleteIntent);
        showNotification(context, notificationId, notification);
    }

    /**
     * Same as the overload above, for callers that already built PendingIntents, such as a task
     * stack.
     */
    private static void generateBasicNotification(Context context, int notificationId,CabinUser from,
                                                  String notificationTitle, String notificationText,
                                                  PendingIntent resultIntent, PendingIntent deleteIntent) {
        CabinNotification notification = getBasicBuilder(context, from, notificationTitle, notificationText, null,
                resultIntent, deleteIntent);
        showNotification(context, notificationId, notification);
    }

    /**
     * Upserts one unread row keyed by content id, notification type and group. A repeated content
     * id refreshes its title, text and time instead of adding a duplicate, so re-notifying the
     * same item does not inflate the inbox count.
     */
    private static void saveNotification(Context context, int notificationId, String groupId,
                                         String contentId, String title, String text) {
        // SQL equality never matches NULL, so a null group is replaced with a value the key lookup
        // below can match again on the next call.
        if (groupId == null) {
            groupId = new String();
        }
        final ContentValues values = new ContentValues();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CircusContentContract.Notifications.CONTENT_URI,
                    new String[] { "_id" },
                    "contentId = ? AND notificationId = ? AND groupId = ?",
                    new String[] { contentId, Integer.toString(notificationId), groupId }, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Re-marks an existing row unread and bumps updatedAt, moving it to the top of the
                // newest-first queries.
                values.put("isRead", 0);
                values.put("title", title);
                values.put("text", text);
                values.put("updatedAt", System.currentTimeMillis());
                // Updates by the row's own _id, appended to the table uri.
                context.getContentResolver().update(ContentUris.withAppendedId(CircusContentContract.Notifications.CONTENT_URI, CursorUtils
                        .safeGetInt(cursor, "_id", -1)), values, null, null);
            } else {
                values.put("notificationId", notificationId);
                values.put("groupId", groupId);
                values.put("contentId", contentId);
                values.put("isRead", 0);
                values.put("title", title);
                values.put("text", text);
                values.put("updatedAt", System.currentTimeMillis());
                // A new row carries the full key so later lookups and the per-type unread queries
                // can find it.
                context.getContentResolver().insert(CircusContentContract.Notifications.CONTENT_URI, values);
            }
        } finally {
            // Closes the lookup cursor on both the update and insert paths.
            CursorUtils.safeClose(cursor);
        }
    }

    /**
     * Posts a notification for a chat message written by someone else. The chat row gives the chat
     * and group ids and the group row gives its name and local id; any missing piece ends the call
     * before anything is saved. After saving the row, the group's unread comments are read back:
     * one gives a notification focused on that card and comment, several give an inbox-style
     * summary that opens the group's chats section.
     */
    @TargetApi(11)
    public static void generateNotificationForComment(Context context, CabinChatMessage comment) {

        if (comment == null) {
            return;
        }

        Runtime.getRuntime().gc();

        final String currentUserId = CurrentUserHelper.getCurrentUserId(context);
        // Nothing is shown when no user is signed in or the current user wrote the comment.
        if (TextUtils.isEmpty(currentUserId) || currentUserId.equals(comment.getAuthorId())) {
            return;
        }

        long chatDbId = -1;
        String chatId = null;
        // The chat's local _id and group id come from the database, not from the comment, so the
        // chat must already be stored locally.
        final Cursor cursor = context.getContentResolver().query(
                CircusContentContract.Chats.CONTENT_URI,
                new String[] { "_id", "id", "groupId" }, "id = ?",
                new String[] { comment.getChatId() },
                "_id ASC LIMIT 1");
        if (cursor == null || cursor.getCount() < 1) {
            Log.e(TAG, "Not generating comment notificaiton, no card in database with ID "
                    + comment.getChatId());
            return;
        }
        cursor.moveToFirst();
        chatDbId = CursorUtils.safeGetLong(cursor, "_id", -1);
        chatId = CursorUtils.safeGetString(cursor, "id");
        final String groupId = CursorUtils.safeGetString(cursor, "groupId");
        cursor.close();
        // Each of the three values is needed for the intent extras and the per-group lookup below.
        if (chatDbId == -1 || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(groupId)) {
            Log.w(TAG, "Could not notify for comment as detail about "
                    + "chat is incomplete");
            return;
        }

        CabinGroup group = null;
        long groupDbId = 0;
        Cursor groupCursor = null;
        try {
            groupCursor = context.getContentResolver().query(
                    CircusContentContract.Groups.CONTENT_URI, null,
                    "id = ?", new String[] { groupId },
                    "_id ASC LIMIT 1");
            // CabinGroupImpl is built from the current row, so the cursor must be on its first row
            // first.
            if (groupCursor != null && groupCursor.getCount() > 0 && groupCursor.moveToFirst()) {
                group = new CabinGroupImpl(groupCursor);
                groupDbId = CursorUtils.safeGetLong(groupCursor, "_id", 0);
            }
        } finally {
            CursorUtils.safeClose(groupCursor);
        }
        if (group == null) {
            Log.w(TAG, "Could not notify comment as group which comment belongs to "
                + "doesn't exist.");
            return;
        }

        // The author supplies the nickname in the title and, in the single-comment case, the
        // profile photo for the large icon.
        final CabinUser cabinAuthor = BlockingUserHelper.getUser(context,
                comment.getAuthorId());

        String notificationText, notificationTitle;
        notificationTitle = context.getString(R.string.notification_title_new_comment, cabinAuthor.getNickname());
        // Text comments show their text; photo, voice and sticker comments show fixed strings; any
        // other type returns here, before anything is saved or shown.
        switch (comment.getType()) {
            case TEXT:
                notificationText = comment.getText();
                break;
            case PHOTO:
                notificationText = context.getString(R.string.notification_new_comment_photo);
                break;
            case VOICE:
                notificationText = context.getString(R.string.notification_new_comment_audio);
                break;
            case EMOTICON:
                notificationText = context.getString(
                        R.string.notification_new_comment_sticker, cabinAuthor.getNickname());
                break;
            // A location message defaults both title and text to its own text; known preset
            // messages in SendLocationMetadata replace both with a localised line naming the
            // author.
            case SEND_LOCATION:
                notificationText = comment.getText();
                notificationTitle = comment.getText();
                LocationBasedContent.AdditionalMetadata metadata = comment.getMetadata();
                if (metadata instanceof SendLocationMetadata) {
                    switch (((SendLocationMetadata) metadata).getMessage()) {
                        case HereRightNow:
                            notificationText = notificationTitle = context.getString(
                                R.string.send_location_here_now, cabinAuthor.getNickname());
                            break;
                        case BeThereIn15:
                            notificationText = notificationTitle = context.getString(
                                R.string.send_location_15mins, cabinAuthor.getNickname());
                            break;
                        case RunningLate:
                            notificationText = notificationTitle = context.getString(
                                R.string.send_location_late, cabinAuthor.getNickname());
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                return;
        }

        // Saved before the unread query below, so the new comment is counted among the rows it
        // returns.
        saveNotification(context, Constants.Notifications.COMMENT, groupId,
                comment.getId(), notificationTitle, notificationText);

        // This is the intent which comes from the notification
        Intent resultIntent = getBasicResultIntent(context,
                "com.lanrodex.circus.notifications.ActionCommentNotification",
                Constants.Notifications.COMMENT,
                new String[] { comment.getId() });
        // This intent is passed to clear out the db if notification is cleared
        Intent deleteIntent = getBasicDeleteIntent(context,
                "com.lanrodex.circus.notifications.ActionCommentNotification",
                Constants.Notifications.COMMENT,
                new String[] { comment.getId() });

        // notification id is uniquely created for chats in each group
        int notificationId = getNotificationIdForGroup(Constants.Notifications.COMMENT, groupDbId);
        // keep the pending intents of each group's notification distinct
        final Uri groupUri = ContentUris.withAppendedId(CircusContentContract.Groups.CONTENT_URI, groupDbId);
        // Setting the group uri as data makes each group's intents differ under intent matching,
        // so one group's FLAG_CANCEL_CURRENT does not replace another group's pending intents.
        resultIntent.setData(groupUri);
        deleteIntent.setData(groupUri);
        Cursor notifications = null;
        try {
            notifications = getPreviousNotifications(context, Constants.Notifications.COMMENT, groupId);
            // With the row just saved this should hold at least one row; an empty or failed query
            // shows nothing.
            if (notifications == null || !notifications.moveToFirst()) {
                return;
            }
            int previousItems = notifications.getCount();
            // More than one unread comment in this group leads to a summary that opens the group's
            // chats section instead of a single card.
            if (previousItems > 1) {
                // multiple notifications, group it
                resultIntent.putExtra("ExtraFocussedSection", NavigationFragment.Item.Chats.toString());
                resultIntent.putExtra("ExtraGroupId", groupId);
                resultIntent.putExtra("GroupName", group.getName());
                resultIntent.putExtra("GroupDbId", groupDbId);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(resultIntent);
                // The newest comment's text becomes the summary's content text; each unread row
                // becomes one inbox line.
                CabinNotification notification = buildInboxStyle(context, notifications, group.getName(),
                        R.string.notification_multiple_comments, notificationText,
                        stackBuilder, deleteIntent);
                showNotification(context, notificationId, notification);
            } else {
                // no other unread comments, just show a simple notification
                resultIntent.putExtra("ExtraFocusedCardId", chatId);
                resultIntent.putExtra("ExtraFocusedCardDbId", chatDbId);
                resultIntent.putExtra("ExtraFocusedCommentId", comment.getId());
                resultIntent.putExtra("ExtraGroupId", groupId);
                resultIntent.putExtra("GroupName", group.getName());
                resultIntent.putExtra("GroupDbId", groupDbId);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(resultIntent);
                // Passing the author makes the large icon their profile photo, falling back to the
                // launcher icon.
                CabinNotification notification = getBasicBuilder(context, cabinAuthor, notificationTitle,
                        notificationText, group.getName(),
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT),
                        PendingIntent.getService(context, 0, deleteIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT));
                // Photo comments with media get an expanded picture view; the SDK check guards the
                // API level named by @TargetApi.
                if (comment.getType() == MediaType.PHOTO
                    && comment.getMediaDescriptor() != null && Build.VERSION.SDK_INT >= 11) {
                    Bitmap largeImage = ImageUtils.loadScaledBitmapFromUri(context,
                            comment.getMediaDescriptor(), -1);
                    // Replaces the BigTextStyle set by getBasicBuilder, so the expanded view shows
                    // the image instead of the text.
                    notification.builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(largeImage));
                }

                showNotification(context, notificationId, notification);
            }
        } finally {
            if (notifications != null) {
                notifications.close();
            }
        }
    }

    /**
     * Posts a notification for a reminder change. The operation picks whose nickname goes in the
     * title and which profile id is put on the intent; each branch returns early when the current
     * user made the change. Unread reminder rows from every group are then read back: one gives a
     * single notification, several an inbox-style summary. All reminder notifications share one
     * id, so each post replaces the last.
     */
    public static void generateNotificationForReminder(Context context, CabinReminder task,
                                                       Cache.TaskOperation operation) {
        if (task == null) {
            return;
        }
        Runtime.getRuntime().gc();

        final String currentUserId = CurrentUserHelper.getCurrentUserId(context);
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }

        // The click target is the to-do activity, reused via SINGLE_TOP and CLEAR_TOP, focused on
        // this task.
        final Intent resultIntent = new Intent(context, ProfileToDoActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("ExtraNotificationId", Constants.Notifications.REMINDER);
        resultIntent.putExtra("ExtraNotificationContentIdsToClear", new String[] { task.getId() });
        resultIntent.putExtra("ExtraFocusedTaskId", task.getId());

        long groupDbId = 0;
        Cursor cursor = null;
        CabinGroup group = null;
        // A reminder with no group skips the lookup; one naming a group absent from the local
        // database shows nothing.
        if (!TextUtils.isEmpty(task.getGroupId())) {
            try {
                cursor = context.getContentResolver().query(
                        CircusContentContract.Groups.CONTENT_URI, null, "id = ?",
                        new String[] { task.getGroupId() }, "_id ASC LIMIT 1");
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        group = new CabinGroupImpl(cursor);
                        groupDbId = CursorUtils.safeGetLong(cursor, "_id", 0);
                    }
                }
            } finally {
                CursorUtils.safeClose(cursor);
            }
            if (group == null) {
                // we couldn't find this group in local database, so cannot do anything
                return;
            }
            resultIntent.putExtra("ExtraGroupId", task.getGroupId());
            resultIntent.putExtra("GroupName", group.getName());
            resultIntent.putExtra("GroupDbId", groupDbId);
        }

        // Default sender is the author, used by the assignment branch; other branches reassign or
        // replace it.
        CabinUser fromUser = BlockingUserHelper.getUser(context, task.getAuthorId());

        String notificationTitle;
        // Completion is skipped when the current user completed it. The title names the completer,
        // but fromUser then becomes the assignee, whose profile is opened and whose photo is the
        // large icon.
        if (operation == Cache.TaskOperation.Complete) {
            if (currentUserId.equals(task.getCompletedBy())) {
                return;
            }
            fromUser = BlockingUserHelper.getUser(context, task.getCompletedBy());
            notificationTitle = context.getString(R.string.notification_completed_reminder_title,
                    fromUser.getNickname());
            fromUser = BlockingUserHelper.getUser(context, task.getAssignedTo());
            resultIntent.putExtra("ExtraProfileId", fromUser.getId());
        } else if (operation == Cache.TaskOperation.Delete) {
            if (currentUserId.equals(task.getAssignedTo())) {
                return;
            }
            fromUser = BlockingUserHelper.getUser(context, task.getAssignedTo());
            if (fromUser == null) {
                Log.w(TAG, "Could not notify of task deletion by "
                    + "missing user: " + task.getAssignedTo());
                return;
            }
            notificationTitle = context.getString(R.string.notification_deleted_reminder_title,
                    fromUser.getNickname());
            resultIntent.putExtra("ExtraProfileId", fromUser.getId());
        } else if (operation == Cache.TaskOperation.Edited) {
            if (currentUserId.equals(task.getLastEditedBy())) {
                return;
            }
            CabinUser editedBy = BlockingUserHelper.getUser(context, task.getLastEditedBy());
            if (editedBy == null) {
                Log.w(TAG, "Could not notify of task change by "
                    + "missing user: " + task.getLastEditedBy());
                return;
            }
            notificationTitle = context.getString(R.string.notification_edited_reminder_title,
                    editedBy.getNickname());
            resultIntent.putExtra("ExtraProfileId", editedBy.getId());
        } else {
            if (currentUserId.equals(task.getCompletedBy())) {
                return;
            }
            notificationTitle = context.getString(R.string.notification_assigned_reminder_title,
                    fromUser.getNickname());
            resultIntent.putExtra("ExtraProfileId", currentUserId);
        }
        // The task's text is the body for both the single and the grouped notification.
        String notificationText = task.getText();

        // task.getGroupId() may be null here; saveNotification replaces null so its key lookup
        // still matches.
        saveNotification(context, Constants.Notifications.REMINDER,
                task.getGroupId(), task.getId(), notificationTitle, notificationText);

        // This intent is passed to clear out the db if notification is cleared
        Intent deleteIntent = getBasicDeleteIntent(context,
                "com.lanrodex.circus.notifications.ActionReminderNotification",
                Constants.Notifications.REMINDER,
                new String[] { task.getId() });

        Cursor notifications = null;
        try {
            // The query is not scoped to a group, so unread reminders from all groups merge into
            // one summary.
            notifications = getPreviousNotifications(context, Constants.Notifications.REMINDER);
            if (notifications == null || !notifications.moveToFirst()) {
                return;
            }
            int previousItems = notifications.getCount();
            // The summary's click still opens this task's intent, though every listed id is passed
            // along for clearing.
            if (previousItems > 1) {
                // multiple notifications, group it
                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(resultIntent);
                CabinNotification notification = buildInboxStyle(context, notifications, null,
                        R.string.notification_multiple_tasks, notificationText,
                        stackBuilder, deleteIntent);
                showNotification(context, Constants.Notifications.REMINDER, notification);
            } else {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(resultIntent);
                PendingIntent resultPending = stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent deletePending = PendingIntent.getService(context, 0, deleteIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // fromUser supplies the large icon and may differ from the name in the title, as
                // in the completion branch.
                generateBasicNotification(context,
                        Constants.Notifications.REMINDER,
                        fromUser, notificationTitle, notificationText, resultPending,
                        deletePending);
                return;
            }
        } finally {
            if (notifications != null) {
                notifications.close();
            }
        }
    }

    /**
     * Posts a welcome notice with no stored row and no delete intent, so it never merges into a
     * summary. The intent is wrapped in a task stack so back navigation follows the activity's
     * declared parents.
     */
    public static void generateNotificationForNewUser(Context context, String newUserNickname) {
        final Intent intent = new Intent(context, CabinActivity.class);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent);
        final PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        generateBasicNotification(context,
                Constants.Notifications.NEW_MEMBER,
                null, context.getString(R.string.notification_welcome_new_member_title),
                context.getString(R.string.notification_welcome_new_member_message,
                        newUserNickname), pending, null);

        }

    /**
     * Opens the login flow with a dedicated action. No row is saved and no delete intent is set,
     * so dismissing it has no further effect.
     */
    public static void generateNotificationForFreezeUser(Context context) {
        Intent intent;
        intent = StartActivity.getLoginIntent(context);
        intent.setAction("com.lanrodex.circus.notifications.ActionFreezeNotification");

        generateBasicNotification(context,
                Constants.Notifications.FROZEN_ACCOUNT,
                null, context.getString(R.string.notification_freeze_account_title),
                context.getString(R.string.notification_freeze_account_message),
                intent, null);

    }

    /**
     * Same shape as the frozen-account notice, under its own id and action.
     */
    public static void generateNotificationForRemovedUser(Context context) {
        Intent intent;
        intent = StartActivity.getLoginIntent(context);
        intent.setAction("com.lanrodex.circus.notifications.ActionRemoveUserNotification");

        generateBasicNotification(context,
                Constants.Notifications.REMOVE_MEMBER,
                null, context.getString(R.string.notification_remove_account_title),
                context.getString(R.string.notification_remove_account_message),
                intent, null);

    }

    /**
     * Builds its builder directly instead of through getBasicBuilder: no sound rule or last-time
     * update, no default large icon, and no delete intent. An empty title shows nothing.
     */
    public static void generateNotificationForPromotion(Context context, String title,
                                                        String body, String iconUri) {
        if (TextUtils.isEmpty(title)) {
            return;
        }

        Intent intent = new Intent(context, LoginDetectionActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify_logo)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT))
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(body));

        // The icon is only loaded when a uri is given; without one the notification has no large
        // icon.
        if (!TextUtils.isEmpty(iconUri)) {
            // notification large size is 72dp in height and 72dp in width
            final Bitmap largeImage = ImageUtils.loadScaledBitmapFromUri(context,
                    Uri.parse(iconUri), DeviceUtils.convertDpToPixels(context, 72));
            builder.setLargeIcon(largeImage);
        }
        showNotification(context,
                Constants.Notifications.PROMOTION,
                new CabinNotification(title, body, builder));
    }

    /**
     * Opens the group selection screen with a flag that asks it to show the activity feed.
     * CLEAR_TOP removes activities above an existing instance of that screen.
     */
    public static void generateNotificationForNewInvite(Context context, String groupTitle) {
        final String message = context.getString(R.string.notification_new_invite_message,
                groupTitle);
        final String title = context.getString(R.string.notification_new_invite_title);
        final Intent intent = new Intent(context, SelectGroupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ExtraOpenActivityFeed", true);
        CabinNotification notification = getBasicBuilder(context, null, title, message, null,
                intent, null);
        showNotification(context, Constants.Notifications.NEW_INVITE,
                notification);
    }

    /**
     * The click opens an activity that clears the stored upgrade preferences.
     */
    public static void generateNotificationForUpdate(Context context) {
        Intent intent = new Intent(context, ClearUpgradePreferencesActivity.class);
        generateBasicNotification(context, Constants.Notifications.UPDATE_AVAILABLE,
                null, context.getString(R.string.upgrade_available_title),
                context.getString(R.string.upgrade_available_notification),
                intent, null);
    }

    /**
     * Posts an app alert whose text comes from the incoming intent's extras. The alert row is
     * saved with no group, then all unread alerts are read back: exactly one gives a simple
     * notification opening a copy of the incoming intent, more give an inbox summary.
     */
    public static void generateNotificationForAlert(Context context, Intent intent, String contentId) {
        // A null intent or an empty content id ends the call before anything is saved.
        if (intent == null || TextUtils.isEmpty(contentId)) {
            return;
        }
        Runtime.getRuntime().gc();
        final String notificationTitle = context.getString(R.string.notification_alert_title);
        final String notificationText = intent.getStringExtra("ExtraAlertText");

        saveNotification(context, Constants.Notifications.ALERT, null, contentId,
                notificationTitle, notificationText);

        // Copying the intent keeps the caller's intent unchanged when the inbox path writes
        // content ids into the copy.
        Intent resultIntent = new Intent(intent);
        // This intent is passed to clear out the db if notification is cleared
        Intent deleteIntent = getBasicDeleteIntent(context,
                "com.lanrodex.circus.notifications.ActionAlertNotification",
                Constants.Notifications.ALERT,
                new String[] { contentId });
        Cursor notifications = null;

        try {
            notifications = getPreviousNotifications(context, Constants.Notifications.ALERT);
            if (notifications == null || !notifications.moveToFirst()) {
                return;
            }
            int previousItems = notifications.getCount();
            // The saved row guarantees at least one row here, so the else branch only handles two
            // or more.
            if (previousItems == 1) {
                // a single unread alert, just show a simple notification
                generateBasicNotification(context, Constants.Notifications.ALERT,
                        null, notificationTitle, notificationText, resultIntent, deleteIntent);
            } else {
                // addNextIntent adds no parent stack, so the summary's click opens the alert
                // intent alone.
                TaskStackBuilder stackBuilder = TaskStackBuilder
                        .create(context).addNextIntent(resultIntent);
                CabinNotification notification = buildInboxStyle(context, notifications, null,
                        R.string.notification_multiple_alerts, notificationText,
                        stackBuilder, deleteIntent);
                showNotification(context, Constants.Notifications.ALERT, notification);
            }
        } finally {
            if (notifications != null) {
                notifications.close();
            }
        }
    }

    /**
     * Packs title and body into a one-element JSON array and broadcasts it with the app name as
     * sender. Example: title "Hi" and body "Yo" become a string such as
     * [{"body":"Yo","title":"Hi"}], with key order following the HashMap.
     */
    public static void sendAlertToPebble(Context context, String title, String message) {

        final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");
        final Map<String,String> data = new HashMap<String, String>();
        data.put("title", title);
        data.put("body", message);
        final JSONObject jsonData = new JSONObject(data);
        final String notificationData = new JSONArray().put(jsonData).toString();
        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", context.getResources().getString(R.string.app_name));
        i.putExtra("notificationData", notificationData);
        Log.d(TAG, "About to send a modal alert to Pebble: " + notificationData);
        // The broadcast is sent whether or not any receiver is installed, and nothing is returned.
        context.sendBroadcast(i);
    }

    /**
     * Adds the local group id to the type id, so each group gets its own notification slot.
     * Example: type id 3 and group _id 10 give id 13.
     */
    public static int getNotificationIdForGroup(int notificationTypeId, long groupDbId) {
        return (int) groupDbId + notificationTypeId;
    }

    /**
     * Keeps the title and message next to the builder so showNotification can forward the text
     * without reading it back from a built notification.
     */
    private static class CabinNotification {
        public final String title, message;
        public final NotificationCompat.Builder builder;
        public CabinNotification(String title, String message, NotificationCompat.Builder builder) {
            this.title = title;
            this.message = message;
            this.builder = builder;
        }
    }
}
