/*
 * Image-loading callback that puts a profile picture into an ImageView, wrapped in a
 * ProfileDrawable. When the loaded image is null or loading fails, it shows the default picture
 * that ProfileImageHelper derives from the user's email. The context is held weakly, and nothing
 * is drawn once it has been collected.
 */
package com.brarano.cabin.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brarano.cabin.photos.ProfileDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

public class ProfileImageLoadingListener extends SimpleImageLoadingListener {
    private static final String TAG = ProfileImageLoadingListener.class.getSimpleName();
    /**
     * A weak reference does not keep the context alive for as long as a load is pending.
     */
    protected WeakReference<Context> mContext;
    protected String mUserEmail;
    protected boolean mShadowEnabled;
    
    public ProfileImageLoadingListener(Context context, String userEmail) {
        this(context, userEmail, false);
    }

    /**
     * The shadow flag is passed into every ProfileDrawable this listener creates, whether from a
     * loaded image or a default one.
     */
    public ProfileImageLoadingListener(Context context, String userEmail, boolean shadowEnabled) {
        mContext = new WeakReference<Context>(context);
        mUserEmail = userEmail;
        mShadowEnabled = shadowEnabled;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        Context context = mContext.get();
        // Check null return and handle:
        if (loadedImage != null && context != null) {
            // The view is cast to ImageView, so this listener only fits image views.
            ImageView iv = (ImageView)view;
            Drawable image = new ProfileDrawable(context, loadedImage, mShadowEnabled);
            iv.setImageDrawable(image);
        } else if (context != null) {
            Drawable defaultPhoto = ProfileImageHelper.getInstance().getDefaultImageFor(context, mUserEmail, mShadowEnabled);
            if (defaultPhoto != null) {
                ((ImageView)view).setImageDrawable(defaultPhoto);
            }
        }
    }
    
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Log.d(TAG, "Could not load image: " + imageUri + " for reason: " + failReason);
        
        Context context = mContext.get();
        // Also checks the view for null before falling back to the default picture.
        if (context != null && view != null) {
            Drawable defaultPhoto = ProfileImageHelper.getInstance().getDefaultImageFor(context, mUserEmail, mShadowEnabled);
            if (defaultPhoto != null) {
                ((ImageView)view).setImageDrawable(defaultPhoto);
            }
        }
    }
}
