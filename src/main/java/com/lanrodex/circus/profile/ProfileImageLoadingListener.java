/*
 * Sets the result of a profile photo load on an ImageView: a loaded bitmap is wrapped in a
 * ProfileDrawable with the shadow flag, while a null bitmap or a failed load falls back to the
 * default image that ProfileImageHelper gives for the stored email. The Context is held weakly, so
 * once it is collected neither callback touches the view.
 */
package com.lanrodex.circus.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.lanrodex.circus.photos.ProfileDrawable;

import java.lang.ref.WeakReference;

public class ProfileImageLoadingListener extends SimpleImageLoadingListener {
	private static final String TAG = ProfileImageLoadingListener.class
			.getSimpleName();

	/**
	 * Weak so a pending image load does not keep the Context alive; each callback checks get() for
	 * null before doing anything.
	 */
	protected WeakReference<Context> mContext;
	protected String mUserEmail;
	protected boolean mShadowEnabled;

	public ProfileImageLoadingListener(Context context, String userEmail) {
		this(context, userEmail, false);
	}

	public ProfileImageLoadingListener(Context context, String userEmail,
			boolean shadowEnabled) {
		mContext = new WeakReference<Context>(context);
		mUserEmail = userEmail;
		mShadowEnabled = shadowEnabled;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		Context context = mContext.get();
		if (loadedImage != null && context != null) {
			// The view handed to the listener must be an ImageView, or this cast throws.
			ImageView iv = ((ImageView) view);
			ProfileDrawable rounded = new ProfileDrawable(context, loadedImage,
					mShadowEnabled);

			iv.setImageDrawable(rounded);
		} else if (context != null) {
			Drawable defaultPhoto = ProfileImageHelper.getInstance()
					.getDefaultImageFor(context, mUserEmail, mShadowEnabled);

			// When the helper gives null, the view keeps whatever it was showing.
			if (defaultPhoto != null) {
				((ImageView) view).setImageDrawable(defaultPhoto);
			}
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		Log.d(TAG, "Could not load image: " + imageUri + " for reason: "
				+ failReason);

		Context context = mContext.get();
		if (context != null) {
			Drawable defaultPhoto = ProfileImageHelper.getInstance()
					.getDefaultImageFor(context, mUserEmail, mShadowEnabled);

			if (defaultPhoto != null) {
				((ImageView) view).setImageDrawable(defaultPhoto);
			}
		}
	}

}
