package com.melmeza.function.utils.transforms;

import android.view.View;

/**
 * ZoomIn transformer providing a depth-transition by making the pages smaller
 * and smaller as they leave the view.
 */
public class ZoomInTransformer extends ABaseTransformer {

	@Override
	protected void onTransform(View view, float position) {
		final float scale;

		// Scale falls toward 0 as the page leaves, so position -0.5 or 0.5 gives 0.5.
		if (position < 0) {
			scale = position + 1f;
		} else {
			scale = Math.abs(1f - position);
		}

		view.setScaleX(scale);
		view.setScaleY(scale);
		view.setPivotX(view.getWidth() * 0.5f);
		view.setPivotY(view.getHeight() * 0.5f);
		// Any page more than one slot away is hidden.
		view.setAlpha(position < -1f || position > 1f ? 0f : 1f - (scale - 1f));
	}
}
