/*
 * Builds the default card view from the current cursor row, showing author, message text, relative
 * time, location and an optional image. initializeLayout must run first: it looks up and caches
 * the child views, the photo height cap and the image display options that doPopulateView later
 * reads. doPopulateView fills in the text, sizes the image from any photo metadata, and starts an
 * asynchronous image load. The load callbacks then hide the progress bar and reveal the image and
 * overlay. Subclasses can change the image source and overlay through getImageUrl and
 * getImageOverlay.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanrodex.circus.CircusApplication;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.PhotoMetadata;
import com.lanrodex.circus.utils.CursorUtils;

public class DefaultCardViewDecorator extends AbstractCardViewDecorator
	implements CardViewDecorator {

    private static final String TAG = DefaultCardViewDecorator.class
	    .getSimpleName();

    protected TextView mCardAuthorView;
    protected TextView mCardDateTime;
    protected TextView mCardLocation;
    protected TextView mCardTitleView;
    protected RelativeLayout mCardImageHolder;
    protected ImageView mCardImage;
    protected ProgressBar mImageProgress;
    protected View mCardView;
    /**
     * Pixel cap on the image height, read from a dimension resource. doPopulateView clamps the
     * metadata height to it.
     */
    private int mMaxPhotoHeight;
    /**
     * Built once per layout so that every image load in doPopulateView shares the same fade-in
     * displayer.
     */
    private DisplayImageOptions mDisplayImageOptions;

    @Override
    protected void initializeLayout(Context context, ViewGroup container) {

	LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// With a non-null container, inflate attaches the layout to it and returns the container
	// itself, so mCardView and every lookup below are rooted at the container.
	mCardView = (View) inflater.inflate(R.layout.card_layout_default, container);
	mCardAuthorView = (TextView) mCardView.findViewById(R.id.card_author);
	mCardDateTime = (TextView) mCardView.findViewById(R.id.card_time);
	mCardLocation = (TextView) mCardView.findViewById(R.id.card_location);
	mCardTitleView = (TextView) mCardView.findViewById(R.id.card_title);
	mCardImageHolder = (RelativeLayout) mCardView
		.findViewById(R.id.card_image_holder);
	mCardImage = (ImageView) mCardView.findViewById(R.id.card_image);
	
	// Reads mViewInfo, which is inherited, so it must be set before initializeLayout is called.
	mCardImage.setOnClickListener(mViewInfo.imageClickListener);
	mImageProgress = (ProgressBar) mCardView
		.findViewById(R.id.image_loading_progress);
	// getDimension returns pixels as a float, and the cast truncates it; for example, 240.7
	// becomes 240.
	mMaxPhotoHeight = (int) context.getResources().getDimension(
		R.dimen.card_max_photo_height);
	// The fade-in takes the platform's short animation duration.
	mDisplayImageOptions = CircusApplication.getDefaultDisplayOptionsBuilder().displayer(
		new FadeInBitmapDisplayer(context.getResources().getInteger(
			android.R.integer.config_shortAnimTime))).build();
    }

    /**
     * If there are any recipients, the card is private: the author's nickname goes through the
     * possessive helper and is rendered from HTML. Otherwise the plain nickname is shown. A null
     * view or null author leaves the text unchanged.
     */
    protected void populateAuthor(Context context) {
	if (mCardAuthorView != null && mAuthor != null) {
	    if(mRecipients != null && mRecipients.size() > 0) {
		mCardAuthorView.setText(Html.fromHtml(context
			.getString(R.string.card_author_private, DecoratorUtils
				.createPossessiveOfName(mAuthor.getNickname()))));
	    }else {
		mCardAuthorView.setText(mAuthor.getNickname());
	    }
	}
    }

    /**
     * The raw mediaDescriptor column value is used as the image URL. An empty value means
     * doPopulateView shows no image.
     */
    protected String getImageUrl(Context context) {
	return mCursor.getString(mCursor
		.getColumnIndex("mediaDescriptor"));
    }

    /**
     * Returning null means no overlay is revealed when an image finishes loading.
     */
    protected View getImageOverlay() {
	return null;
    }

    @Override
    protected View doPopulateView(Context context) {

	populateAuthor(context);

	String message = CursorUtils.safeGetString(mCursor,
		"textContent");
	if (!TextUtils.isEmpty(message)) {
	    mCardTitleView.setText(message);
	    mCardTitleView.setVisibility(View.VISIBLE);
	}
	// A missing createdAt defaults to 0, so the span is measured from the epoch.
	long createdAt = CursorUtils.safeGetLong(mCursor,
		"createdAt", 0);
	// A minimum resolution of 1000 ms lets recent posts read in seconds, for example "30 seconds
	// ago".
	mCardDateTime.setText(DateUtils.getRelativeTimeSpanString(createdAt,
		System.currentTimeMillis(), 1000));

	// The location divider is hidden when no location string was shown. Nothing here makes it
	// visible again.
	if (!populateLocationString(context, mCursor, mCardLocation)) {
	    mCardView.findViewById(R.id.card_info_location_divider)
		    .setVisibility(View.GONE);
	}

	// The tag stays null until a load succeeds and the callback stores the URI, so a non-null tag
	// marks a loaded image.
	mCardImage.setTag(null);
	String image = getImageUrl(context);

	if (!TextUtils.isEmpty(image)) {
	    mCardImageHolder.setVisibility(View.VISIBLE);
	    String meta = CursorUtils.safeGetString(mCursor,
		    "additionalMetadata");
	    // Only PhotoMetadata with a positive height changes the image size. Any other metadata
	    // keeps the layout's own height.
	    if (!TextUtils.isEmpty(meta)
		    && ModelFactory.INSTANCE.parseMetadata(meta) instanceof PhotoMetadata) {
		PhotoMetadata photoMetadataObj = (PhotoMetadata) ModelFactory.INSTANCE
			.parseMetadata(meta);
		int height = photoMetadataObj.getHeight();
		if (height > 0) {
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCardImage
			    .getLayoutParams();
		    // For example, a height of 1200 with a cap of 400 becomes 400, while 300 stays 300.
		    height = (height > mMaxPhotoHeight) ? mMaxPhotoHeight
			    : height;
		    params.height = height;
		    mCardImage.setLayoutParams(params);
		}
	    }
	    ImageLoader.getInstance().displayImage(image, mCardImage,
		    mDisplayImageOptions,
		    new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri,
				View view, Bitmap loadedImage) {
			    super.onLoadingComplete(imageUri, view, loadedImage);

			    // The image and overlay are made visible only when a bitmap arrived. The progress
			    // bar is hidden in every case.
			    if (loadedImage != null) {
				view.setVisibility(View.VISIBLE);
				if (getImageOverlay() != null) {
				    getImageOverlay().setVisibility(
					    View.VISIBLE);
				}
			    }
			    mImageProgress.setVisibility(View.GONE);
			    mCardImage.setTag(imageUri);
			}

			@Override
			public void onLoadingFailed(String imageUri,
				View view, FailReason failReason) {
			    super.onLoadingFailed(imageUri, view, failReason);
			    // On failure only the progress bar is hidden, and the image keeps its current
			    // visibility.
			    mImageProgress.setVisibility(View.GONE);
			}
		    });
	}
	
	// Together with the VISIBLE branch above, this sets the title's visibility explicitly both
	// ways, so the result does not depend on the layout's earlier state.
	if(TextUtils.isEmpty(message)) {
	    mCardTitleView.setVisibility(View.GONE);
	}
	
	if(TextUtils.isEmpty(mCardId)) {
	}

	return mCardView;
    }

    @Override
    public int getHeight(View view, int visibleHeight) {
	// The card is sized to its content, so visibleHeight is not used.
	return WindowManager.LayoutParams.WRAP_CONTENT;
    }    
}
