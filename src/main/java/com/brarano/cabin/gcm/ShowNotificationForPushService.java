/*
 * Turns a forwarded push intent into a notification on the IntentService worker thread.
 * ShowNotificationForPushReceiver wraps the original push intent in an extra. onHandleIntent
 * unwraps it and dispatches on its "type" extra, and a finally block releases the receiver's wake
 * lock even on early return or exception. Task and comment payloads go through PushDataParser, and
 * invites through a Gson instance with a custom Date adapter. The remaining types read plain
 * string extras or none before calling the matching NotificationUtils method.
 */
package com.brarano.cabin.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.api.v2.model.CabinReminder;
import com.brarano.cabin.models.Cache;
import com.brarano.cabin.retrofit.CabinDateTypeAdapter;
import com.brarano.cabin.retrofit.MyInvite;
import com.brarano.cabin.utils.NotificationUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;

/**
 * Service class that generates notifications from GCM payload.
 *
 */
public class ShowNotificationForPushService extends IntentService {

    private static final String TAG = ShowNotificationForPushService.class.getSimpleName();
    /**
     * Built once per service instance with CabinDateTypeAdapter handling Date fields; in this
     * class it decodes only the "invite" extra.
     */
    protected Gson mGson;

    public ShowNotificationForPushService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new CabinDateTypeAdapter())
                .create();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }

            // The extra holds the push intent as forwarded by the receiver, so its extras are the
            // raw push fields read below.
            Intent gcmIntent = intent.getParcelableExtra(ShowNotificationForPushReceiver.EXTRA_GCM_INTENT);
            if (gcmIntent == null) {
                Log.w(TAG, "No push intent provided.  Nothing to process.");
                return;
            }
            handleNotificationForPush(gcmIntent);
        }
        finally {
            // Release the wake lock provided by the BroadcastReceiver.
            ShowNotificationForPushReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * A missing or unknown "type" matches no branch, so no notification is shown. Parser results
     * are passed on without a null check, so NotificationUtils can receive null when a payload is
     * absent or malformed.
     */
    protected void handleNotificationForPush(Intent intent) {
        String messageType = intent.getStringExtra("type");

        // Finished tasks pass the Complete operation, assigned and changed tasks pass null, and
        // deletions pass Delete with the reminder built by parseDeletedTask.
        if("TASK_FINISHED".equals(messageType)) {
            CabinReminder task = PushDataParser.parseTask(this, intent);
            NotificationUtils.generateNotificationForReminder(this, task, Cache.TaskOperation.Complete);
        }
        else if ("TASK_ASSIGNED".equals(messageType)) {
            CabinReminder task = PushDataParser.parseTask(this, intent);
            NotificationUtils.generateNotificationForReminder(this, task, null);
        }
        else if ("TASK_CHANGED".equals(messageType)) {
            CabinReminder task = PushDataParser.parseTask(this, intent);
            NotificationUtils.generateNotificationForReminder(this, task, null);
        }
        else if("TASK_DELETED".equals(messageType)) {
            CabinReminder deletedTask = PushDataParser.parseDeletedTask(this, intent);
            NotificationUtils.generateNotificationForReminder(this, deletedTask, Cache.TaskOperation.Delete);
        }
        else if("NEW_CHAT_MESSAGE".equals(messageType)) {
            CabinChatMessage chatMessage = PushDataParser.parseComment(this, intent);
            NotificationUtils.generateNotificationForComment(this, chatMessage);
        }
        else if ("WELCOME_NEW_MEMBER".equals(messageType)) {
            String newUserNickname = intent.getStringExtra("nickname");
            NotificationUtils.generateNotificationForNewUser(this, newUserNickname);
        }
        else if ("FROZEN_ACCOUNT".equals(messageType)) {
            NotificationUtils.generateNotificationForFreezeUser(this);
        }
        else if ("REMOVED_USER".equals(messageType)) {
            NotificationUtils.generateNotificationForRemovedUser(this);
        }
        else if ("UPGRADE_AVAILABLE".equals(messageType)) {
            // no notification is shown for upgrade pushes
        }
        else if("PROMO_MESSAGE".equals(messageType)) {
            String message = intent.getStringExtra("message");
            String subtext = intent.getStringExtra("subtext");
            String iconUri = intent.getStringExtra("iconUri");
            NotificationUtils.generateNotificationForPromotion(this, message, subtext, iconUri);
        } else if("NEW_INVITE".equals(messageType)) {
            String inviteJson = intent.getStringExtra("invite");
            // Gson returns null for a null invite string, so a missing or unparsable invite
            // shows nothing.
            MyInvite myInvite;
            try {
                myInvite = mGson.fromJson(inviteJson, MyInvite.class);
            } catch (JsonParseException e) {
                Log.w(TAG, "Could not parse invite.", e);
                // Returning here still runs the finally in onHandleIntent, so the wake lock is
                // released.
                return;
            }
            // An invite without a group has no name to show, so it is treated like a missing
            // invite.
            if (myInvite == null || myInvite.group == null) {
                Log.w(TAG, "No invite provided.  Nothing to process.");
                return;
            }
            NotificationUtils.generateNotificationForNewInvite(this, myInvite.group.name);
        }
    }
}
