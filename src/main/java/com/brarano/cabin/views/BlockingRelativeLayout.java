/*
 * Swallows every touch except those landing on one allowed child. Interception takes events
 * outside that child's bounds, or all events when no child is set, and onTouchEvent consumes them
 * so nothing behind the layout receives them.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class BlockingRelativeLayout extends RelativeLayout {
  View mAllowedView;

  public BlockingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public BlockingRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BlockingRelativeLayout(Context context) {
    super(context);
  }

  public void setAllowedView(View allowedView) {
    mAllowedView = allowedView;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (mAllowedView != null) {
      Rect r = new Rect();
      // getHitRect gives the child's bounds in this layout's coordinates, which match the event's
      // x and y when the allowed view is a direct child.
      mAllowedView.getHitRect(r);
      if (r.contains((int) ev.getX(), (int) ev.getY())) {
        return super.onInterceptTouchEvent(ev);
      } else {
        return true;
      }
    }
    return true;
  }

  /**
   * Block all touch events from going through
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }
}
