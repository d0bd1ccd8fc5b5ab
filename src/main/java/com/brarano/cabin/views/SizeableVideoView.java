/*
 * A VideoView measured the same way: width comes from the measure spec, and once a video size is
 * set the height follows that size's aspect ratio.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SizeableVideoView extends VideoView {
    private static final String TAG = SizeableVideoView.class.getSimpleName();

    protected int mStarterVideoWidth = 0;
    protected int mStarterVideoHeight = 0;

    public SizeableVideoView(Context context) {
        super(context);
    }

    public SizeableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a suggested size of 0, getDefaultSize yields the spec's size for AT_MOST and
        // EXACTLY, and 0 for UNSPECIFIED.
        int actualWidth = getDefaultSize(0, widthMeasureSpec);
        int actualHeight = getDefaultSize(0, heightMeasureSpec);

        if (mStarterVideoWidth != 0) {
            actualHeight = (mStarterVideoHeight * actualWidth) / mStarterVideoWidth;
        }
        setMeasuredDimension(actualWidth, actualHeight);
    }

    /**
     * Both values are read only at the next measure pass; setting them does not request a layout
     * here.
     */
    public void setVideoDimension(int videoWidth, int videoHeight){
        mStarterVideoWidth = videoWidth;
        mStarterVideoHeight = videoHeight;
    }
}
