package com.brarano.cabin.activity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * OnTouchListener that binds to scrolling events to determine which direction the view is
 * scrolling.
 */
public class ScrollFeedbackListener implements View.OnTouchListener {

    /**
     * Scroll direction comes from the vertical distance between the current move and the first
     * recorded y, not from the previous move.
     */
    private static final String TAG = ScrollFeedbackListener.class.getSimpleName();

    // The system touch slop, passed on to the listener.
    protected int mSwipeSlop;

    // Listener for the scroll events.
    protected OnScrollFeedbackListener mListener;

    // The initial scroll y position.  -1 if no initial scroll.
    protected float mDownY;

    /*
     * Constructor for the scroll listener.
     *
     * @param activity The activity used to read the view configuration.
     */
    public ScrollFeedbackListener(Activity activity) {
        // Read the system touch slop.
        mSwipeSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Minus one marks "no start position"; a real touch at y = -1 would be read the same way.
        mDownY = -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer index bits, so multi-touch down and up actions fall through
        // the switch unhandled.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A start position kept from an earlier gesture is not overwritten until up or
                // cancel clears it.
                if (mDownY == -1) {
                    mDownY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clear the scroll check for the next time.
                mDownY = -1;
                // Call the listener.
                if (mListener != null) {
                    mListener.onStopScrolling();
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // Make sure that the scroll is set.
                if (mDownY == -1) {
                    // When no down was seen, the first move only records the start and reports
                    // nothing.
                    mDownY = event.getY();
                    break;
                }

                // Determine the direction.
                float distance = event.getY() - mDownY;

                // Call the listeners based on whether we are going down or up.
                if (mListener != null) {
                    // Negative distance means the finger moved up the screen, for example 300 to
                    // 250 gives -50, and that is reported as scrolling down.
                    if (distance < 0) {
                        mListener.onScrollDown(mSwipeSlop, distance);

                    } else {
                        mListener.onScrollUp(mSwipeSlop, distance);
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel resets the start like up, but the stop callback is not called.
                mDownY = -1;
                break;
        }
        // Returning false leaves the event unconsumed, so the view still scrolls normally.
        return false;
    }

    /**
     * Add a listener for when scrolling starts and ends in each direction.
     *
     * @param listener The scroll listener.
     * @return The current ScrollFeedbackListener.
     */
    public ScrollFeedbackListener setOnScrollFeedbackListener(OnScrollFeedbackListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * The interface for when scrolling events happen.
     */
    public interface OnScrollFeedbackListener {

        /**
         * Scrolling has started in the upward direction.
         *
         * @param slop        The system touch slop.
         * @param currentDown The distance moved since the initial position.
         */
        void onScrollUp(int slop, float currentDown);

        /**
         * Scrolling has started in the downward direction.
         *
         * @param slop      The system touch slop.
         * @param currentUp The distance moved since the initial position.
         */
        void onScrollDown(int slop, float currentUp);

        /**
         * Scrolling has stopped.
         */
        void onStopScrolling();
    }
}
