/*
 * A TextView that draws its text in the Roboto Thin typeface, fetched from the shared FontCache in
 * each of its three constructors.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarano.cabin.utils.FontCache;

public class RobotoThinTextView extends TextView {
    private static final String TAG = RobotoLightTextView.class.getSimpleName();

    public RobotoThinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The font lookup is skipped in the layout editor's edit mode, so the preview renders with
        // the default typeface.
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoThin));
        }
    }

    public RobotoThinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoThin));
        }
    }

    public RobotoThinTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoThin));
        }
    }
}
