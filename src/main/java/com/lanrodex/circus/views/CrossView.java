/*
 * Draws a plus-shaped cross of two stroked lines through the view's center, turned about that
 * center by a rotation set in XML. Every constructor goes through init, which reads the color,
 * rotation and thickness and builds the single Paint that onDraw uses.
 */
package com.lanrodex.circus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brarano.cabin.R;

public class CrossView extends View {

  protected Paint mPaint;
  protected float mRotation;
  protected float mThickness;
  protected int mColor;

  public CrossView(Context context) {
    super(context);

    init(context, null, 0);
  }

  public CrossView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context, attrs, 0);
  }

  public CrossView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init(context, attrs, defStyle);
  }

  protected void init(Context context, AttributeSet attrs, int defStyle) {
    // Any attribute left out of the XML falls back to the default below: white, no rotation, and a
    // one-pixel stroke.
    final TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.CrossView, defStyle, 0);

    mColor = a.getColor(R.styleable.CrossView_color,
        Color.WHITE);
    mRotation =
        a.getFloat(R.styleable.CrossView_rotation, 0.0f);
    mThickness =
        a.getDimension(R.styleable.CrossView_thickness, 1.0f);

    // The TypedArray is recycled only after all three values are read, because it can't be read
    // once recycled.
    a.recycle();

    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setColor(mColor);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mThickness);
  }

  /**
   * This changes only the paint, so mColor keeps the color that init read from the attributes.
   */
  public void setPaintColor(int color) {
    mPaint.setColor(color);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.save();

    final int height = getHeight();
    final int height2 = height / 2;
    final int width = getWidth();
    final int width2 = width / 2;

    // The rotation turns both lines about the view's center, so a rotation of 45 turns the plus
    // into an X. The save and restore around it keep the rotation off any later drawing on this
    // canvas.
    canvas.rotate(mRotation, width2, height2);

    // The vertical line sits at the horizontal center and spans the top and bottom padding, and
    // the next line does the same across the width at mid-height.
    canvas.drawLine(0 + width2, 0 + getPaddingTop(), 0 + width2, 0 + height - getPaddingBottom(),
        mPaint);
    canvas.drawLine(0 + getPaddingLeft(), 0 + height2, 0 + width - getPaddingRight(), 0 + height2,
        mPaint);

    canvas.restore();
  }
}
