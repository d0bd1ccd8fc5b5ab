package com.brarano.cabin.emoticons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v1.model.Avatar;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v1.model.impl.AvatarMetadata;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.R;
import com.brarano.cabin.models.impl.StickerMetadata;
import com.brarano.cabin.utils.ImageUtils;
import com.brarano.utils.BuildUtils;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Allows rendering of and interactions with emoticons/sticker. Currently this
 * includes avatars and "backend" served emoticons.
 */
public class EmoticonHelper {

	protected Context mContext;
	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mDisplayOptions;
	protected MemoryCacheAware<String, Bitmap> mMemoryCache;
	protected int mAvatarDiameter;
	protected Drawable mEmoticonDrawable;
	protected int mMaxPhotoWidth;
	protected int mMaxPhotoHeight;

	/**
	 * @param maxWidth
	 *            : this is used so that photos/stickers/etc are constrained to
	 *            accommodate the screen properly
	 * @param maxHeight
	 *            : this is used so that photos/stickers/etc are constrained to
	 *            accommodate the screen properly
	 */
	public EmoticonHelper(final Context context, ImageLoader imageLoader,
			int maxWidth, int maxHeight) {

		mContext = context;
		mImageLoader = imageLoader;
		mDisplayOptions = CircusApplication
				.getDefaultDisplayOptionsBuilder()
				.displayer(
						new FadeInBitmapDisplayer(context.getResources()
								.getInteger(
										android.R.integer.config_shortAnimTime)))
				.build();
		mMemoryCache = mImageLoader.getMemoryCache();

		mAvatarDiameter = context.getResources().getDimensionPixelSize(
				R.dimen.avatar_comment_diameter);
		mEmoticonDrawable = context.getResources()
				.getDrawable(R.drawable.love_tap);

		mMaxPhotoWidth = maxWidth;
		mMaxPhotoHeight = maxHeight;
	}

	/**
	 * A cached bitmap that is not recycled is shown at once, skipping the loader and its fade-in;
	 * the cache key depends on the view's target size.
	 */
	protected void loadImage(String uri, ImageView iv,
			ImageLoadingListener listener) {
		ImageSize size = ImageUtils.getImageSizeScaleTo(iv);
		String memoryCacheKey = MemoryCacheUtil.generateKey(uri, size);
		Bitmap bmp = mMemoryCache.get(memoryCacheKey);
		if (bmp != null && !bmp.isRecycled()) {
			iv.setImageBitmap(bmp);
		} else {
			if (listener != null) {
				mImageLoader.displayImage(uri, iv, listener);
			} else {
				mImageLoader.displayImage(uri, iv, mDisplayOptions);
			}
		}
		// The uri is tagged on the view even when the bitmap came from the cache.
		iv.setTag(uri);
	}

	@SuppressLint("NewApi")
	protected void resizeImageView(ImageView iv, int widthPx, int heightPx) {
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		if (heightPx > 0) {
			// set the Height
			int adjHeight = heightPx;
			adjHeight = Math.min(mMaxPhotoHeight, adjHeight);

			// set the Width, Height at the same scale. Adjusted for the screen
			// Height.
			int adjWidth = widthPx;
			if (mMaxPhotoHeight < heightPx) {
				// Example: with 400x800 and a maximum height of 600, the width becomes 300.
				adjWidth = (int) ((float) widthPx * mMaxPhotoHeight / heightPx);
			}

			// If the width is still too wide, the height is scaled by the width ratio and capped
			// again; the width falls back to WRAP_CONTENT.
			if (mMaxPhotoWidth < adjWidth) {
				float dimensionsRatio = (float) mMaxPhotoWidth / widthPx;
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				adjHeight = (int) (heightPx * dimensionsRatio);
				adjHeight = Math.min(mMaxPhotoHeight, adjHeight);

				lp.height = adjHeight;
			} else {
				lp.width = adjWidth;
				if (BuildUtils.isPostGingerbread()) {
					// setRight/setBottom apply the new size before the next layout pass; these
					// calls exist only on post-Gingerbread platforms.
					iv.setRight(iv.getLeft() + lp.width);
				}
			}

			lp.height = adjHeight;

			if (BuildUtils.isPostGingerbread()) {
				iv.setBottom(iv.getTop() + lp.height);
			}
		}
	}

	/**
	 * Parses the given metadata and displays the matching sticker or avatar.
	 * 
	 * @param metadata
	 *            : the metadata JSON describing the emoticon
	 * @param iv
	 *            : The ImageView for emoticon such as stickers or avatars
	 * @param tv
	 *            : The TextView that displays an avatars type. This value can
	 *            be null.
	 */
	public void displayEmoticon(Resources resources, String metadata,
			ImageView iv, TextView tv) {
		// parse the metadata
		LocationBasedContent.AdditionalMetadata parsedMetadata = null;
		// Empty metadata skips parsing and falls through to the default emoticon drawable.
		if (!TextUtils.isEmpty(metadata)) {
			parsedMetadata = ModelFactory.INSTANCE.parseMetadata(metadata);
		}

		// This when loading a legacy built in sticker.
		if (parsedMetadata instanceof StickerMetadata) {

			StickerMetadata emoticon = (StickerMetadata) parsedMetadata;
			if (emoticon.getEmoticon() != StickerMetadata.Sticker.UnsupportedSticker) {
				int iconId = emoticon.getEmoticon().getIconId();
				// Built-in stickers with no resource id (zero or less) leave the view unchanged.
				if (iconId > 0) {
					iv.setImageDrawable(resources.getDrawable(iconId));
				}

			} else if (!TextUtils.isEmpty(emoticon.getDownloadUrl())) {
				// load an externally hosted sticker
				loadImage(emoticon.getDownloadUrl(), iv, null);
			} else {
				// we have an Unsupported Emoticon, so display the default.
				iv.setImageDrawable(resources
						.getDrawable(StickerMetadata.Sticker.HeartDefault.getIconId()));
			}

			// this when loading an avatar
		} else if (parsedMetadata instanceof AvatarMetadata) {

			AvatarMetadata avatarMetadata = (AvatarMetadata) parsedMetadata;
			if (avatarMetadata.getAvatar().getMedia() != null) {
				// Avatars are drawn as a square of the avatar comment diameter.
				resizeImageView(iv, mAvatarDiameter, mAvatarDiameter);
				mImageLoader.displayImage(avatarMetadata.getAvatar().getMedia()
						.toString(), iv, new AvatarImageLoadingListener(
						mContext));
			}

			// The type label is shown only when a TextView is given and the type is known;
			// otherwise it is left as it was.
			if (tv != null
					&& avatarMetadata.getAvatar().getType() != Avatar.AvatarType.Unknown) {
				tv.setText(resources.getString(avatarMetadata.getAvatar()
						.getType().getNameId()));
				tv.setVisibility(View.VISIBLE);
			}
			// The value for this card item could not be parsed for some reason.
			// The user will see the default emoticon drawable instead.
		} else {
			iv.setImageDrawable(mEmoticonDrawable);
		}
	}
}
