/*
 * Relative layout that, while touch blocking is on, limits interaction to one chosen child and
 * reports presses that land outside it. onInterceptTouchEvent takes every event whose point falls
 * outside the modal child's hit rectangle and routes it to onTouchEvent. onTouchEvent consumes it
 * and notifies the listener on the first press. setModalView must be given a direct child before
 * blocking is turned on, because both handlers read that child's bounds.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ModalRelativeLayout extends RelativeLayout {

    public interface OnOutsideTouchListener {
        public void onOutsideTouch();
    }

    private View mModalView;
    /**
     * One rectangle is reused for every hit test instead of being allocated per event.
     */
    private Rect mRect;
    private OnOutsideTouchListener mListener;
    private boolean mDisableTouchEvents;

    public ModalRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ModalRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModalRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mRect = new Rect();
        mDisableTouchEvents = false;
    }
    

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // While blocking, every event that reaches here is reported as consumed. Only ACTION_DOWN
        // calls the listener, so each outside gesture is reported once.
        if (mDisableTouchEvents) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    // The hit rectangle is in this layout's coordinates, the same space as the
                    // event's x and y. For example, with the child at (100,100)-(300,300), a press
                    // at (50,80) falls outside and fires the listener.
                    mModalView.getHitRect(mRect);
                    if (mListener != null && !mRect.contains((int) event.getX(), (int) event.getY())) {
                        mListener.onOutsideTouch();
                    }
                    break;
                default:
                    break;
            }
            consumed = true;
        } else {
            consumed = super.onTouchEvent(event);
        }
        return consumed;
    }
    

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        if (mDisableTouchEvents) {
            mModalView.getHitRect(mRect);
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                default:
                    // Every action is intercepted when its point is outside the modal child, not
                    // just ACTION_DOWN, while touches inside still go to the child.
                    intercepted= !mRect.contains((int) event.getX(), (int) event.getY());
                    break;
            }
        } else {
            intercepted = super.onInterceptTouchEvent(event);
        }
        return intercepted;
    }

    public void setOnOutsideTouchListener(OnOutsideTouchListener listener) {
        mListener = listener;
    }

    public void setDisableTouchEvents(boolean disable) {
        mDisableTouchEvents = disable;
    }

    /**
     * Throws unless the view is a direct child, because its hit rectangle is compared with
     * coordinates in this layout's space.
     */
    public void setModalView(View view) {
        boolean contained = false;
        for(int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (view == child) {
                contained = true;
                break;
            }
        }

        if (!contained) {
            throw new RuntimeException("View is not child of " + getClass().getSimpleName());
        }

        mModalView = view;
    }
}
