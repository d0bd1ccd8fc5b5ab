/*
 * Editable field that sets the RobotoThin typeface from FontCache at the end of each of its three
 * constructors, so XML-inflated and code-built instances match.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brarano.cabin.utils.FontCache;

public class RobotoThinEditText extends EditText {

    private static final String TAG = RobotoThinEditText.class.getSimpleName();

    public RobotoThinEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Skipped in layout editor previews. Running after super means this typeface replaces any
        // typeface set by XML attributes or the style.
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoThin));
        }
    }

    public RobotoThinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoThin));
        }
    }

    public RobotoThinEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface(FontCache.getInstance().getFont(getContext(), FontCache.FontType.RobotoThin));
        }
    }

}
