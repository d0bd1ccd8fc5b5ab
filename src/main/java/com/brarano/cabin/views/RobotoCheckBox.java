/*
 * Check box that gets the RobotoMedium typeface from FontCache and a 14 sp label size through
 * applyStyle at the end of every constructor.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;

import com.brarano.cabin.utils.FontCache;

public class RobotoCheckBox extends CheckBox {

    public RobotoCheckBox(Context context) {
        super(context);
        applyStyle();
    }

    public RobotoCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public RobotoCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    /**
     * Running after the super constructor lets the 14 sp size override any size from XML. Layout
     * editor previews get neither change.
     */
    protected void applyStyle() {
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoMedium));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

}
