/*
 * Pages fragments through FragmentStatePagerAdapter, taking pages from a fragment list and titles
 * from the channel list, and rebuilds all pages whenever the data changes.
 */
package com.melmeza.cochat.news.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.news.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsFragmentPagerAdapter2 extends FragmentStatePagerAdapter{
	private static final String TAG = "NewsFragmentPagerAdapter2";
	private ArrayList<Fragment> fragmentList;
	private List<Bean> allChannelTab;
	private FragmentManager fm;
	private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();

	public NewsFragmentPagerAdapter2(FragmentManager fm) {
		super(fm);
	};

	public NewsFragmentPagerAdapter2(FragmentManager fm,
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
		LogUtil.i("NewsMainActivity", "返回indictor标题");
		
		return allChannelTab.get(position).getStr("title");
	}

	@Override
	public int getCount() {
		System.out.println("fragmentList的个数为：：：" + fragmentList.size());
		// The page count follows allChannelTab, not fragmentList. The fragment list must therefore
		// have at least as many entries as there are channels, or getItem fails on an out-of-range
		// index.
		return allChannelTab.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// 返回 POSITION_NONE，数据变化时重建所有页面
		return POSITION_NONE;

	}

	@Override
	public void notifyDataSetChanged() {
		// Only delegates; together with POSITION_NONE, each call drops and recreates every page.
		super.notifyDataSetChanged();
	}

}
