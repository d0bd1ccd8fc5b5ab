package com.brarano.cabin.comments;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.cabin.FileUploadService;
import com.brarano.cabin.chat.ChatDisplayUtils;
import com.brarano.cabin.chat.ChatModelUtils;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.models.provider.CircusContentContract;
import com.brarano.cabin.models.provider.CircusMyLocationProvider;
import com.brarano.cabin.retrofit.RetrofitCabinChatMessageImpl;
import com.brarano.cabin.retrofit.ServerComment;
import com.brarano.cabin.sync.CabinChatMessageSynchronizer;
import com.brarano.cabin.sync.SynchronizeAction;
import com.brarano.cabin.users.CurrentUserHelper;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.utils.CursorUtils;

import java.util.Date;
import java.util.UUID;

/**
 * This service posts a comment to the provided chat ID: it stores the message locally as a dirty
 * "temp" row, updates the chat's last message and pushes it through the chat message
 * synchronizer.
 */
public class PostCommentService extends IntentService {
    public static final String TAG = PostCommentService.class.getSimpleName();

    public static final String EXTRA_PARENT_ID = "ExtraParentID";
    public static final String EXTRA_GROUP_ID = "ExtraGroupID";
    public static final String EXTRA_TEXT = "ExtraContent";
    public static final String EXTRA_MEDIA_URL = "ExtraMediaUrl";
    public static final String EXTRA_TYPE = "ExtraMediaType";
    public static final String EXTRA_MEDIA_FILE_NAME = "ExtraMediaFileName";
    public static final String EXTRA_ADDITIONAL_METADATA = "ExtraAdditionalMetadata";
    public static final String EXTRA_LATITUDE = "ExtraLatitude";
    public static final String EXTRA_LONGITUDE = "ExtraLongitude";
    public static final String EXTRA_INTENT = "ExtraIntent";
    public static final String EXTRA_DO_NOT_UPDATE_LOCATION = "ExtraIgnoreCurrentLocation";

    public static final String TEMP_ID_PREFIX = "temp";

