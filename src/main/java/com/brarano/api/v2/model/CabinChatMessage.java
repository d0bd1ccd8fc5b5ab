/*
 * Describes a chat message, linked to its chat by ID, plus an update-time comparator.
 */
package com.brarano.api.v2.model;

import android.content.ContentValues;

import java.util.Comparator;

public interface CabinChatMessage extends BaseCabinContentModel {

	String getChatId();

	ContentValues getContentValues();

	class OrderedMessageComparator implements Comparator<CabinChatMessage> {
		@Override
		public int compare(CabinChatMessage lhs, CabinChatMessage rhs) {
			// Sorts ascending by getUpdatedAt: 5 versus 9 gives -1, and equal times give 0.
			return lhs.getUpdatedAt() < rhs.getUpdatedAt() ? -1 : lhs.getUpdatedAt() > rhs.getUpdatedAt() ? 1 : 0;
		}
	}

}
