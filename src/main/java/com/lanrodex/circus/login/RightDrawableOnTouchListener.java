/*
 * Abstract touch listener that hit-tests touches against a TextView's right compound drawable and
 * passes only those touches to onDrawableTouch.
 */
package com.lanrodex.circus.login;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    Drawable drawable;
    private int fuzz = 10;

    public RightDrawableOnTouchListener(TextView view) {
        super();
        final Drawable[] drawables = view.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
        // the right drawable; if none is set it stays null and no touch is matched.
        if (drawables != null && drawables.length == 4)
            this.drawable = drawables[2];
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (drawable != null) {
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            // Example: width 300, right padding 20, drawable width 40 and fuzz 10 accept x from
            // 230 to 290.
            final Rect bounds = drawable.getBounds();

            // hit test the right drawable, with some tolerance around it
            if (x >= v.getWidth() - v.getPaddingRight() - bounds.width() - fuzz
                && x <= v.getWidth() - v.getPaddingRight() + fuzz
                && y >= v.getPaddingTop() - fuzz
                && y <= v.getHeight() - v.getPaddingBottom() + fuzz) {
                    return onDrawableTouch(event);
            }
        }
        // Returning false lets the view handle touches outside the drawable as usual.
        return false;
        
    }

    public abstract boolean onDrawableTouch(final MotionEvent event);
}
