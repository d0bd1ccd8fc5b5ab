/*
 * Behaves as plain text until setEditing(true). While not editing it hides the cursor and leaves
 * touches to its parent. While editing, the back key ends editing and restores the text captured
 * when editing began. The input type switches between the two modes.
 */
package com.brarano.cabin.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class InPlaceEditText extends RobotoLightEditText {

    private final static String TAG = InPlaceEditText.class.getSimpleName();

    protected boolean mIsEditing = false;
    protected String mValueBeforeEdit;
    /**
     * Only stored and read back here; it does not change how this view behaves.
     */
    protected boolean mSupportsInPlaceEdit = false;

    public InPlaceEditText(Context context) {
        super(context);
        setCursorVisible(false);
    }

    public InPlaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCursorVisible(false);
    }

    public InPlaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCursorVisible(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // while not editing, forward touches to the parent view
        if (!mIsEditing && getParent() instanceof View) {
            // Leaving the event unhandled lets the parent handle it, so this view never handles
            // touches while not editing.
            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only acts while editing, and an empty snapshot leaves the typed text in place. In every
        // case the key is then passed to dispatchKeyEvent.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mIsEditing) {
            setEditing(false);
            if (!TextUtils.isEmpty(mValueBeforeEdit)) {
                setText(mValueBeforeEdit);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The text is captured only when editing turns on, so a later back press can restore it.
     */
    public InPlaceEditText setEditing(boolean isEditing) {
        if (isEditing && getEditableText() != null) {
            mValueBeforeEdit = getEditableText().toString();
        }

        mIsEditing = isEditing;
        setCursorVisible(mIsEditing);
        if (mIsEditing) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // The integer division happens before ceil, so a height of 100 with a line height of
            // 30 gives 3 lines.
            setLines((int) Math.ceil(getHeight() / getLineHeight()));
        } else {
            // Outside editing, suggestions are switched off.
            setInputType(InputType.TYPE_CLASS_TEXT 
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // Turning off horizontal scrolling lets the text wrap onto several lines in both modes.
        setHorizontallyScrolling(false);
        invalidate();
        return this;
    }

    public boolean supportsInPlaceEdit() {
        return mSupportsInPlaceEdit;
    }

    /**
     * Returns this so it can be chained with setEditing.
     */
    public InPlaceEditText setSupportsInPlaceEdit(boolean isInPlaceEditable) {
        mSupportsInPlaceEdit = isInPlaceEditable;
        return this;
    }

}
