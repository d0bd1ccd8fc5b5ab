package com.brarano.cabin.tasks.listview;

/**
 * 显示和隐藏滑动背景的容器接口
 */
public interface BackgroundContainer {
    /**
     * 显示左边的背景
     *
     * @param openAreaTop    打开区域的顶部
     * @param openAreaHeight 打开区域的高度
     */
    public void showLeftBackground(int openAreaTop, int openAreaHeight);

    /**
     * 显示右边的背景
     *
     * @param openAreaTop    打开区域的顶部
     * @param openAreaHeight 打开区域的高度
     */
    public void showRightBackground(int openAreaTop, int openAreaHeight);

    /**
     * 隐藏背景
     */
    public void hideBackground();

    /**
     * 隐藏背景执行Runnable
     *
     * @param endAction Runnable 执行
     */
    public void hideBackground(Runnable endAction);
}
