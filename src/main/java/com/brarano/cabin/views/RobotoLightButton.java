/*
 * Button that sets the RobotoLight typeface from FontCache through applyStyle at the end of each
 * constructor. Unlike RobotoButton, it keeps the text size from XML or the style.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.brarano.cabin.utils.FontCache;

public class RobotoLightButton extends Button {

    private static final String TAG = RobotoLightButton.class.getSimpleName();

    protected void applyStyle() {
        // No typeface change in layout editor previews, where isInEditMode returns true.
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoLight));
        }
    }

    public RobotoLightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    public RobotoLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public RobotoLightButton(Context context) {
        super(context);
        applyStyle();
    }

}
