package com.lanrodex.circus.utils;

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
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.lanrodex.circus.CabinActivity;
import com.lanrodex.circus.ClearNotificationsService;
import com.lanrodex.circus.cards.decorator.FamilyMovementCardDecorator;
import com.lanrodex.circus.login.LoginActivity;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.Card;
import com.lanrodex.circus.models.CardComment;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.LocationBasedContent;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.Task;
import com.lanrodex.circus.models.impl.FamilyMovementMetadata;
import com.lanrodex.circus.models.impl.FamilyTasksMetadata;
import com.lanrodex.circus.models.impl.SendLocationMetadata;
import com.lanrodex.circus.models.impl.TaskCompletedMetadata;
import com.lanrodex.circus.models.provider.CircusContentContract.Cards;
import com.lanrodex.circus.models.provider.CircusContentContract.Notifications;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();

    private static Bitmap getProfileImage(Context context, CircusUser user) {
        Bitmap bmp = null;

        if (user != null && user.getProfilePhotoUri() != null) {
            int dimen = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_height);
            ImageSize size = new ImageSize(dimen, dimen);
            String uri = user.getProfilePhotoUri().toString();
            String memoryCacheKey = MemoryCacheUtil.generateKey(uri, size);
            bmp = ImageLoader.getInstance().getMemoryCache().get(memoryCacheKey);

            if (bmp == null || bmp.isRecycled()) {
                File file = DiscCacheUtil.findInCache(uri, ImageLoader.getInstance().getDiscCache());

                if (file != null && file.exists()) {
                    bmp = BitmapFactory.decodeFile(file.getPath());
                } else {
                    Bitmap source = ImageUtils.loadScaledBitmapFromUri(context, user.getProfilePhotoUri(), -1);

                    if (source != null) {
                        int mid = Math.min(Math.min(source.getWidth(), source.getHeight()), dimen);
                        int x = (source.getWidth() -  mid)/2;
                        int y = (source.getHeight() - mid)/2;
                        bmp = Bitmap.createBitmap(source, x, y, mid, mid);
                        if (bmp != source) {
                            source.recycle();
                        }
                    }
                }
            }
        }

        return bmp;
    }

    private static CabinNotification buildInboxStyle(Context context, Cursor cursor, int titleRes, String message,
                                                     Intent resultIntent, Intent deleteIntent) {
        int number = cursor.getCount();
        String[] ids = new String[number];
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        int index = 0;

        while (!cursor.isAfterLast()) {
            style.addLine(CursorUtils.safeGetString(cursor, "text"));
            ids[index] = CursorUtils.safeGetString(cursor, "contentId");
            ++index;
            cursor.moveToNext();
        }

        resultIntent.putExtra("ExtraNotificationContentIdsToClear", ids);
        deleteIntent.putExtra("ExtraContentIds", ids);
        CabinNotification notification = getBasicBuilder(context, null,
                context.getString(titleRes, number), message, resultIntent, deleteIntent);
        notification.builder.setStyle(style);
        notification.builder.setNumber(number);

        return notification;
    }

    private static Cursor getPreviousNotifications(Context context, int type) {
        return context.getContentResolver().query(Notifications.CONTENT_URI, null,
                "notificationId = ? AND isRead = 0",
                new String[]{Integer.toString(type)}, "updatedAt DESC");
    }

    private static Intent getBasicResultIntent(Context context, String action, int notificationId, String[] ids) {
        // Creates an Intent for the Activity
        Intent intent = new Intent(context, CabinActivity.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Add extra data to the Intent
        intent.putExtra("ExtraNotificationId", notificationId);
        intent.putExtra("ExtraNotificationContentIdsToClear", ids);

        return intent;
    }

    private static Intent getBasicDeleteIntent(Context context, String action, int notificationId, String[] ids) {
        // Creates an Intent for the ClearNotificationsService
        Intent intent = new Intent(context, ClearNotificationsService.class);
        intent.setAction(action);
        intent.putExtra("ExtraNotificationId", notificationId);
        intent.putExtra("ExtraContentIds", ids);

        return intent;
    }

    private static CabinNotification getBasicBuilder(Context context, CircusUser user, String title, String message,
                                                   Intent resultIntent, Intent deleteIntent) {
        // Set a default title
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.notification_title_default);
        }

        // Creates the PendingIntents
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deletePendingIntent = null;

        if (deleteIntent != null) {
            deletePendingIntent = PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Set the large icon to the given user's profile picture, if not, then the app logo
        Bitmap largeIcon = getProfileImage(context, user);

        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify_logo)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                // Default display style
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        long last = sp.getLong("NotificationPreviousTimestamp", 0);

        // If we haven't seen a notification in the past 5 seconds, notify the user by sound/vibrate, otherwise keep
        // it silent.
        if ((now - last) > 5000) {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_alert"))
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setTicker(message);
        }

        sp.edit().putLong("NotificationPreviousTimestamp", now).commit();

        return new CabinNotification(title, message, mBuilder);
    }

    private static void showNotification(Context context, int notificationId, CabinNotification notification) {
        // Pass the Notification to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification.builder.build());

        sendAlertToPebble(context, notification.title, notification.message);
    }

    private static void generateBasicNotification(Context context, int notificationId, CircusUser user, String title,
                                                  String message, Intent resultIntent, Intent deleteIntent) {
        CabinNotification notification = getBasicBuilder(context, user, title, message, resultIntent, deleteIntent);
        showNotification(context, notificationId, notification);
    }

    private static void saveNotification(Context context, int notificationId, String contentId,
                                         String title, String message) {
        ContentValues values = new ContentValues();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(Notifications.CONTENT_URI, new String[] { "_id" },
                    "contentId = ? AND notificationId = ?",
                    new String[] { contentId, Integer.toString(notificationId) }, null);

            if (cursor != null && cursor.moveToFirst()) {
                values.put("isRead", 0);
                values.put("title", title);
                values.put("text", message);
                values.put("updatedAt", System.currentTimeMillis());

                context.getContentResolver().update(ContentUris.withAppendedId(Notifications.CONTENT_URI,
                        CursorUtils.safeGetInt(cursor, "_id", -1)), values, null, null);
            } else {
                values.put("notificationId", notificationId);
                values.put("contentId", contentId);
                values.put("isRead", 0);
                values.put("title", title);
                values.put("text", message);
                values.put("updatedAt", System.currentTimeMillis());

                context.getContentResolver().insert(Notifications.CONTENT_URI, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void generateNotificationForCard(Context context, Card card) {
        if (card != null) {
            // Don't respond to yourself
            CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(context);

            if (currentUser != null && !currentUser.equals(card.getAuthor())) {
				String title;
				String message = null;
				@SuppressWarnings("deprecation")
				CircusUser author = card.getAuthor();

				switch (card.getMediaType()) {
                    case WELCOME_NEW_MEMBER:
                        title = context.getString(R.string.notification_welcome_new_member_title);
                        message = context.getString(R.string.notification_welcome_new_member_message,
                                card.getAuthor().getNickname());
                        author = null;
                        break;
					case TASK_COMPLETE:
                        title = context.getString(R.string.notification_completed_reminder_title,
                                card.getAuthor().getNickname());

                        if (card.getMetadata() instanceof TaskCompletedMetadata) {
							TaskCompletedMetadata taskMetadata = (TaskCompletedMetadata) card.getMetadata();
							message = taskMetadata.getTaskText();
						}
						break;
					case SEND_LOCATION:{
						String content = card.getTextContent();
						LocationBasedContent.AdditionalMetadata metadata = card.getMetadata();

						if(metadata instanceof SendLocationMetadata) {
							switch (((SendLocationMetadata)metadata).getMessage()){

								case HereRightNow:
									content = context.getString(R.string.send_location_here_now,
											author.getNickname());
									break;
								case BeThereIn15:
									content = context.getString(R.string.send_location_15mins,
											author.getNickname());
									break;
								case RunningLate:
									content = context.getString(R.string.send_location_late,
											author.getNickname());
									break;
							}
						}

						title = content;
						message = content;
					}

						break;
					case FAMILY_MOVEMENT:
						LocationBasedContent.AdditionalMetadata metadata;

						title = context.getString(R.string.notification_title_family_activity);
						metadata = card.getMetadata();
						if(metadata instanceof FamilyMovementMetadata)	{
							message = context.getString(R.string.notification_family_activity, FamilyMovementCardDecorator.TITLE_DATE_FORMAT.format(new Date(
									((FamilyMovementMetadata) metadata).getStartTime())), FamilyMovementCardDecorator.TITLE_DATE_FORMAT.format(new Date(((FamilyMovementMetadata) metadata)
									.getStartTime() + ((FamilyMovementMetadata) metadata).getLength())));
							}
						break;
					case FAMILY_TASKS:
						metadata = card.getMetadata();
						title = context.getString(R.string.notification_title_family_tasks);

						if(metadata instanceof FamilyTasksMetadata)	{
							FamilyTasksMetadata taskMeta = (FamilyTasksMetadata) metadata;
							message = context.getString(R.string.notification_family_tasks, FamilyMovementCardDecorator.TITLE_DATE_FORMAT.format(new Date(
									taskMeta.getStartTime())), FamilyMovementCardDecorator.TITLE_DATE_FORMAT.format(new Date(taskMeta.getStartTime()
									+ taskMeta.getLength())));
						}
						break;
					case FOURSQUARE: {
						title = context.getString(R.string.notification_foursquare_title, author.getNickname());
						LocationInfo locationInf = card.getLocationInfo();

						if(locationInf != null) {
							message = context.getString(R.string.notification_foursquare_message, author.getNickname(), locationInf.getLabel());
						}

						break;
					} default:
                        title = context.getString(R.string.notification_new_activity_title,
                                card.getAuthor().getNickname());
                        message = context.getString(R.string.notification_new_activity_no_text_content);

                        if (!TextUtils.isEmpty(card.getTextContent())) {
                            message = card.getTextContent();
                        } else if (card.getMediaDescriptor() != null && card.getMediaType() == MediaType.TEXT) {
                            message = context.getString(R.string.notification_new_activity_only_image_content);
                        }

						break;
				}

                saveNotification(context, 62680, card.getId(), title, message);

				Intent resultIntent = getBasicResultIntent(context,
                        "com.lanrodex.circus.notifications.ActionCardNotification", 62680, new String[] { card.getId() });
                resultIntent.putExtra("ExtraFocussedCard", card.getId());

				Intent deleteIntent = getBasicDeleteIntent(context,
						"com.lanrodex.circus.notifications.ActionCardNotification", 62680,
						new String[] { card.getId() });
				Cursor cursor = null;

				try {
					cursor = getPreviousNotifications(context, 62680);

					if (cursor != null && cursor.moveToFirst()) {
						// If we are already displaying more than one, or this will be greater than one, use the Inbox style
						if (cursor.getCount() > 1) {
                            CabinNotification notification = buildInboxStyle(context, cursor,
                                    R.string.notification_multiple_cards, message, resultIntent, deleteIntent);
                            showNotification(context, 62680, notification);
						} else {
							CabinNotification notification = getBasicBuilder(context, author, title, message, resultIntent, deleteIntent);

							if (card.getMediaType() == MediaType.TEXT && card.getMediaDescriptor() != null
									&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								Bitmap largeImage = ImageUtils.loadScaledBitmapFromUri(context, card.getMediaDescriptor(), -1);
								notification.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeImage));
							} else if (card.getMediaType() == MediaType.SEND_LOCATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								String url = LocationUtils.getStaticMapsUri(context, card.getLatitude(), card.getLongitude(),
										(int) context.getResources().getDimension(R.dimen.send_location_map_size), 16);
								Bitmap largeImage = ImageUtils.loadScaledBitmapFromUri(context, Uri.parse(url), -1);
								notification.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeImage));
							}

							showNotification(context, 62680, notification);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void generateNotificationForComment(Context context, CardComment comment) {
		if (comment != null && comment.getMediaType() != MediaType.EMOTICON && comment.getMediaType() != MediaType.LOVE_TAP) {
            // Don't respond to yourself
            CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(context);

			if (currentUser != null && !currentUser.equals(comment.getAuthor())) {
				// Only generate a Notification if we still have the related card in our database
				Cursor cursor = context.getContentResolver().query(Cards.CONTENT_URI, new String[]{ "id" },
						"id = ? AND isDeleted = 0",
						new String[]{ comment.getParentCardId() }, null);

                if (cursor != null && cursor.getCount() >= 1) {
                    cursor.close();

					String title = context.getString(R.string.notification_title_new_comment, comment.getAuthor().getNickname());
					String message;

					switch (comment.getMediaType()) {
						case TEXT:
                            message = comment.getTextContent();
							break;
						case PHOTO:
                            message = context.getString(R.string.notification_new_comment_photo);
							break;
						case VOICE:
                            message = context.getString(R.string.notification_new_comment_audio);
                            break;
                        case LOVE_TAP:
                            message = context.getString(R.string.notification_new_comment_heart,
                                    comment.getAuthor().getNickname());
                            break;
                        default:
                            return;
					}

                    saveNotification(context, 62684, comment.getId(), title, message);

					Intent resultIntent = getBasicResultIntent(context,
							"com.lanrodex.circus.notifications.ActionCommentNotification", 62684, new String[] { comment.getId() });
                    resultIntent.putExtra("ExtraFocussedCard", comment.getParentCardId());

                    Intent deleteIntent = getBasicDeleteIntent(context,
                            "com.lanrodex.circus.notifications.ActionCommentNotification", 62684,
                            new String[] { comment.getId() });

                    try {
                        cursor = getPreviousNotifications(context, 62684);

                        if (cursor != null && cursor.moveToFirst()) {
                            if (cursor.getCount() > 1) {
                                CabinNotification notification = buildInboxStyle(context, cursor,
                                        R.string.notification_multiple_comments, message, resultIntent, deleteIntent);
                                showNotification(context, 62684, notification);
                            } else {
                                CabinNotification notification = getBasicBuilder(context, comment.getAuthor(),
                                        title, message, resultIntent, deleteIntent);

                                if (comment.getMediaType() == MediaType.PHOTO && comment.getMediaDescriptor() != null
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    Bitmap largeImage = ImageUtils.loadScaledBitmapFromUri(context, comment.getMediaDescriptor(), -1);
                                    notification.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeImage));
                                }

                                showNotification(context, 62684, notification);
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }

                    Log.e(TAG, "Not generating comment notificaiton, no card in database with ID "
                            + comment.getParentCardId());
                }
            }
        }
    }

    public static void generateNotificationForReminder(Context context, Task reminder, Cache.TaskOperation taskOperation) {
        if (reminder != null) {
            CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(context);

            if (currentUser != null) {
                CircusUser user = reminder.getAuthor();
                String title;

                if(taskOperation == Cache.TaskOperation.Complete) {
                    // Don't notify myself
                    if (currentUser.equals(reminder.getCompletedBy())) return;

                    title = context.getString(R.string.notification_completed_reminder_title,
                            reminder.getCompletedBy().getNickname());
                    String assignee =  reminder.getFirstAssignee();
                    user = CircusService.INSTANCE.getUserFromId(context,assignee);
                } else if (taskOperation == Cache.TaskOperation.Delete){
                    String assignee = reminder.getFirstAssignee();

                    if (currentUser.equals(CircusService.INSTANCE.getUserFromId(context, assignee))) return;
                    CircusUser assigneeObj = CircusService.INSTANCE.getUserFromId(context, assignee);

                    if(assigneeObj == null) {
                        Log.w(TAG, "Could not notify of task deletion by missing user: " + assignee);
                        return;
                    }

                    title = context.getString(R.string.notification_deleted_reminder_title,
                            assigneeObj.getNickname());
                    user = assigneeObj;

                } else {
                    // Don't notify myself
                    if (currentUser.equals(reminder.getAuthor())) return;

                    title = context.getString(R.string.notification_assigned_reminder_title,
                            reminder.getAuthor().getNickname());
                }

                String message = reminder.getTextContent();

                saveNotification(context, 62681, reminder.getId(), title, message);

                Intent resultIntent = getBasicResultIntent(context,
                        "com.lanrodex.circus.notifications.ActionReminderNotification", 62681, new String[] { reminder.getId() });
                resultIntent.putExtra("ExtraFocussedReminder", reminder.getId());
                Intent deleteIntent = getBasicDeleteIntent(context,
                        "com.lanrodex.circus.notifications.ActionReminderNotification", 62681,
                        new String[] { reminder.getId() });
                Cursor cursor = null;

                try {
                    cursor = getPreviousNotifications(context, 62681);

                    if (cursor != null && cursor.moveToFirst()) {
                        // If we are already displaying more than one, or this will be greater than one, use the Inbox style
                        if (cursor.getCount() > 1) {
                            CabinNotification notification = buildInboxStyle(context, cursor,
                                    R.string.notification_multiple_tasks, message, resultIntent, deleteIntent);
                            showNotification(context, 62681, notification);
                        } else {
                            generateBasicNotification(context, 62681, user, title, message,
                                    resultIntent, deleteIntent);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    public static void generateNotificationForFreezeUser(Context context) {
        Intent resultIntent = new Intent(context, LoginActivity.class);
        resultIntent.setAction("com.lanrodex.circus.notifications.ActionFreezeNotification");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        generateBasicNotification(context, 62683, null,
                context.getString(R.string.notification_freeze_account_title),
                context.getString(R.string.notification_freeze_account_message), resultIntent, null);
    }

    public static void generateNotificationForAlert(Context context, Intent intent, String contentId) {
        if (intent != null && !TextUtils.isEmpty(contentId)) {
            String title = context.getString(R.string.notification_alert_title);
            String message = intent.getStringExtra("ExtraAlertText");
            saveNotification(context, 62682, contentId, title, message);

            Intent resultIntent = new Intent(intent);
            Intent deleteIntent = getBasicDeleteIntent(context, "com.lanrodex.circus.notifications.ActionAlertNotification",
                    62682, new String[] { contentId });
            Cursor cursor = null;

            try {
                cursor = getPreviousNotifications(context, 62682);

                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getCount() == 1) {
                        generateBasicNotification(context, 62682, null, title, message,
                                resultIntent, deleteIntent);
                    } else {
                        CabinNotification notification = buildInboxStyle(context, cursor,
                                R.string.notification_multiple_alerts, message, resultIntent, deleteIntent);
                        showNotification(context, 62682, notification);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static void sendAlertToPebble(Context context, String title, String body) {
        final String NOTIFICATION = "com.getpebble.action.SEND_NOTIFICATION";

        final Intent i = new Intent(NOTIFICATION);

        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        final JSONObject jsonData = new JSONObject(data);
        final String notificationData = new JSONArray().put(jsonData).toString();

        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", context.getResources().getString(R.string.app_name));
        i.putExtra("notificationData", notificationData);

        Log.d(TAG, "About to send a modal alert to Pebble: " + notificationData);
        context.sendBroadcast(i);
    }

    public static void sendAlertToWatch(Context context, String title, String body) {
        Intent intent = new Intent("com.samsung.accessory.intent.action.ALERT_NOTIFICATION_ITEM");
        String NOTIFICATION_PACKAGE_NAME = context.getPackageName();
        Long NOTIFICATION_TIME = System.currentTimeMillis();
        String NOTIFICATION_MAIN_TEXT = body;
        String NOTIFICATION_APP_ICON = context.getString(R.drawable.nav_icon_all_complete);
        intent.putExtra("NOTIFICATION_PACKAGE_NAME", NOTIFICATION_PACKAGE_NAME);
        intent.putExtra("NOTIFICATION_TIME", NOTIFICATION_TIME);
        intent.putExtra("NOTIFICATION_MAIN_TEXT", NOTIFICATION_MAIN_TEXT);
        intent.putExtra("NOTIFICATION_APP_ICON", NOTIFICATION_APP_ICON);

        Log.d(TAG, "Sending notification to Watch: ");
        context.sendBroadcast(intent);
    }

    private static class CabinNotification {
        final String title;
        final String message;
        final NotificationCompat.Builder builder;

        public CabinNotification(String title, String message, NotificationCompat.Builder builder) {
            this.title = title;
            this.message = message;
            this.builder = builder;
        }
    }
}
