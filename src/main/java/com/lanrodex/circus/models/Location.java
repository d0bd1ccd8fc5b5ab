/*
 * A point given by latitude and longitude, with the time it was recorded, the provider that
 * produced it, and an id.
 */
package com.lanrodex.circus.models;

import java.util.Date;

/**
 * Contains a latitude and longitude, and when it was accurate.
 *
 */
public interface Location {
    /**
     * Each provider has a fixed integer, from 0 to 4, that getDbId returns.
     */
    public enum CircusLocationProvider {
        Unset(0),
        Unknown(1),
        LittleFluffy(2),
        PlayServices(3),
        SyncFromServer(4);

        protected int mDbId;

        CircusLocationProvider(int dbInt) {
            mDbId = dbInt;
        }

        public int getDbId() {
            return mDbId;
        }

        /**
         * Maps a stored integer back to a provider. The value 1, and any unlisted value such as 7
         * or -1, gives Unknown, so no input ever fails to map.
         */
        public static CircusLocationProvider getFromDbId(int dbId) {
            switch (dbId) {
                case 0:
                    return Unset;
                case 2:
                    return LittleFluffy;
                case 3:
                    return PlayServices;
                case 4:
                    return SyncFromServer;
                default:
                    return Unknown;
            }
        }
    }

    double getLatitude();
    double getLongitude();
    Date getUpdateTime();
    CircusLocationProvider getProvider();
    String getId();
}
