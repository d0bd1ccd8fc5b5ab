/*
 * Holds the app's custom permission names as string constants for use from code.
 */
package com.brarano.cabin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brarano.cabin.permission.C2D_MESSAGE";

        public static final String MAPS_RECEIVE = "com.brarano.cabin.permission.MAPS_RECEIVE";
    }
}
