/*
 * Pairs each channel bean with a prebuilt fragment: page count and titles come from the channel
 * list, and the page at each index comes from the fragment list at the same index.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melmeza.base.bean.Bean;

import java.util.ArrayList;
import java.util.List;

public class NewsFragmentPagerAdapter3 extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragmentList;
    private List<Bean> allChannelTab;
    private FragmentManager fm;

    public NewsFragmentPagerAdapter3(FragmentManager fm, List<Bean> allChannelTab,
                                     ArrayList<Fragment> fragmentList) {
        super(fm);
        this.fm = fm;
        this.allChannelTab = allChannelTab;
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // fragmentList needs at least as many entries as allChannelTab, because getCount is taken
        // from the channel list.
        return fragmentList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return allChannelTab.get(position).getStr("CHANNEL_NAME");

    }


    @Override
    public int getCount() {
        return allChannelTab.size();
    }


    @Override
    public int getItemPosition(Object object){
        // Reporting every page as gone makes the pager destroy and rebuild all pages on
        // notifyDataSetChanged, so a changed channel list never keeps stale fragments.
        return POSITION_NONE;
    }


    @Override
    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

}
