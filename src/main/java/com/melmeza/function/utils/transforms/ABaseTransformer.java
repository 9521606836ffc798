/*
 * Gives every ViewPager page transform a known start. Rotation, scale, pivot and vertical offset
 * are reset on each call, because these view properties keep whatever an earlier frame set. Alpha
 * hides pages one or more slots away, and onTransform runs last so a subclass can override any of
 * this.
 */
package com.melmeza.function.utils.transforms;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the page transformers: resets what an earlier transform changed, keeps the page in
 * place unless paging shows through, hides pages more than one slot away, then lets the subclass
 * transform the page.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    /**
     * @param position the page's offset from the current page: 0 current, -1 one to the left, 1
     *                 one to the right
     */
    protected abstract void onTransform(View page, float position);

    @Override
    public void transformPage(View page, float position) {
        page.setRotation(0f);
        page.setRotationX(0f);
        page.setRotationY(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setPivotX(0f);
        page.setPivotY(0f);
        page.setTranslationY(0f);
        // Cancels the pager's own scroll: at width 1080 and position 0.5 the page is shifted by
        // -540, back over the current page's slot.
        page.setTranslationX(isPagingEnabled() ? 0f : -page.getWidth() * position);
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
        onTransform(page, position);
    }

    /**
     * True when the pages slide as in a plain ViewPager; false keeps every page over the current
     * one so that only the transform moves it.
     */
    protected boolean isPagingEnabled() {
        return false;
    }
}
