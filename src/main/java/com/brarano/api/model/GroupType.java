package com.brarano.api.model;

import android.text.TextUtils;
import android.util.Log;

/**
 * Enumeration for the group types.
 */
public enum GroupType {
    Family(1),
    Work(2),
    School(3),
    Friends(4),
    Runners(5),
    Lovers(6),
    Nerds(7),
    FitnessFreaks(8);

    private static final String TAG = GroupType.class.getSimpleName();
    /**
     * Fallback for any unknown name or server id, so bad input reads as Family rather than
     * failing.
     */
    public static final GroupType DEFAULT = GroupType.Family;

    protected int mServerId;

    GroupType(int serverId) {

        mServerId = serverId;
    }

    /**
     * Get the group type enum from the given string value.
     */
    public static GroupType fromValue(String type) {

        if (!TextUtils.isEmpty(type)) {

            for (GroupType groupType : GroupType.values()) {

                // Compares against the enum constant name, case sensitive, e.g. "FitnessFreaks".
                if (type.equals(groupType.toString())) {

                    return groupType;
                }
            }

            Log.w(TAG, "No group type found for: " + type);
            return DEFAULT;
        }

        return DEFAULT;
    }

    /**
     * Return the enumeration value from the given server id.
     */
    public static GroupType fromServerId(int serverId) {

        // Negative ids skip the search and go straight to DEFAULT; zero is searched but matches
        // nothing, since ids start at 1.
        if (serverId >= 0) {

            for (GroupType groupType : GroupType.values()) {

                if (groupType.getServerId() == serverId) {

                    return groupType;
                }
            }

            Log.w(TAG, "No group type found for server id : " + serverId);
            return DEFAULT;
        }

        return DEFAULT;
    }

    /**
     * Get the id used by the server to represent this
     * group type.
     */
    public int getServerId() {

        return mServerId;
    }
}
