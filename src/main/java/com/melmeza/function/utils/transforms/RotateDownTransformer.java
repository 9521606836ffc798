/*
 * Swings each page about its bottom centre by an angle proportional to its position, like a sheet
 * of paper pivoting on its lower edge.
 */
package com.melmeza.function.utils.transforms;

import android.view.View;

/**
 * 
 *         <p>
 *         RotateDown transformer to simulate an overlapped paper spinning down
 *         transition
 *         </P>
 * 
 */

public class RotateDownTransformer extends ABaseTransformer {

	private static final float ROT_MOD = -15f;

	@Override
	protected void onTransform(final View view, final float position) {

		final float width = view.getWidth();
		final float height = view.getHeight();
		// The two factors combine to 18.75° per unit of position, so position 1 gives 18.75° and
		// position -0.4 gives -7.5°.
		final float rotation = ROT_MOD * position * -1.25f;

		view.setPivotX(width * 0.5f);
		view.setPivotY(height);
		view.setRotation(rotation);
	}

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}
}
