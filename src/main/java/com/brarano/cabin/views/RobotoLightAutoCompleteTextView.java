/*
 * Auto-complete field that sets the RobotoLight typeface from FontCache in each constructor and
 * leaves suggestion handling to AutoCompleteTextView.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.brarano.cabin.utils.FontCache;

public class RobotoLightAutoCompleteTextView extends AutoCompleteTextView {

    private static final String TAG = RobotoLightAutoCompleteTextView.class.getSimpleName();

    /**
     * The typeface is set after super, so it replaces any typeface the style or XML attributes
     * supplied.
     */
    public RobotoLightAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Guarded by isInEditMode, so layout editor previews skip the FontCache lookup and draw
        // with the default typeface.
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoLight));
        }
    }

    public RobotoLightAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoLight));
        }
    }

    public RobotoLightAutoCompleteTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoLight));
        }
    }
}
