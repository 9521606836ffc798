/*
 * Flips each page about its horizontal middle line in step with its position, and hides the page
 * once it has turned past edge-on.
 */
package com.melmeza.function.utils.transforms;

import android.view.View;

/**
 * FlipVertical transformer similar to rotating a playing card.
 */
public class FlipVerticalTransformer extends ABaseTransformer {

	@Override
	protected void onTransform(View view, float position) {
		final float rotation = -180f * position;

		// Beyond ±90°, which is a position above 0.5 either way, alpha is 0. For example, position
		// 0.6 gives -108° and the page is hidden.
		view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
		view.setPivotX(view.getWidth() * 0.5f);
		view.setPivotY(view.getHeight() * 0.5f);

		view.setRotationX(rotation);
	}

}
