/*
 * Click handler for thumbnail image views that opens FullScreenImageActivity for the clicked
 * image. The image URL must be stored as the view's tag, and the view must be an ImageView.
 */
package com.brarano.cabin.photos;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.brarano.cabin.utils.ImageUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

public class FullScreenImageClickListener implements View.OnClickListener {

    private static final String TAG = FullScreenImageClickListener.class.getSimpleName();

    public FullScreenImageClickListener() {
    }

    @Override
    public void onClick(View v) {
        // Views without a tag have no URL to show, so clicks on them are ignored.
        if (v != null && v.getTag() != null) {
            Context context = v.getContext();

            if (context != null) {
                int[] screenLocation = new int[2];
                // On-screen position, size and orientation are passed along so the full-screen
                // view can relate itself to the thumbnail's place.
                v.getLocationOnScreen(screenLocation);
                int orientation = context.getResources().getConfiguration().orientation;
                String url = v.getTag().toString();
                ImageSize imageSize = ImageUtils.getImageSizeScaleTo((ImageView) v);
                // The key is built from the URL and the size the loader scales to for this view,
                // matching the memory-cache entry of the thumbnail, so the activity can reuse that
                // bitmap without reloading.
                String cacheKey = MemoryCacheUtil.generateKey(url, imageSize);

                Intent intent = new Intent(context, FullScreenImageActivity.class);
                intent.putExtra(FullScreenImageActivity.EXTRA_IMAGE_URI, url);
                intent.putExtra(FullScreenImageActivity.EXTRA_ORIENTATION, orientation);
                intent.putExtra(FullScreenImageActivity.EXTRA_LEFT, screenLocation[0]);
                intent.putExtra(FullScreenImageActivity.EXTRA_TOP, screenLocation[1]);
                intent.putExtra(FullScreenImageActivity.EXTRA_WIDTH, v.getWidth());
                intent.putExtra(FullScreenImageActivity.EXTRA_HEIGHT, v.getHeight());
                intent.putExtra(FullScreenImageActivity.EXTRA_CACHE_KEY, cacheKey);
                context.startActivity(intent);
            }
        }
    }
}
