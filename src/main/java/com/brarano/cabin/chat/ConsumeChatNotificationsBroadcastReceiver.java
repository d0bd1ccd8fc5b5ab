/*
 * A receiver that stops the push notification for a new chat message when that message belongs to
 * the chat whose id it holds. It works by aborting the broadcast, which only has an effect on
 * ordered broadcasts. setChatId lets the same receiver follow a different chat.
 */
package com.brarano.cabin.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.api.v2.model.CabinChatMessage;
import com.brarano.cabin.gcm.PushDataParser;

/**
 * Aborts the broadcast of push messages for new messages in the chat with the given id.
 * 
 */
public class ConsumeChatNotificationsBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ConsumeChatNotificationsBroadcastReceiver.class.getSimpleName();
	protected String mChatCardId;

	public ConsumeChatNotificationsBroadcastReceiver(String chatCardId) {
		mChatCardId = chatCardId;
	}

	public ConsumeChatNotificationsBroadcastReceiver setChatId(String id) {
		mChatCardId = id;
		return this;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (context != null && intent != null) {
			// The push intent arrives wrapped inside this extra.
			Intent originalPushIntent = intent.getParcelableExtra("ExtraGcmIntent");

			if (originalPushIntent != null) {
				String type = originalPushIntent.getStringExtra("type");
				if ("NEW_CHAT_MESSAGE".equals(type)) {

					// While no chat id is set, no notification is consumed.
					if (!TextUtils.isEmpty(mChatCardId)) {
						CabinChatMessage newComment = PushDataParser.parseComment(context, originalPushIntent);

						if (mChatCardId.equals(newComment.getChatId())) {
							Log.d(TAG, "Consuming chat notification");

							abortBroadcast();
						}
					}
				}
			}
		}

	}

}
