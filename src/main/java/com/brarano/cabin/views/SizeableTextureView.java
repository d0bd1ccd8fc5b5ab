/*
 * A TextureView that keeps the width it is given and derives its height from a stored video size,
 * taking the video's aspect ratio once setVideoDimension has been called.
 */
package com.brarano.cabin.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SizeableTextureView extends TextureView {
    private static final String TAG = SizeableTextureView.class.getSimpleName();

    /**
     * Both stay zero until setVideoDimension is called; while the width is zero the height comes
     * from the measure spec.
     */
    protected int mStarterVideoWidth = 0;
    protected int mStarterVideoHeight = 0;

    public SizeableTextureView(Context context) {
        super(context);
    }

    public SizeableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int actualWidth = getDefaultSize(0, widthMeasureSpec);
        int actualHeight = getDefaultSize(0, heightMeasureSpec);

        if (mStarterVideoWidth != 0) {
            // Height follows the video ratio: a 1280x720 video in a 1080 pixel wide view gives
            // 720*1080/1280 = 607, with integer division dropping the .5.
            actualHeight = (mStarterVideoHeight * actualWidth) / mStarterVideoWidth;
        }

        setMeasuredDimension(actualWidth, actualHeight);
    }

    public void setVideoDimension(int videoWidth, int videoHeight) {
        mStarterVideoWidth = videoWidth;
        mStarterVideoHeight = videoHeight;
    }
}
