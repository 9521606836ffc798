package com.melmeza.function.utils.transforms;

import android.view.View;

/**
 * CubeIn transformer similar to a 3D box opening effect.
 */
public class CubeInTransformer extends ABaseTransformer {

	@Override
	protected void onTransform(View view, float position) {
		// Hinge on the edge nearest the centre: left edge for pages on the right, right edge for
		// pages on the left.
		view.setPivotX(position > 0 ? 0 : view.getWidth());
		view.setPivotY(0);
		view.setRotationY(-90f * position);
	}

	@Override
	public boolean isPagingEnabled() {
		return true;
	}

}
