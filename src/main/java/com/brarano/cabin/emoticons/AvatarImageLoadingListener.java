/*
 * Shows a loaded avatar bitmap in an ImageView, or a fallback when there is no bitmap. On success
 * the bitmap is wrapped in a ProfileDrawable, center-cropped and shown, and the optional no-avatar
 * view is hidden. A null bitmap or a failed load is handled the same way. If a no-avatar view was
 * given, the image view is hidden and that view is shown; otherwise the default empty drawable is
 * set. The context is held weakly, and once it has been collected neither callback touches any
 * view.
 */
package com.brarano.cabin.emoticons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brarano.cabin.R;
import com.brarano.cabin.photos.ProfileDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

public class AvatarImageLoadingListener extends SimpleImageLoadingListener {

	/**
	 * Fallback image, used only when no separate no-avatar view was supplied.
	 */
	protected static final int EMPTY_AVATAR_DRAWABLE = R.drawable.button_takephoto_press;
	private static final String TAG = AvatarImageLoadingListener.class
			.getSimpleName();
	/**
	 * A weak reference, so a pending load does not keep the context alive; the callbacks do
	 * nothing once it is cleared.
	 */
	protected WeakReference<Context> mContext;
	/**
	 * Null when the one-argument constructor is used, which selects the drawable fallback instead
	 * of swapping views.
	 */
	protected View mNoAvatarView;

	public AvatarImageLoadingListener(Context context) {
		mContext = new WeakReference<Context>(context);
	}

	/**
	 * This constructor allows displaying a different "empty" view if the avatar
	 * could not be loaded from the URL. Otherwise the default empty avatar
	 * drawable is displayed.
	 */
	public AvatarImageLoadingListener(Context context, View noAvatarView) {
		mContext = new WeakReference<Context>(context);
		mNoAvatarView = noAvatarView;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		Context context = mContext.get();
		if (loadedImage != null && context != null) {
			// The loader's view must be an ImageView, or this cast throws.
			ImageView iv = (ImageView) view;
			ProfileDrawable drawable = new ProfileDrawable(context, loadedImage,
					false);
			iv.setImageDrawable(drawable);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Made visible again because the failure paths below set it to GONE.
			iv.setVisibility(View.VISIBLE);
			if (mNoAvatarView != null) {
				mNoAvatarView.setVisibility(View.GONE);
			}
		} else if (context != null) {
			// A completed load with a null bitmap gets the same fallback as onLoadingFailed.
			if (mNoAvatarView != null) {
				((ImageView) view).setVisibility(View.GONE);
				mNoAvatarView.setVisibility(View.VISIBLE);
			} else {
				((ImageView) view).setImageDrawable(context.getResources()
						.getDrawable(EMPTY_AVATAR_DRAWABLE));
			}
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		Log.d(TAG, "Could not load avatar: " + imageUri + " for reason: " + failReason);
		Context context = mContext.get();
		// Unlike onLoadingComplete, a null view is also checked here before casting.
		if (context != null && view != null) {
			if (mNoAvatarView != null) {
				((ImageView) view).setVisibility(View.GONE);
				mNoAvatarView.setVisibility(View.VISIBLE);
			} else {
				((ImageView) view).setImageDrawable(context.getResources()
						.getDrawable(EMPTY_AVATAR_DRAWABLE));
			}
		}
	}
}
