/*
 * Holds app-wide constants in nested interfaces: URI scheme prefixes, a default maximum group
 * size, a session-expired broadcast action string and per-version settings. V1Preferences extends
 * BasePreferences, so any constant added there is inherited by it.
 */
package com.brarano;

public class Cabin {

    private static final String TAG = Cabin.class.getSimpleName();

    public static final String SCHEME_HTTP = "http://";
    public static final String SCHEME_FILE = "file://";
    public static final int DEFAULT_MAXIMUM_GROUP_SIZE = 20;

    public interface BaseBroadcasts {
        public static final String SESSION_EXPIRED = "com.brarano.cabin.SESSION_EXPIRED";
    }
    public interface BasePreferences {

    }

    public interface V1 {
        public static final int PASSWORD_MINIMUM_LENGTH = 4;

        public interface V1Broadcasts {
        }
        public interface V1Preferences extends BasePreferences {
            public static final boolean DATA_SHARE_REMINDERS_DEFAULT = true;
            public static final boolean DATA_LOCATION_TRACKING_DEFAULT = true;
        }
    }
    public interface V2 {
    }
}
