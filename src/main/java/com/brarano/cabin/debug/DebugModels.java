/*
 * Debug model holders; the nested reminder subclass builds a CabinReminderImpl without any server
 * data.
 */
package com.brarano.cabin.debug;

import com.brarano.api.v2.model.impl.CabinReminderImpl;

import java.util.UUID;

import org.json.JSONObject;

public class DebugModels {
    private static final String TAG = DebugModels.class.getSimpleName();

    public static class DebugCabinReminder extends CabinReminderImpl {
        public DebugCabinReminder(String reminder, String authorId) {
            // Starts from an empty JSON object, then sets the inherited fields directly: a random
            // UUID id, both timestamps at now, and the given text and author.
            super(new JSONObject());
            mId = UUID.randomUUID().toString();
            mCreatedAt = System.currentTimeMillis();
            mUpdatedAt = System.currentTimeMillis();
            mText = reminder;
            mAuthorId = authorId;
        }
    }
}
