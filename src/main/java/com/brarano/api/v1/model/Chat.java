/*
 * Chat card: location-based content with recipients, which are added by id and read back as users
 * through a Context or as JSON.
 */
package com.brarano.api.v1.model;

import android.content.Context;

import java.util.Collection;

public interface Chat extends LocationBasedContent {

	public abstract Chat addRecipient(String recipientId);
	public abstract CircusUser getLastUpdatedBy();
	public abstract String getRecipientsAsJson();
	public abstract Collection<CircusUser> getRecipients(Context context);
}
