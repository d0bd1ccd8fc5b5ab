/*
 * Describes a chat: content with participants, an everyone-chat flag, ContentValues for storage,
 * and two key constants.
 */
package com.brarano.api.v2.model;

import android.content.ContentValues;

import java.util.List;

public interface CabinChat extends BaseCabinContentModel {

	public static final String ARGUMENT_CHAT = "ArgumentChat";
	public static final String EXTRA_CHAT = "ExtraChat";

	boolean isEveryoneChat();

	boolean hasParticipant(String userId);
	List<String> getParticipantIds();
	String getParticipantsAsString();

	ContentValues getContentValues();

}
