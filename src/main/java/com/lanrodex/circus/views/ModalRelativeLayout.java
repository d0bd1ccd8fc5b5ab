/*
 * Lets one direct child act as a modal. While touch events are disabled, the layout intercepts and
 * consumes every touch that lands outside that child's hit rect and tells a listener about each
 * press that starts outside it. Touches inside the child pass through to it as usual. setModalView
 * must be called before touches are disabled, because both touch handlers then read the modal
 * view.
 */
package com.lanrodex.circus.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ModalRelativeLayout extends RelativeLayout {

  public interface OnOutsideTouchListener {
    void onOutsideTouch();
  }

  private View mModalView;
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
    if (mDisableTouchEvents) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          // getHitRect gives the child's bounds in this layout's coordinates, which is the same
          // frame as event.getX and getY.
          mModalView.getHitRect(mRect);

          if (mListener != null && !mRect.contains((int) event.getX(), (int) event.getY())) {
            mListener.onOutsideTouch();
          }

          break;
      }

      // While touches are disabled every action is consumed, so the gesture never reaches views
      // behind this layout, and the listener fires only on ACTION_DOWN.
      return true;
    } else {
      return super.onTouchEvent(event);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (mDisableTouchEvents) {
      mModalView.getHitRect(mRect);

      // only intercept event if it happened outside of the modal view's area
      final boolean didTouchOutside = !mRect.contains((int) ev.getX(), (int) ev.getY());

      // Returning true takes the event from the children and sends it to onTouchEvent here. A
      // touch inside the modal view returns false, so it reaches that view as usual.
      return didTouchOutside;
    } else {
      return super.onInterceptTouchEvent(ev);
    }
  }

  public void setOnOutsideTouchListener(OnOutsideTouchListener listener) {
    mListener = listener;
  }

  public void setDisableTouchEvents(boolean disable) {
    mDisableTouchEvents = disable;
  }

  public void setModalView(View view) {
    boolean isChild = false;

    // Only direct children are accepted, and each one is compared by reference.
    for (int i = 0; i < getChildCount(); ++i) {
      View child = getChildAt(i);

      if (view == child) {
        isChild = true;
        break;
      }
    }

    if (!isChild) {
      // A view that is not a child throws here, and the modal view set before it stays in place.
      throw new RuntimeException(
          "View is not child of " + getClass().getSimpleName());
    }

    mModalView = view;
  }
}
