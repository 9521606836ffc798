/*
 * Swings each page about its top centre by -15° per unit of position, and clears any horizontal
 * offset so that only the rotation moves it.
 */
package com.melmeza.function.utils.transforms;

import android.view.View;

/**
 * 
 *         <p>
 *         RotateUp transformer to simulate an overlapped paper spinning up
 *         transition
 *         </p>
 * 
 */

public class RotateUpTransformer extends ABaseTransformer {

	private static final float ROT_MOD = -15f;

	@Override
	protected void onTransform(final View view, final float position) {

		final float width = view.getWidth();
		// For example, position 1 gives -15° and position -0.5 gives 7.5°.
		final float rotation = ROT_MOD * position;

		view.setPivotX(width * 0.5f);
		view.setPivotY(0f);
		view.setTranslationX(0f);
		view.setRotation(rotation);

	}

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}
}
