package com.melmeza.function.utils.transforms;

import android.view.View;

/**
 * Stack transformer similar to a deck of cards.
 */
public class StackTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        // Pages on the right cancel their offset and stay stacked, while pages on the left slide
        // away.
        view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
    }

}
