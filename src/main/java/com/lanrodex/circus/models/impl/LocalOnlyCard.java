package com.lanrodex.circus.models.impl;

import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.MediaType;

/**
 * A card that is only stored locally.
 *
 */
public class LocalOnlyCard extends CardImpl {
    private static final String TAG = LocalOnlyCard.class.getSimpleName();

    /**
     * Marks the card local-only at construction; the flag lives in the base content class.
     */
    public LocalOnlyCard(String id, CircusUser who, MediaType mediaType) {
        super(id, who, mediaType);
        mLocalOnlyContent = true;
    }

}
