/*
 * The platform's scroll callback is overridden and passed on, together with the view itself, to
 * one optional listener set through setOnScrollListener.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every change of its scroll position to a listener.
 */
public class ObservableScrollView extends ScrollView {

    private static final String TAG = ObservableScrollView.class.getSimpleName();

    protected OnScrollListener mOnScrollListener;

    public interface OnScrollListener {
        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The super call runs first, so the view's own handling is done before the listener hears
        // of the change.
        super.onScrollChanged(x, y, oldX, oldY);
        // Without a listener nothing more happens; setting a new one replaces the old one.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
