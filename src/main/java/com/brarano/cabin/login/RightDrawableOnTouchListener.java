/*
 * Passes touches that land on a text view's right compound drawable to the subclass's
 * onDrawableTouch, and leaves all other touches unhandled. The drawable is read once, in the
 * constructor.
 */
package com.brarano.cabin.login;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener  implements View.OnTouchListener {

    Drawable drawable;
    /**
     * Extra pixels added around the drawable's hit area on each side.
     */
    private int fuzz = 10;   

    /**
     * @param view The view whose right compound drawable is watched.
     */
    public RightDrawableOnTouchListener(TextView view) {
        super();
        final Drawable[] drawables = view.getCompoundDrawables();
        // Compound drawables come as left, top, right, bottom, so index 2 is the right one.
        if (drawables != null && drawables.length == 4)
            this.drawable = drawables[2];
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (drawable != null) {
            int x = (int) event.getX();
          int y = (int) event.getY();
          Rect bounds = drawable.getBounds();
            
          // With width 300, right padding 20, drawable width 40 and fuzz 10, x must fall within
          // 230 to 290.
          if (x >= ( v.getWidth() - v.getPaddingRight()
              - bounds.width() - fuzz)
              && x <= ( v.getWidth() - v.getPaddingRight()
              + fuzz)) {
            if (y >= (v.getPaddingTop() - fuzz) && y <= (v.getHeight() - v.getPaddingBottom() + fuzz)) {
              return onDrawableTouch(event);
            }
          }
        }
        // Returning false leaves the view to handle the touch normally.
        return false;
    }

    public abstract boolean onDrawableTouch(final MotionEvent event);

}
