/*
 * Declares the contract for showing a left or right background over a vertical span, then hiding
 * it.
 */
package com.lanrodex.circus.tasks.listview;

public interface BackgroundContainer {
    public void showLeftBackground(int top, int height);
    public void showRightBackground(int top, int height);
    public void hideBackground();
    public void hideBackground(Runnable endAction);
}
