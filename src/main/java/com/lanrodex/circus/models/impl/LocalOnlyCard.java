/*
 * A ChatImpl that marks itself as local-only by setting mLocalOnlyContent to true once the
 * superclass constructor has run.
 */
package com.lanrodex.circus.models.impl;

import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.impl.ChatImpl;

/**
 * A card that is only stored locally.
 *
 */
public class LocalOnlyCard extends ChatImpl {
    private static final String TAG = LocalOnlyCard.class.getSimpleName();

    public LocalOnlyCard(String id, CircusUser who, MediaType mediaType) {
        super(id, who, mediaType);
        mLocalOnlyContent = true;
    }

}
