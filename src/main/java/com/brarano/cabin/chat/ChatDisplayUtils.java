package com.brarano.cabin.chat;

import android.content.Context;
import android.text.TextUtils;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.CabinUser;
import com.brarano.cabin.R;

import java.util.List;

/**
 * Display strings for chats: the sent-location line, the list of recipients and the one-line
 * summary of a message shown as a chat's last message.
 */
public class ChatDisplayUtils {

    private static final String TAG = ChatDisplayUtils.class.getSimpleName();

    /**
     * The line shown for a sent location, e.g. "Ann is here right now". Without a nickname the
     * line has no name in it.
     */
    public static String getSendLocationText(Context context, String nickname, SendLocationMetadata metadata) {
        SendLocationMetadata.Message message = metadata != null ? metadata.getMessage() : null;
        // No metadata, or metadata without a message, gives the generic location-sent line.
        if (message == null) {
            return context.getString(R.string.chat_location_sent);
        }
        boolean named = !TextUtils.isEmpty(nickname);
        // The named strings take the nickname as their format argument.
        switch (message) {
            case HereRightNow:
                return named ? context.getString(R.string.send_location_here_now, nickname)
                        : context.getString(R.string.chat_location_here_now);
            case BeThereIn15:
                return named ? context.getString(R.string.send_location_15mins, nickname)
                        : context.getString(R.string.chat_location_15mins);
            // Every other message value gets the running-late wording.
            default:
                return named ? context.getString(R.string.send_location_late, nickname)
                        : context.getString(R.string.chat_location_late);
        }
    }

    /**
     * Nicknames joined as "Ann", "Ann and Bob" or "Ann, Bob and Cy".
     */
    public static String getStringForRecipients(Context context, List<CabinUser> recipients) {
        // A null or empty list gives "".
        String result = "";
        if (recipients != null) {
            for (int i = 0; i < recipients.size(); i++) {
                String name = recipients.get(i).getNickname();
                // For [Ann, Bob, Cy]: i=0 gives "Ann", i=1 gives "Ann, Bob", and i=2 joins "Ann,
                // Bob" and "Cy" with the "and" string. A single recipient only takes the i == 0
                // branch, as it is checked first.
                if (i == 0) {
                    result = name;
                } else if (i == recipients.size() - 1) {
                    result = context.getString(R.string.chat_recipients_and, result, name);
                } else {
                    result = result + ", " + name;
                }
            }
        }
        return result;
    }

    public static String getSummaryForComment(Context context, CabinChatMessage comment) {
        String text = comment.getText();
        // Location summaries use the unnamed line. Without SendLocationMetadata the message falls
        // back to its own text.
        if (comment.getType() == MediaType.SEND_LOCATION && comment.getMetadata() instanceof SendLocationMetadata) {
            text = getSendLocationText(context, null, (SendLocationMetadata) comment.getMetadata());
        }
        return getSummaryForComment(context, comment.getType(), text);
    }

    /**
     * The text itself for text and location messages, a short description for media.
     */
    public static String getSummaryForComment(Context context, MediaType type, String text) {
        if (type == MediaType.PHOTO) {
            return context.getString(R.string.notification_new_comment_photo);
        } else if (type == MediaType.VOICE) {
            return context.getString(R.string.notification_new_comment_audio);
        } else if (type == MediaType.EMOTICON) {
            return context.getString(R.string.chat_summary_sticker);
        }
        // Never returns null; null text becomes "".
        return text != null ? text : "";
    }
}
