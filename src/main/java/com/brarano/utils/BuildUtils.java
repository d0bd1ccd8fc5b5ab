package com.brarano.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utilities for dealing with SDK versions and other data related to builds.
 *
 */
public class BuildUtils {
    private static final String TAG = BuildUtils.class.getSimpleName();

    protected static final String REVISION_PROPERTY = "git.revision";

    protected static final String REVISION_FILE = "revision.properties";

    /** This build is a release build: the development-only paths stay off. */
    protected static final boolean DEBUG_BUILD = false;

    /**
     * Whether the current OS has Honeycomb or higher.
     *
     * @return true or false
     */
    public static boolean isHoneycombOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Whether the current OS has Honeycomb MR2 or higher.
     *
     * @return true or false
     */
    public static boolean isHoneycombMR2OrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Whether the current OS has Honeycomb MR1 or higher.
     *
     * @return true or false
     */
    public static boolean isHoneycombMR1OrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Whether the current OS has Ice Cream Sandwich or higher.
     *
     * @return true or false
     */
    public static boolean isIceCreamSandwhichOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Whether the current OS has any post-Gingerbread version.
     *
     * @return true or false
     */
    public static boolean isPostGingerbread() {
        return isHoneycombOrGreater();
    }

    /**
     * If this is a debug (development) build.
     *
     * @return True or false.
     */
    public static boolean isDebugBuild() {
        return DEBUG_BUILD;
    }

    /**
     * Given a <code>context</code>, we look for a {@value #REVISION_FILE} in the assets directory.
     * If present, it returns the value found for the {@value #REVISION_PROPERTY} property.
     *
     * @param context The {@linkplain Context} to use.
     * @return The git revision, or null if it could not be found.
     */
    public static String getBuildNumber(Context context) {
        String buildNumber = null;

        // A null context skips loading entirely and the method returns null without touching
        // assets.
        if (context != null) {
            InputStream is = null;
            Properties props = new Properties();

            try {
                is = context.getAssets().open(REVISION_FILE);
                // Any failure here, including a missing asset, is only logged; props stays empty
                // so the lookup below yields null.
                props.load(is);

                Log.d(TAG, "Loaded revision properties file.");
            } catch (Exception e) {
                Log.w(TAG, "Could not load revision properties file.", e);
            } finally {
                // The stream is null when open() itself threw, so there is nothing to close.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Not useful
                    }
                }
            }

            // Reached on both success and failure; an empty Properties gives the null default.
            buildNumber = props.getProperty(REVISION_PROPERTY, null);
        }

        return buildNumber;
    }
}
