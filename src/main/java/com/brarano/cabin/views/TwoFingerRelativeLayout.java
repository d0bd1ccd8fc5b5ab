/*
 * A RelativeLayout that takes touch events from its children only while at least two fingers are
 * down, and feeds them to a ScaleGestureDetector supplied from outside. Until a detector is set,
 * touches reach the children and the layout's default handling unchanged.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

public class TwoFingerRelativeLayout extends RelativeLayout {

    public static final String TAG = TwoFingerRelativeLayout.class.getSimpleName();

    private ScaleGestureDetector mScaleGestureDetector;

    public TwoFingerRelativeLayout(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        init(context);
    }

    public TwoFingerRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public TwoFingerRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

    }

    public void setmScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        this.mScaleGestureDetector = scaleGestureDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;

        int action = MotionEventCompat.getActionMasked(event);

        if (mScaleGestureDetector == null) {
            return intercept;
        }

        // Only move and pointer-down actions can be intercepted, and only with two or more
        // pointers. A one-finger move stays with the child, and ACTION_DOWN and ACTION_UP always
        // reach the children.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
                intercept = true;
                if (event.getPointerCount() < 2) {
                    intercept = false;
                }
                break;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleGestureDetector == null) {
            return super.onTouchEvent(event);
        }
        // The detector's result becomes this view's touch result, bypassing RelativeLayout's own
        // handling.
        return mScaleGestureDetector.onTouchEvent(event);
    }
}
