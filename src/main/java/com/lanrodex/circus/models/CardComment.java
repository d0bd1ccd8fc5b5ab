/*
 * Location-based content that also records the id of its parent card.
 */
package com.lanrodex.circus.models;

public interface CardComment extends LocationBasedContent {
    public String getParentCardId();
}
