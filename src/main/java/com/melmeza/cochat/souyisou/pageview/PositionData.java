/*
 * Plain holder for one title's outer and text edges in pixels; LinePagerIndicator reads it to
 * place its line.
 */
package com.melmeza.cochat.souyisou.pageview;

/**
 * Where one tab title sits in the navigator: its left and right edges and those of its content (text).
 */
public class PositionData {
    public int mLeft;
    public int mRight;
    public int mContentLeft;
    public int mContentRight;
}
