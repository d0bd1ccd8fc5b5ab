package com.lanrodex.circus.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Caches typefaces loaded from the app's assets.
 *
 */
public class FontCache {
    private static final String TAG = FontCache.class.getSimpleName();

    public static enum FontType {
        RobotoLight("fonts/Roboto-Light.ttf"), RobotoBold("fonts/Roboto-Bold.ttf"), RobotoMedium("fonts/Roboto-Medium.ttf"),
        RobotoRegular("fonts/Roboto-Regular.ttf");

        final String mLocation;

        FontType(String location) {
            mLocation = location;
        }

        public String getLocation() {
            return mLocation;
        }
    }

    // Prevent instance creation
    private FontCache() {
    }

    /**
     * Hashtable is synchronized per call, but the check-then-put in getFont is not atomic, so two
     * threads may both create a typeface.
     */
    protected Hashtable<FontType, Typeface> mCache = new Hashtable<FontCache.FontType, Typeface>();

    /**
     * Singleton instance private holder class.
     *
     */
    private static class FontCacheHolder {
        /**
         * Holder idiom: the instance is created on first getInstance() call, with class loading
         * giving thread safety.
         */
        private static final FontCache INSTANCE = new FontCache();
    }

    /**
     * Gets a static instance of FontCache instance.
     *
     * @return A FontCache instance.
     */
    public static FontCache getInstance() {
        return FontCacheHolder.INSTANCE;
    }

    /**
     * Retrieves the requested font for the given <code>context</code>, either from the assets or the in-memory cache.
     *
     * @param context The {@linkplain Context} for which to retrieve a font.
     * @param fontType The requested {@linkplain FontType}.
     *
     * @return The requested {@link Typeface}.
     */
    public Typeface getFont(Context context, FontType fontType) {
        // Only the first call per type reads the asset; later calls return the same Typeface for
        // any context.
        if (!mCache.containsKey(fontType)) {
            Log.d(TAG, "Instantiating typeface: " + fontType);

            mCache.put(fontType, Typeface.createFromAsset(context.getAssets(), fontType.getLocation()));
        }

        return mCache.get(fontType);
    }
}
