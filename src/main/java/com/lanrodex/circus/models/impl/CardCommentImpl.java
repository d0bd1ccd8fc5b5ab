/*
 * A comment on a card, holding the id of its parent card and pointing at the comments content URI.
 * The constructor stamps the creation and update times with the same current Date.
 */
package com.lanrodex.circus.models.impl;

import android.net.Uri;

import com.lanrodex.circus.models.CardComment;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.MediaType;
import com.lanrodex.circus.models.provider.CircusContentContract;

import java.util.Date;

public class CardCommentImpl extends LocationBasedContentImpl implements
		CardComment {
	private static final String TAG = CardCommentImpl.class.getSimpleName();

	protected String mParentCardId;

	public CardCommentImpl(String id, String parentCardId, CircusUser author,
			MediaType type) {
		mId = id;
		mParentCardId = parentCardId;
		mAuthor = author;
		mType = type;
		mCreatedDate = new Date();
		// Both fields refer to one Date instance, so a new comment's update time equals its
		// creation time.
		mUpdatedDate = mCreatedDate;
	}

	protected Uri getContentUri() {
		return CircusContentContract.Comments.CONTENT_URI;
	}

	@Override
	public String getParentCardId() {
		return mParentCardId;
	}
}