    public PostCommentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "PostCommentIntent.onHandleIntent");
        String text = intent.getStringExtra(EXTRA_TEXT);
        String parentId = intent.getStringExtra(EXTRA_PARENT_ID);
        String url = intent.getStringExtra(EXTRA_MEDIA_URL);
        String mediaTypeString = intent.getStringExtra(EXTRA_TYPE);
        String mediaFileName = intent.getStringExtra(EXTRA_MEDIA_FILE_NAME);

        MediaType type;
        if(mediaTypeString != null) {
            // valueOf throws on an unknown name; a missing type falls back to TEXT.
            type = MediaType.valueOf(mediaTypeString);
        } else {
            type = MediaType.TEXT;
        }

        String additionalMetadata = intent.getStringExtra(EXTRA_ADDITIONAL_METADATA);
        Intent extrasIntent = intent.getParcelableExtra(EXTRA_INTENT);

        // Comments always get a new temp id; the synchronizer only creates "temp" messages.
        String id = TEMP_ID_PREFIX + UUID.randomUUID().toString();

        CircusUser currentUser = CircusService.INSTANCE.getCurrentUser(this);
        if (currentUser == null) {
            Log.w(TAG, "Could not post card as there is no current user.");
            return;
        }

        // The group comes with the intent or from the parent chat's row.
        String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
        Cursor c = null;
        if (TextUtils.isEmpty(groupId)) {
            try {
                c = getContentResolver().query(CircusContentContract.Chats.CONTENT_URI,
                        new String[]{"groupId"}, "id = ?", new String[]{parentId}, null);
                if (c != null && c.moveToFirst()) {
                    groupId = CursorUtils.safeGetString(c, "groupId");
                }
            } finally {
                CursorUtils.safeClose(c);
            }
        }

        // No chat named (a location sent to everybody): the group's everyone chat.
        if (TextUtils.isEmpty(parentId) && !TextUtils.isEmpty(groupId)) {
            ChatModelUtils.ChatDetails everyoneChat = ChatModelUtils.getEveryoneChat(this, groupId);
            parentId = everyoneChat != null ? everyoneChat.getId() : null;
        }

        ServerComment commentToInsert = new ServerComment();
        commentToInsert.id = id;
        commentToInsert.uid = currentUser.getId();
        commentToInsert.mediaType = type;
        commentToInsert.setLocalValues(parentId, groupId);

        if(text != null) {
            text = text.trim();
        }

        commentToInsert.title = text;

        // One instant for both dates: a message is written once and never edited.
        commentToInsert.createdAt = commentToInsert.updatedAt = new Date();

        if (!TextUtils.isEmpty(url)) {
            // check for uri's in the file uploads table.
            Uri mediaUri = Uri.parse(url);
            Uri updated = FileUploadService.getUpdatedUri(this, mediaUri, mediaFileName);
            if (!updated.equals(mediaUri)) {
                FileUploadService.deleteEntryFromTable(this, updated.toString());
            }
            commentToInsert.mediaUri = updated.toString();
        }

        if (!TextUtils.isEmpty(additionalMetadata)) {
            commentToInsert.additionalMetadata = additionalMetadata;
        }

        // A location sent with the comment (send location) wins over the stored one.
        if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
            double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
            double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
            if (LocationUtils.isValidLatLong(latitude, longitude)) {
                commentToInsert.location = new ServerComment.Location(latitude, longitude);
            }
        } else if (!intent.hasExtra(EXTRA_DO_NOT_UPDATE_LOCATION)) {
            // Tag the comment with the current user's location from the location provider, if valid.
            c = null;
            try {
                Uri displayLoc = CircusMyLocationProvider.Contract.CONTENT_URI;
                // The location is always the current user's, as the comment author is always the current
                // user.
                c = getContentResolver().query(displayLoc, null, null, new String[]{currentUser.getId()},
                        null);
                if (c != null && c.moveToFirst()) {
                    // Double.valueOf throws on null or non-numeric text, so a returned row must hold numeric
                    // coordinates.
                    double latitude = Double.valueOf(
                            CursorUtils.safeGetString(c, "latitude"));
                    double longitude = Double.valueOf(
                            CursorUtils.safeGetString(c, "longitude"));
                    if (LocationUtils.isValidLatLong(latitude, longitude)) {
                        commentToInsert.location = new ServerComment.Location(latitude, longitude);
                    }
                }
            } finally {
                CursorUtils.safeClose(c);
            }
        }

        Cache.QueryResult result = Cache.INSTANCE.insertOrUpdateMessage(this, commentToInsert,
                Cache.CacheUpdateOptions.LOCAL_INSERTION);
        boolean changed = result == Cache.QueryResult.UPDATED || result == Cache.QueryResult.INSERTED;
        if (changed) {
            // The parent chat now shows this comment as its last one, by its author.
            updateChatWithComment(this, new RetrofitCabinChatMessageImpl(commentToInsert));
        }

        // A supplied follow-up intent takes the place of the push below.
        if (extrasIntent != null) {
            startService(extrasIntent);
            Log.d(TAG, "Running changed intent: " + extrasIntent);
        } else if (changed) {
            // Messages whose media is still a local file wait for FileUploadService to push them.
            new CabinChatMessageSynchronizer(this).synchronize(SynchronizeAction.PUSH_DIRTY);
        }
    }

    /**
     * Sets the chat of the given comment to show it as its last message: summary text, author and
     * time. A comment by the current user also marks the chat as viewed.
     *
     * @return the number of chat rows updated, 1 when the chat is stored.
     */
    public static int updateChatWithComment(Context context, CabinChatMessage comment) {
        if (context == null || comment == null || TextUtils.isEmpty(comment.getChatId())) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("text", ChatDisplayUtils.getSummaryForComment(context, comment));
        values.put("LastUpdatedBy", comment.getAuthorId());
        values.put("updatedAt", comment.getUpdatedAt());
        if (comment.getAuthorId() != null
                && comment.getAuthorId().equals(CurrentUserHelper.getCurrentUserId(context))) {
            values.put("viewedDate", comment.getUpdatedAt());
        }
        return context.getContentResolver().update(CircusContentContract.Chats.CONTENT_URI, values,
                "id = ?", new String[]{comment.getChatId()});
    }
}
