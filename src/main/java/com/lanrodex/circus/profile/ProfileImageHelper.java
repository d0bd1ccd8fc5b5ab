/*
 * Makes default profile pictures by drawing one shared source image over a solid colour picked
 * from a six-colour palette by the email's hash. init decodes the source once and pre-renders one
 * tinted bitmap per palette colour. getShadedImage returns those cached bitmaps, while
 * getDefaultUncutImageFor renders a fresh bitmap on each call.
 */
package com.lanrodex.circus.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.brarano.cabin.R;
import com.lanrodex.circus.photos.ProfileDrawable;

public class ProfileImageHelper {
	
	private static final String TAG = ProfileImageHelper.class.getSimpleName();

	protected static int DEFAULT_PROFILE_IMAGE_COLOR = 0xff4d4d4d;
	protected static int[] DEFAULT_PROFILE_IMAGES = new int[]{
			DEFAULT_PROFILE_IMAGE_COLOR, // Gray
			0xff49a2b7,
			0xff89c43f,
			0xffd93e34,
			0xff4b2a39,
			0xffcc1f4a
	};
	
	protected Bitmap mSourceBitmap;
	protected Bitmap[] mShadedBitmaps;
	
	public static ProfileImageHelper getInstance() {
		return ProfileImageHelperHolder.INSTANCE;
	}
	
	public void init(Context context) {
		mSourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_default_cabin);
		// The array is assigned before any shadeImage call, so getSourceBitmap inside it sees a
		// non-null field and does not call init again, even when decoding returned null.
		mShadedBitmaps = new Bitmap[DEFAULT_PROFILE_IMAGES.length];
		
		for (int i = 0; i < DEFAULT_PROFILE_IMAGES.length; i++) {
			mShadedBitmaps[i] = shadeImage(context, DEFAULT_PROFILE_IMAGES[i]);
		}
	}

	public Bitmap getSourceBitmap(Context context) {
		
		if (mSourceBitmap == null && mShadedBitmaps == null) {
			init(context);
		}
		
		return mSourceBitmap;
	}
	
	public Drawable getDefaultImageFor(Context context, String email, boolean shouldCut) {
		Drawable drawable = new ProfileDrawable(context, getShadedImage(context, email), shouldCut);
		return drawable;
	}
	
	public Bitmap getDefaultUncutImageFor(Context context, String email) {
		return shadeImage(context, getTintColor(email));
	}

	protected Bitmap shadeImage(Context context, int tintColor) {
		Bitmap bitmap = null;
		
		Bitmap src = getSourceBitmap(context);

		if (src == null) {
			
			Log.w(TAG, "Source bitmap could not be loaded.");
			
		} else {
			
			Bitmap.Config config = src.getConfig();
			
			if (config == null) {
				
				Log.w(TAG, "Bitmap configuration could not be loaded.");
				// fall back to the untinted source image
				bitmap = src;
				
			} else {
				
				// Filling with the tint first and drawing the source on top lets the colour show
				// through the transparent parts of the source.
				bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(tintColor);
				canvas.drawBitmap(getSourceBitmap(context), 0f, 0f, null);
				
			}
		}
		
		return bitmap;
	}
	
	protected static int getTintColor(String email) {
		int tintColor;
		
		if (TextUtils.isEmpty(email)) {

			tintColor = DEFAULT_PROFILE_IMAGE_COLOR;

		} else {

			// abs is applied after the remainder because hashCode can be negative: a hash of -7
			// gives -7 % 6 = -1, so index 1. getShadedImage uses the same formula, so its cached
			// bitmap matches this colour.
			int index = Math.abs(email.hashCode() % DEFAULT_PROFILE_IMAGES.length);
			tintColor = DEFAULT_PROFILE_IMAGES[index];
		}
		
		return tintColor;
	}
	
	protected Bitmap getShadedImage(Context context, String email) {
		if (mShadedBitmaps == null) {
			init(context);
		}

		Bitmap tinted;
		
		if (TextUtils.isEmpty(email)) {

			tinted = mShadedBitmaps[0];
			
		} else {
			
			int index = Math.abs(email.hashCode() % DEFAULT_PROFILE_IMAGES.length);
			tinted = mShadedBitmaps[index];
			
		}

		return tinted;
	}
	
	/**
	 * The holder class creates the instance on the first getInstance call, and class
	 * initialization guarantees only one instance is made.
	 */
	private static class ProfileImageHelperHolder {
		private static final ProfileImageHelper INSTANCE = new ProfileImageHelper();
	}
}
