/*
 * A chat message tied to the id of its parent card. The constructor sets that id once and stamps
 * the created and updated dates with the same Date instance.
 */
package com.brarano.api.v1.model.impl;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.ChatMessage;
import com.brarano.api.v1.model.CircusUser;

import java.util.Date;

/**
 * Default implementation of the {@linkplain com.brarano.api.v1.model.ChatMessage} interface
 */
public class ChatMessageImpl extends LocationBasedContentImpl implements ChatMessage {
    private static final String TAG = ChatMessageImpl.class.getSimpleName();

    /**
     * Only the constructor assigns it here.
     */
    protected String mParentCardId;

    public ChatMessageImpl(final String commentId, final String cardId, final CircusUser author,
                           final MediaType type) {
        mId = commentId;
        mParentCardId = cardId;
        mAuthor = author;
        mType = type;
        mCreatedDate = new Date();
        mUpdatedDate = mCreatedDate;
    }

    @Override
    public String getParentCardId() {
        return mParentCardId;
    }
}
