/*
 * A chat that keeps its recipients as a set of user id strings and adds the author whenever the
 * recipients are read back. The constructor stamps the created and updated dates with the same
 * Date instance and starts with an empty set. addRecipient() returns this, so calls can be
 * chained. getRecipients() resolves each id to a user through CircusService, while
 * getRecipientsAsJson() emits the raw ids as a JSON array.
 */
package com.brarano.api.v1.model.impl;

import android.content.Context;

import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.Chat;
import com.brarano.api.v1.model.CircusService;
import com.brarano.api.v1.model.CircusUser;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * Default implementation of the base chat interface
 */
public class ChatImpl extends LocationBasedContentImpl implements Chat {
    private static final String TAG = ChatImpl.class.getSimpleName();

    protected CircusUser mLastUpdatedBy;
    /**
     * As a HashSet, adding the same id twice keeps one entry, and its iteration order is not
     * fixed.
     */
    protected HashSet<String> mRecipients;

    public ChatImpl(final String chatId, final CircusUser author, final MediaType type) {
        mId = chatId;
        mAuthor = author;
        mType = type;
        mCreatedDate = new Date();
        mUpdatedDate = mCreatedDate;
        mRecipients = new HashSet<>();
    }

    @Override
    public CircusUser getLastUpdatedBy() {
        return mLastUpdatedBy;
    }

    public void setLastUpdatedBy(final CircusUser updatedBy) {
        this.mLastUpdatedBy = updatedBy;
    }

    @Override
    public Collection<CircusUser> getRecipients(final Context context) {
        final HashSet<CircusUser> recipients = new HashSet<>();
        // With no recipients the result is empty and the author is not added. Otherwise the author
        // is included and ids that resolve to null are skipped.
        if ((mRecipients != null) && (mRecipients.size() != 0)) {
            // ensure the sender is considered a recipient
            recipients.add(mAuthor);

            for (final String recipient : mRecipients) {
                final CircusUser recipientUser = CircusService.INSTANCE
                        .getUserFromId(context, recipient);
                if (recipientUser != null) {
                    recipients.add(recipientUser);
                }
            }
        }

        return recipients;
    }

    @Override
    public Chat addRecipient(final String userId) {
        mRecipients.add(userId);
        return this;
    }

    @Override
    public String getRecipientsAsJson() {
        String json = null;
        if ((mRecipients != null) && (mRecipients.size() != 0)) {
            final JSONArray recipients = new JSONArray();
            boolean containsSender = false;
            for (final String recipient : mRecipients) {
                // The author's id is appended only when it is not already in the set. For example,
                // ids {a, b} from author c give an array holding a and b in set order, then c.
                if (mAuthor.getId().equals(recipient)) {
                    containsSender = true;
                }

                recipients.put(recipient);
            }

            // ensure the chat recipients include the author
            if (!containsSender) {
                recipients.put(mAuthor.getId());
            }

            json = recipients.toString();
        } else {
            // No recipients gives an empty string, not an empty JSON array.
            json = new String();
        }

        return json;
    }
}
