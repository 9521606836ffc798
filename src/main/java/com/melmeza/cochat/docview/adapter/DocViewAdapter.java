/*
 * Gives the pager one new DocViewFragment per position, each tied to the shared activity and to
 * its position as page index.
 */
package com.melmeza.cochat.docview.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melmeza.cochat.docview.activity.DocViewActivity;
import com.melmeza.cochat.docview.fragment.DocViewFragment;

public class DocViewAdapter extends FragmentStatePagerAdapter {
    private DocViewActivity activity;

    /**
     * Starts at one so the first screen can be shown before a total is known; after setCount,
     * notifyDataSetChanged is needed for the pager to see the change.
     */
    private int count = 1;

    public DocViewAdapter(FragmentManager fm, DocViewActivity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        DocViewFragment fragment = DocViewFragment.newInstance();
        fragment.setActivity(activity);
        fragment.setPage(position);
        return fragment;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }
}
