package com.brarano.cabin.tasks.listview;

import android.view.View;

/**
 * Follows a row while the finger drags it sideways.
 */
public interface OnSwipingListener {

    /**
     * Called once per gesture, for right swipes only, after the direction is fixed.
     */
    public void onStartSwipe(View v, int position);

    /**
     * @param start raw x where the finger went down
     * @param current raw x of the finger now
     */
    public void onSwiping(View v, int position, float start, float current);

    /**
     * Called on lift or cancel, before the row slides off or back.
     */
    public void onEndSwipe(View v, int position);
}
