/*
 * Callback for a tab click, given the clicked view and its position.
 */
package com.melmeza.function.news.listener;

import android.view.View;

public interface OnTabsClickListener {
	
	void OnTabsClick(View v, int position);

}
