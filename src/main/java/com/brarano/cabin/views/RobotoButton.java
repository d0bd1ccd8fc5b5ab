/*
 * Button whose applyStyle runs last in every constructor and sets the RobotoMedium typeface from
 * FontCache plus a 14 sp text size.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.brarano.cabin.utils.FontCache;

public class RobotoButton extends Button {

    private static final String TAG = RobotoButton.class.getSimpleName();

    /**
     * Nothing is applied in layout editor previews. Because this runs after the super constructor,
     * the 14 sp size replaces any text size set from XML attributes.
     */
    protected void applyStyle() {
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoMedium));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

    public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public RobotoButton(Context context) {
        super(context);
        applyStyle();
    }

}
