package com.brarano.cabin.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * PopupWindow whose content is wrapped in a container that handles the back key and outside
 * touches itself. Outside touches dismiss it only after setWillDismissOnTouchOutside(true); the
 * default is false.
 */
public class NonDismissablePopupWindow extends PopupWindow {

    private static final String TAG = NonDismissablePopupWindow.class.getSimpleName();


    protected View mContentView;
    protected CircusPopupViewContainer mContentViewContainer;

    /** Container for the content view.
     *
     * The intent of this class is to provide a hook to override onTouchEvent,
     * so we can detect if the touch was actually outside of the
     * hittable parts of the popup and dismiss it when allowed.  */
    public static class CircusPopupViewContainer extends FrameLayout {

        private static final String TAG = CircusPopupViewContainer.class.getSimpleName();

        protected PopupWindow mPopupWindow;
        protected boolean mWillDismissOnTouchOutside;
        protected OnTouchListener mTouchInterceptor;
        protected View mContentView;

        public CircusPopupViewContainer(Context context, View contentView) {
            super(context);
            mContentView = contentView;
            // layoutParams is null when the content view has no parent yet. In that case the
            // height falls back to MATCH_PARENT.
            final ViewGroup.LayoutParams layoutParams = mContentView.getLayoutParams();

            // content view will fill the popup view's screen width.
            int measuredHeight = FrameLayout.LayoutParams.MATCH_PARENT;

            // if the content view wraps its height, keep that in the
            // layout params we create.
            if (null != layoutParams && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                measuredHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
            }

            final FrameLayout.LayoutParams listParams =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            measuredHeight);

            // The content view must not already have a parent, or addView throws
            // IllegalStateException.
            addView(mContentView, listParams);
        }

        public void setPopupWindow(PopupWindow popupWindow) {
            mPopupWindow = popupWindow;

            // this is key! little bit of android hack magic to ensure that this can still receive events.
            mPopupWindow.setBackgroundDrawable(null);
            // Outside-touchable makes touches outside the window arrive here as ACTION_OUTSIDE,
            // which onTouchEvent handles.
            mPopupWindow.setOutsideTouchable(true);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean result = false;

            if(KeyEvent.KEYCODE_BACK == event.getKeyCode())
            {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if(null == state)
                {
                    // we have no state, pass it to parent
                    result = super.dispatchKeyEvent(event);
                }
                else if(event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0)
                {
                    // event down, start tracking
                    state = getKeyDispatcherState();
                    if(null != state)
                    {
                        // Tracking the down here is what lets isTracking match the later up.
                        state.startTracking(event, this);
                    }

                    // consume it
                    result = true;
                }
                else
                {
                    if(event.getAction() == KeyEvent.ACTION_UP)
                    {
                        // up key event, determine if we should handle it.
                        state = getKeyDispatcherState();
                        if(null != state
                                && state.isTracking(event)
                                && !event.isCanceled())
                        {
                            // valid input, so dismiss the popup
                            mPopupWindow.dismiss();
                            // The back key is consumed, so it does not also reach the window
                            // underneath.
                            result = true;
                        }
                        else
                        {
                            // not a tracked back press, pass it to parent
                            result = super.dispatchKeyEvent(event);
                        }
                    }
                    else
                    {
                        // repeat count events go to the parent
                        result = super.dispatchKeyEvent(event);
                    }
                }
            }
            else
            {
                result = super.dispatchKeyEvent(event);
            }

            return result;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The interceptor sees every event first. Returning true skips all of the
            // outside-touch dismissal logic.
            if (mTouchInterceptor != null && mTouchInterceptor.onTouch(this, ev)) {
                return true;
            }

            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Right and bottom edges count as outside. For example, with width 300, x = 300
            // dismisses.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (x < 0
                    || x >= getWidth()
                    || y < 0
                    || y >= getHeight())
                    && mWillDismissOnTouchOutside) {

                // touched outside the hit region and we *can* dismiss the popup
                mPopupWindow.dismiss();
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE
                    && mWillDismissOnTouchOutside) {

                // touched oustide the hittable region and we *can* dismiss the popup
                mPopupWindow.dismiss();
            } else {
                // let the super handle this event -- either the touch is inside
                // or we are not allowed to trigger any dismissal behavior.
                result = super.onTouchEvent(event);
            }

            // After a dismissal, false is returned, so the touch is not reported as handled.
            return result;
        }

        @Override
        public void sendAccessibilityEvent(int eventType) {
            // Accessibility events are sent from the content view, so they describe the content
            // rather than this wrapper.
            if(null != mContentView)
            {
                mContentView.sendAccessibilityEvent(eventType);
            }
            else
            {
                super.sendAccessibilityEvent(eventType);
            }
        }

        public boolean willDismissOnTouchOutside() {
            return mWillDismissOnTouchOutside;
        }

        public void setWillDismissOnTouchOutside(boolean dismissOnTouchOutside) {
            mWillDismissOnTouchOutside = dismissOnTouchOutside;
        }

        public void setTouchInterceptor(OnTouchListener touchInterceptor) {
            mTouchInterceptor = touchInterceptor;
        }
    }

    /**
     * focusable is true, so the popup takes focus and receives key events such as back.
     */
    public NonDismissablePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);

        mContentView = contentView;

        init();
    }

    /**
     * Wraps the content view and installs the wrapper as the popup's content. This must run before
     * setWillDismissOnTouchOutside.
     */
    public void init() {
        mContentViewContainer = new CircusPopupViewContainer(mContentView.getContext(), mContentView);
        mContentViewContainer.setPopupWindow(this);
        setContentView(mContentViewContainer);
    }

    public void setWillDismissOnTouchOutside(boolean willDismissOnTouchOutside) {
        mContentViewContainer.setWillDismissOnTouchOutside(willDismissOnTouchOutside);
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener l) {
        // The listener goes to the container's View.OnTouchListener. It is not PopupWindow's
        // interceptor and not the container's mTouchInterceptor.
        mContentViewContainer.setOnTouchListener(l);
    }

}
