package com.brarano.cabin.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Provides an application-wide cache that returns Typefaces. This cache will only have up to one
 * instance of a Typeface per application.
 *
 * See FontType for the paths of available fonts.
 */
public class FontCache {
    private static final String TAG = FontCache.class.getSimpleName();

    public enum FontType {
        RobotoThin("fonts/Roboto-Thin.ttf"),
        RobotoLight("fonts/Roboto-Light.ttf"),
        RobotoBold("fonts/Roboto-Bold.ttf"),
        RobotoMedium("fonts/Roboto-Medium.ttf"),
        RobotoRegular("fonts/Roboto-Regular.ttf");

        final String mLocation;
        FontType(String location) {
            mLocation = location;
        }

        public String getLocation() {
            return mLocation;
        }
    }

    /**
     * Holder class lazily creates the singleton on first getInstance, with thread safety from
     * class initialisation.
     */
    private static class FontCacheHolder {
        private static final FontCache INSTANCE = new FontCache();
    }

    public static FontCache getInstance() {
        return FontCacheHolder.INSTANCE;
    }

    protected Hashtable<FontType, Typeface> mCache;

    private FontCache() {
        mCache = new Hashtable<FontType, Typeface>();
    }

    /**
     * Get the Typeface
     * @param context a valid Context instance
     * @param font the font to retrieve
     * @return The Typeface for the requested font
     */
    public Typeface getFont(Context context, FontType font) {
        // Hashtable keeps each call synchronized, but two threads can both miss and load the same
        // font; the later put wins, so an instance may be replaced once.
        if (!mCache.containsKey(font)) {
            Log.d(TAG, "Instantiating typeface: " + font);
            // createFromAsset throws if the asset path is missing, and nothing is cached for that
            // font.
            Typeface loadedFont = Typeface.createFromAsset(context.getAssets(), font.getLocation());
            mCache.put(font, loadedFont);
        }
        return mCache.get(font);
    }
}
