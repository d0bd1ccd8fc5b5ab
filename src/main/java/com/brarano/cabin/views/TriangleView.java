package com.brarano.cabin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled triangle in the paint colour, the arrow of a chat bubble. It points towards the side of
 * its parent it sits on (left in the left half, right in the right half), with its base on the
 * opposite edge, inside the padding.
 */
public class TriangleView extends View {

    private static final String TAG = TriangleView.class.getSimpleName();

    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Path mPath = new Path();

    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintColor(int color) {
        // Nothing is invalidated here, so the new colour shows from the next redraw.
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // With no View parent it points left. Integer halves compare the centres: left 10 and
        // width 20 give 20, against 50 for a 100-wide parent, so it points left. An exact tie
        // points right.
        boolean pointsLeft = !(getParent() instanceof View)
                || getLeft() + getWidth() / 2 < ((View) getParent()).getWidth() / 2;

        // The path is reused across draws, so the previous triangle's points are cleared first.
        mPath.reset();
        mPath.moveTo(pointsLeft ? right : left, top);
        mPath.lineTo(pointsLeft ? left : right, (top + bottom) / 2f);
        mPath.lineTo(pointsLeft ? right : left, bottom);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
