/*
 * A TextView tab title that sets its text colour on select and deselect and reports where its text
 * sits, so an indicator can wrap the text. The content bounds come from the view's position plus
 * the measured text, centred because gravity is CENTER. onLeave and onEnter do nothing, so the
 * colour changes all at once when selection changes rather than fading during a scroll.
 */
package com.melmeza.cochat.souyisou.pageview;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A tab title: a centred single line of text, in the selected colour when its page is selected and
 * the normal colour otherwise.
 */
public class SimplePagerTitleView extends TextView implements IMeasurablePagerTitleView {
    protected int mSelectedColor;
    protected int mNormalColor;

    public SimplePagerTitleView(Context context) {
        super(context, null);
        setGravity(Gravity.CENTER);
        // 10 dp of horizontal padding on each side, converted to pixels.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setSingleLine();
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setTextColor(mSelectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(mNormalColor);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
    }

    @Override
    public int getContentLeft() {
        // The text is centred, so its left edge is the view's centre minus half the text width:
        // left 100, width 80 and text width 40 give 120, and getContentRight gives 160 (integer
        // division).
        return getLeft() + getWidth() / 2 - textWidth() / 2;
    }

    @Override
    public int getContentTop() {
        return getTop() + getHeight() / 2 - textHeight() / 2;
    }

    @Override
    public int getContentRight() {
        return getLeft() + getWidth() / 2 + textWidth() / 2;
    }

    @Override
    public int getContentBottom() {
        return getTop() + getHeight() / 2 + textHeight() / 2;
    }

    private int textWidth() {
        // Width of the current text in the current paint, measured again on every call, so text or
        // size changes are always reflected.
        return (int) getPaint().measureText(getText().toString());
    }

    private int textHeight() {
        Rect bound = new Rect();
        String text = getText().toString();
        getPaint().getTextBounds(text, 0, text.length(), bound);
        // Height of the text's tight glyph bounds, which varies with the characters shown rather
        // than being a fixed line height.
        return bound.height();
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
    }

    public void setNormalColor(int normalColor) {
        // The normal colour is applied at once because a title starts out deselected; the selected
        // colour takes effect only on the next onSelected.
        mNormalColor = normalColor;
        setTextColor(normalColor);
    }
}
