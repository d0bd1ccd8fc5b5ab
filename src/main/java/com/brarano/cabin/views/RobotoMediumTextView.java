/*
 * Text view that sets the RobotoMedium typeface from FontCache in each constructor, after the
 * superclass has applied XML attributes, so this typeface wins over them.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarano.cabin.utils.FontCache;

public class RobotoMediumTextView extends TextView {

    private static final String TAG = RobotoMediumTextView.class.getSimpleName();

    public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // isInEditMode is true in layout editor previews, which then skip the FontCache lookup and
        // keep the default typeface.
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoMedium));
        }
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoMedium));
        }
    }

    public RobotoMediumTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoMedium));
        }
    }

}
