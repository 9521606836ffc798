/*
 * Supplies a list of fragments to a ViewPager, one page per fragment, with each page title taken
 * from the matching channel Bean's "title". setFragments replaces the whole list, and
 * getItemPosition makes the pager rebuild every page after each change.
 */
package com.melmeza.cochat.news.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.news.activity.BaseNewsFragment;

import java.util.ArrayList;
import java.util.List;

public class NewsFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentList;
	private List<Bean> allChannelTab;
	private FragmentManager fm;

	public NewsFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	};

	/**
	 * fragmentList and allChannelTab are read at the same position, so they must line up index for
	 * index.
	 */
	public NewsFragmentPagerAdapter(FragmentManager fm,
									List<Bean> allChannelTab, ArrayList<Fragment> fragmentList) {
		super(fm);
		this.fm = fm;
		this.allChannelTab = allChannelTab;
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return allChannelTab.get(position).getStr("title");
	}

	@Override
	public int getCount() {
		System.out.println("fragmentList的个数为：：：" + fragmentList.size());
		return fragmentList.size();
	}

	public void setFragments(ArrayList<Fragment> fragments) {
		// Skipped when only the one-argument constructor was used, since fragmentList is then
		// null. Otherwise the old fragments are removed and the transaction is run at once;
		// without that, the pager would find them by tag and reuse them instead of asking getItem
		// for the new ones.
		if (this.fragmentList != null) {
			FragmentTransaction ft = fm.beginTransaction();
			for (Fragment f : this.fragmentList) {
				ft.remove(f);
			}
			ft.commit();
			fm.executePendingTransactions();
		}
		this.fragmentList = fragments;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The cast requires every fragment in the list to be a BaseNewsFragment.
		BaseNewsFragment f = (BaseNewsFragment) super.instantiateItem(
				container, position);
		return f;

	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
