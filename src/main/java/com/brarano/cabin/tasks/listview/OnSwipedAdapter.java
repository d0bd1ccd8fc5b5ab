package com.brarano.cabin.tasks.listview;

import android.view.View;

/**
 * Told by {@link ListSwipeTouchListener} when a row of items of type T was swiped off the list in
 * one direction.
 */
public class OnSwipedAdapter<T> {

    /**
     * @return true if the row may start swiping; asked once per gesture
     */
    public boolean canSwipe(int position) {
        // False blocks the whole gesture: the row stays put and the list keeps the touch.
        return true;
    }

    /**
     * Called once the row has slid off.
     *
     * @return true if the swipe was taken up; the listener then waits for resetItem, animateRemoveItem
     * or animateItemToPosition. False slides the row back at once.
     */
    public boolean onSwiped(View view, int position) {
        // By default every swipe is refused, so the row slides back.
        return false;
    }
}
