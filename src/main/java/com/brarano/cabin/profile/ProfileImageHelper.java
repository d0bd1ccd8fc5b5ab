/*
 * Builds default profile pictures by drawing one source image over a solid color chosen from a
 * fixed palette. A shared instance is created lazily and decodes the source and pre-shades one
 * bitmap per palette color on first use. The same email hash picks both the color and the matching
 * pre-shaded bitmap, so a given email always gets the same default picture.
 */
package com.brarano.cabin.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.brarano.cabin.photos.ProfileDrawable;

public class ProfileImageHelper {
    private static final String TAG = ProfileImageHelper.class.getSimpleName();
    protected static int DEFAULT_PROFILE_IMAGE_COLOR = 0xff4d4d4d;

    /**
     * Palette for default pictures; index 0 is used for empty emails.
     */
    protected static int[] DEFAULT_PROFILE_IMAGES = {
    		DEFAULT_PROFILE_IMAGE_COLOR,
    		0xff49a2b7,
    		0xff89c43f,
    		0xffd93e34,
    		0xff4b2a39,
    		0xffcc1f4a
    };
    protected static int[] DEFAULT_INVITED_PROFILE_COLORS = {
        0xff1ed2a5,
        0xfff15f60,
        0xff4b505a
    };
    protected Bitmap[] mShadedBitmaps;
	protected volatile Bitmap mSourceBitmap;
	
	/**
	 * The nested holder class is initialized on the first call to getInstance, so the instance is
	 * created lazily and only once.
	 */
	private static class ProfileImageHelperHolder {
        private static final ProfileImageHelper INSTANCE = new ProfileImageHelper();
    }

	public static ProfileImageHelper getInstance() {
        return ProfileImageHelperHolder.INSTANCE;
    }

	/**
	 * Decodes the source before shading, because shadeImage reads it back through getSourceBitmap.
	 */
	public void init(Context context) {
		mSourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_default_cabin);
		mShadedBitmaps = new Bitmap[DEFAULT_PROFILE_IMAGES.length];
		for (int i = 0; i < DEFAULT_PROFILE_IMAGES.length; i++) {
		    mShadedBitmaps[i] = shadeImage(context, DEFAULT_PROFILE_IMAGES[i]);
		}
	}

	public Bitmap getSourceBitmap(Context context) {
		// Initializes only when both fields are still null, which avoids re-entering init while
		// init itself is shading.
		if (mSourceBitmap == null && mShadedBitmaps == null)
		    init(context);
		return mSourceBitmap;
	}

	public Drawable getDefaultImageFor(Context context, String email, boolean shadowEnabled) {
		return new ProfileDrawable(context, getShadedImage(context, email), shadowEnabled);
	}
	
	public Drawable getDefaultImageForRemovedUser(Context context) {
		Drawable result = null;
		if (context != null) {
			if (mShadedBitmaps == null)
			    init(context);
			// Removed users always get the pre-shaded bitmap at index 3.
			result = new ProfileDrawable(context, mShadedBitmaps[3], false);
		}
		return result;
	}
	
	public Bitmap getDefaultUncutImageFor(Context context, String email) {
		return shadeImage(context, getTintColor(email));
	}
	
	/**
	 * Fills a new bitmap of the source's size with the tint and draws the source on top, so
	 * transparent parts of the source show the tint. If the source has no config, the unshaded
	 * source is returned.
	 */
	protected Bitmap shadeImage(Context context, int tintColor) {
		Bitmap bitmap = getSourceBitmap(context);
		Bitmap result = bitmap;
		
		if (bitmap == null) {
			Log.w(TAG, "Source bitmap could not be loaded.");
			result = null;
		} else {
			Bitmap.Config config = bitmap.getConfig();
			if (config == null) {
				Log.w(TAG, "Bitmap configuration could not be loaded.");
			} else {
				result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
				Canvas canvas = new Canvas(result);
				canvas.drawColor(tintColor);
				canvas.drawBitmap(getSourceBitmap(context), 0, 0, null);
			}
		}
		return result;
	}
	
	public static int getTintColor(String email) {
	    return TextUtils.isEmpty(email) ? DEFAULT_PROFILE_IMAGE_COLOR :
	        DEFAULT_PROFILE_IMAGES[Math.abs(email.hashCode() % DEFAULT_PROFILE_IMAGES.length)];
	}
    
	public static int getInvitedTintColor(String email) {
        return TextUtils.isEmpty(email) ?
                DEFAULT_INVITED_PROFILE_COLORS[0] :
                DEFAULT_INVITED_PROFILE_COLORS[Math.abs(email.hashCode() % DEFAULT_INVITED_PROFILE_COLORS.length)];
    }

    public Bitmap getShadedImage(Context context, String email) {
		if (mShadedBitmaps == null)
		    init(context);
		// Uses the same index rule as getTintColor, so the pre-shaded bitmap matches the color
		// that getTintColor reports.
		return TextUtils.isEmpty(email) ? mShadedBitmaps[0] :
            mShadedBitmaps[Math.abs(email.hashCode() % DEFAULT_PROFILE_IMAGES.length)];
	}
}
