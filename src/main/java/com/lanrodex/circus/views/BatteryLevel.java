/*
 * Draws a bar that fills its width from the left in proportion to a battery fraction. The fill is
 * green, yellow or red depending on thresholds. setBatteryPercent validates the fraction, picks
 * the color and requests a redraw. onDraw then clips to that fraction. Every instance starts full
 * and green.
 */
package com.lanrodex.circus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.brarano.cabin.R;

/**
 * Displays the amount of battery left
 */
public class BatteryLevel extends View {

    private int mColor;

    private int mGreen;
    
    private int mYellow;
    
    private int mRed;

    /**
     * A fraction from 0.0 to 1.0, not a 0 to 100 percentage.
     */
    private float mPercent;

    public BatteryLevel(Context context) {
        super(context);
        init(context);
    }

    public BatteryLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BatteryLevel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context){
        mGreen = context.getResources().getColor(R.color.battery_level_green);
        mYellow = context.getResources().getColor(R.color.battery_level_yellow);
        mRed = context.getResources().getColor(R.color.battery_level_red);
        // The colors must be loaded before this call, because it copies one of them into mColor.
        setBatteryPercent(1.0f);
    }

    public void setBatteryPercent(float percent){
        // Values outside 0.0 to 1.0 throw, and the stored state stays unchanged.
        if(percent > 1.0f || percent < 0.0f){
            throw new IllegalArgumentException("Battery percent must be between 0.0 and 1.0f");
        }

        mPercent = percent;
        
        // Above 0.3 is green, above 0.1 up to 0.3 is yellow, and 0.1 or less is red. So 0.3 is
        // yellow and 0.1 is red.
        if(percent > 0.3f){
            mColor = mGreen;
        } else if(percent > 0.1f){
            mColor = mYellow;
        } else {
            mColor = mRed;
        }

        invalidate();
    }

    public float getBatteryPercent(){
        return mPercent;
    }

    public int getColor(){
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // After scaling, one unit spans the whole view. The clip width mPercent then covers that
        // share of the width. At 200 px wide and 0.25, the left 50 px are filled.
        canvas.scale(getWidth(), getHeight());
        canvas.clipRect(0.0f, 0.0f, mPercent, 1.0f);
        canvas.drawColor(mColor);
        // Undoes the scale and clip so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
