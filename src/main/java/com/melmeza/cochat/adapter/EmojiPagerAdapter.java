/*
 * Pager adapter over a given list of expression page views that also supplies each page's tab
 * icon; chat pickers get two icons, other pickers one.
 */
package com.melmeza.cochat.adapter;

import android.view.View;

import com.melmeza.base.R;
import com.melmeza.cochat.widget.EmojiView;
import com.viewpagerindicator.library.IconPagerAdapter;

import java.util.List;

public class EmojiPagerAdapter extends ExpressionPagerAdapter implements IconPagerAdapter {

	public int[] iconResIds;
	public EmojiPagerAdapter(List<View> views, EmojiView.EmojiViewType chat) {
		super(views);
		if(chat == EmojiView.EmojiViewType.Chat) {
			iconResIds = new int[]{R.drawable.emoji1, com.melmeza.echat.R.drawable.xin1};
		} else {
			iconResIds = new int[]{com.melmeza.echat.R.drawable.xin1};
		}
	}

	@Override
	public int getIconResId(int position) {
		// The position indexes iconResIds directly, so the page count must not exceed its length.
		return iconResIds[position];
	}

}
