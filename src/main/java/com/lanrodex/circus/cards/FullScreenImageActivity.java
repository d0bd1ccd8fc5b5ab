/*
 * Shows one image full screen on a black background, with animations that move it between a
 * thumbnail's position and full size. onCreate loads the bitmap from the image loader's memory
 * cache by key, or asynchronously from the URI on a miss. The enter and exit animations share the
 * scale and delta fields and the background drawable, whose alpha fades in and out with the image.
 * A tap on the container goes back.
 */
package com.lanrodex.circus.cards;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.brarano.cabin.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.base.CabinSherlockActivity;

/**
 * This Activity performs an animation slideshow-like style to bring up a provided thumbnail.
 */
public class FullScreenImageActivity extends CabinSherlockActivity implements View.OnClickListener {
  public static final String TAG = FullScreenImageActivity.class.getSimpleName();

  public static final String EXTRA_TOP = "ExtraTop";
  public static final String EXTRA_LEFT = "ExtraLeft";
  public static final String EXTRA_WIDTH = "ExtraWidth";
  public static final String EXTRA_HEIGHT = "ExtraHeight";
  public static final String EXTRA_IMAGE_URI = "ExtraImageUri";
  public static final String EXTRA_CACHE_KEY = "ExtraCacheKey";
  public static final String EXTRA_ORIENTATION = "ExtraOrientation";

  ImageView mImageView;
  ViewGroup mContainer;
  int mLeftDelta;
  int mTopDelta;
  float mWidthScale;
  float mHeightScale;
  ColorDrawable mBackground;
  ImageLoader mImageLoader;
  int mOrientation;

  TimeInterpolator mDecelerator = new DecelerateInterpolator();
  TimeInterpolator mAccelerator = new AccelerateInterpolator();
  /**
   * 500 ms multiplied by Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER; a multiplier of 1 gives
   * half a second.
   */
  private static final int DURATION = 500 * Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_full_screen_image);

    mImageView = (ImageView) findViewById(R.id.full_size_image);
    mContainer = (ViewGroup) findViewById(R.id.image_container);
    mContainer.setOnClickListener(this);

    mImageLoader = ImageLoader.getInstance();
    mBackground = new ColorDrawable(Color.BLACK);
    // The container draws this same drawable, so the alpha animations below fade its background.
    mContainer.setBackgroundDrawable(mBackground);

    String imageUrl = getIntent().getStringExtra(FullScreenImageActivity.EXTRA_IMAGE_URI);
    String cacheKey = getIntent().getStringExtra(FullScreenImageActivity.EXTRA_CACHE_KEY);
    mOrientation = getIntent().getIntExtra(FullScreenImageActivity.EXTRA_ORIENTATION, 0);

    Bitmap cachedMemoryBitmap = mImageLoader.getMemoryCache().get(cacheKey);
    // A recycled bitmap cannot be drawn, so it is treated like a cache miss and the image is
    // loaded again from the URI.
    if (cachedMemoryBitmap == null || cachedMemoryBitmap.isRecycled()) {
      mImageLoader.displayImage(imageUrl, mImageView);
    } else {
      mImageView.setImageBitmap(cachedMemoryBitmap);
    }
  }

  /**
   * Animate the image from its initial size/scale to be full screen
   */
  @TargetApi(12)
  public void runEnterAnimation() {
    final long duration = DURATION;
    // A top-left pivot keeps the scaled image anchored at its translated corner; for example a
    // scale of 0.25 on an 800-pixel-wide view draws 200 pixels starting mLeftDelta from the left.
    mImageView.setPivotX(0);
    mImageView.setPivotY(0);
    mImageView.setScaleX(mWidthScale);
    mImageView.setScaleY(mHeightScale);
    mImageView.setTranslationX(mLeftDelta);
    mImageView.setTranslationY(mTopDelta);
    mImageView.animate().setDuration(duration).
        scaleX(1).scaleY(1).
        translationX(0).translationY(0).setInterpolator(mDecelerator);
    // Fades the black background from transparent to opaque over the same duration as the image
    // animation.
    ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
    bgAnim.setDuration(duration);
    bgAnim.start();
  }

  /**
   * Animate the image from full screen back to its thumbnail size/location
   */
  @TargetApi(16)
  public void runExitAnimation(final Runnable endAction) {
    final long duration = DURATION;
    // The extra's default of 0 differs from the current orientation value, so a missing extra also
    // takes the fade path.
    boolean orientationRequiresFade =
        (getResources().getConfiguration().orientation != mOrientation);

    if (orientationRequiresFade) {
      // Pivoting at the center makes the image shrink toward its middle rather than its corner.
      mImageView.setPivotX(mImageView.getWidth() / 2);
      mImageView.setPivotY(mImageView.getHeight() / 2);

      // Shrink in place instead of moving back to the thumbnail position.
      mLeftDelta = 0;
      mTopDelta = 0;
    }

    mImageView.animate().setDuration(duration).
        scaleX(mWidthScale).scaleY(mHeightScale).translationX(mLeftDelta).
        translationY(mTopDelta)
        .withEndAction(endAction);

    if (orientationRequiresFade) {
      mImageView.animate().alpha(0);
    }

    // With a single value, the animator starts from the drawable's current alpha and goes to 0.
    ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
    bgAnim.setDuration(duration);
    bgAnim.start();
  }

  @Override
  public void onClick(View v) {
    // Any tap on the container behaves like the back key.
    onBackPressed();
  }
}
