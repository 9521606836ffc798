package com.melmeza.function.news.listener;

import android.view.View;

/**
 * Receives the long-pressed tab view and its position.
 */
public interface OnTabsLongClickListener {
	
	void OnTabsLongClick(View v, int position);

}
