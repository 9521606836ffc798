/*
 * Resizes the top compound drawable of each button to a 22dp square and sets it back as the only
 * compound drawable.
 */
package com.melmeza.function.calendar;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.EchatAppUtil;

import java.util.Arrays;
import java.util.List;

public class ViewUtils {
	
	/**
	 * Arrays.asList gives a list view over the array, so both overloads share one loop.
	 */
	public static void changeDrawable(Button[] mTabs) {
		List<Button> buttons = Arrays.asList(mTabs);
		changeDrawable(buttons);
	}
			
	public static void changeDrawable(List<Button> mTabs) {
		Rect bounds = new Rect();
		// One bounds object, 22dp converted to pixels for both sides, is shared by every drawable.
		bounds.set(0, 0, DensityUtil.dip2px(EchatAppUtil.getAppContext(), 22), DensityUtil.dip2px(EchatAppUtil.getAppContext(), 22));
		for (Button mTab : mTabs) {
			// Index 1 is the top drawable; every button needs one, or setBounds throws.
			Drawable drawable = mTab.getCompoundDrawables()[1];
			drawable.setBounds(bounds);
			// Left, right and bottom drawables are cleared, leaving only the resized top drawable.
			mTab.setCompoundDrawables(null, drawable, null, null);
		}
	}
}
