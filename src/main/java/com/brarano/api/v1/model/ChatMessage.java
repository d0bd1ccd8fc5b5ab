/*
 * A comment: location-based content that also carries its parent card's id.
 */
package com.brarano.api.v1.model;

public interface ChatMessage extends LocationBasedContent {

	public abstract String getParentCardId();
}
