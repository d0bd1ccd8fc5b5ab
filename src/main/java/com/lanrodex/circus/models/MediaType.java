/*
 * Lists the kinds of card content, each one tied to a layout resource id.
 */
package com.lanrodex.circus.models;

import com.brarano.cabin.R;

public enum MediaType {
    TEXT,
    PHOTO,
    VOICE,
    LOVE_TAP,
    EMOTICON,
    VIDEO,
    SEND_LOCATION,
    TASK_COMPLETE,
    TASK_ASSIGNED,
    STARTER_CARD,
    AUTO_GENERATED_CARD,
    WELCOME_NEW_MEMBER,
    LOW_BATTERY,
    ON_THE_MOVE,
    FAMILY_MOVEMENT,
    WALKING_DURATION,
    FAMILY_TASKS,
    FOURSQUARE,
    INSTAGRAM,
    UNKNOWN;

    /**
     * Every constant uses the no-argument constructor, so each one gets card_layout_default. The
     * int constructor would assign a different layout.
     */
    int layoutId = R.layout.card_layout_default;

    MediaType() {}

    MediaType(int layout) {
        layoutId = layout;
    }

    public int getLayoutId() { return layoutId; }
}
