package com.melmeza.function.utils.transforms;

import android.view.View;

/**
 * CubeOut transformer similar to a 3D box closing effect.
 */
public class CubeOutTransformer extends ABaseTransformer {

	@Override
	protected void onTransform(View view, final float position) {
		// Pivot on the shared edge: the right edge for a page on the left, the left edge for a
		// page on the right.
		view.setPivotX(position < 0f ? view.getWidth() : 0f);
		view.setPivotY(view.getHeight() * 0.5f);
		// At position ±1 the page has turned 90 degrees and is seen edge-on.
		view.setRotationY(90f * position);
	}

	@Override
	public boolean isPagingEnabled() {
		return true;
	}

}
