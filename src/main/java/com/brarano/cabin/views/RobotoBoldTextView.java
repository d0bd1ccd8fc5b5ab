/*
 * Text view that sets the RobotoBold typeface, taken from the shared FontCache instance, at the
 * end of each of its three constructors. Instances inflated from XML and built in code therefore
 * look the same.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarano.cabin.utils.FontCache;

public class RobotoBoldTextView extends TextView {

    private static final String TAG = RobotoBoldTextView.class.getSimpleName();

    public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Skipped in layout editor previews, where isInEditMode is true, so the preview shows the
        // default typeface.
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoBold));
        }
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoBold));
        }
    }

    public RobotoBoldTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoBold));
        }
    }

}
