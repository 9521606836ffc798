/*
 * Shows news columns as scrollable tabs over a ViewPager, with one NewsBaseFragment per column.
 * initView clears the static list, fires the column request, and wires TabLayout and
 * MyPagerAdapter while that list is still empty. When the reply arrives, each "_DATA_" row becomes
 * a ColumnData appended on the UI thread, and notifying the adapter makes the tabs and pages
 * appear. MyPagerAdapter reads the static list for its count, its tab titles and each fragment's
 * arguments.
 */
package com.melmeza.cochat.newsinfo;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.newsinfo.entity.ColumnData;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.news.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity {
	private List<Bean> listData = new ArrayList<Bean>();
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private MyPagerAdapter adapter;
	public static List<ColumnData> list = new ArrayList<ColumnData>();
	/** Identifies the latest column request; only its result fills the shared list. */
	private static int columnRequestId;
	private ArrayList<Fragment> fragmentLis = new ArrayList<>();
	NewsBaseFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_main);
		setBarTitle(com.melmeza.base.R.string.news);
		initView();
	}
	
	private void initView() {
		// The list is static and outlives a finished activity, so it is emptied before the new
		// request refills it; otherwise the columns would appear twice.
		if (list.size() > 0) {
			list.clear();
		}
		//获取栏目名称和app_id
		getColumnData();
		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		viewPager = (ViewPager) findViewById(R.id.vp);
		tabLayout.setupWithViewPager(viewPager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Selecting a tab jumps straight to its page with no scroll animation.
				viewPager.setCurrentItem(tab.getPosition(), false);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 获取栏目名称和app_id
	 */
	private void getColumnData() {
		HttpUtils httpUtils = new HttpUtils();
		String url = ServiceContext.getHttpServer() + "/getNewsTitle";
		Bean params = new Bean();
		// Each call takes a new id from the static counter; if a first request gets 1 and a later
		// one gets 2, a late reply for 1 finds 1 != 2 at the check below and is dropped, so only
		// one reply fills the shared list.
		final int requestId = ++columnRequestId;
		
		ShortConnection.getHtmlFromUrlPost(url, params, new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outBean) {
				LogUtil.longi("dzw", "getColumnData() outBean.json:" + JsonUtils.toJson(outBean));
				//异步线程，加载到主线程操作
				NewsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (requestId != columnRequestId) {
							return;
						}
						ColumnData cd;
						// The rows are appended, not swapped in, so this relies on initView having
						// cleared the list.
						listData = outBean.getList("_DATA_");
						for (int i = 0; i < listData.size(); i++) {
							cd = new ColumnData();
							cd.setName(listData.get(i).getStr("name"));
							cd.setAPP_ID(listData.get(i).getStr("app_ID"));
							list.add(cd);
						}
						// getCount grows from 0 to the number of columns, so the pager creates
						// pages and the tabs tied to it through setupWithViewPager pick up the
						// titles.
						adapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onError(OutBean outBean) {
				NewsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure only a toast is shown; the list stays empty and no retry is
						// made here.
						Toast.makeText(NewsActivity.this, "网络异常，请重新检查网络！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		
	}
	
	class MyPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentList;
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			Log.i("nbnbnb ", "msg" + list);
		}
		
		/**
		 * This constructor replaces the shared static list with the one passed in, which changes
		 * what every reader of NewsActivity.list sees.
		 */
		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<ColumnData> list) {
			super(fm);
			this.fragmentList = fragmentList;
			NewsActivity.list = list;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return list.get(position).getName();
		}
		
		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position;
			// the new fragment learns its column from the title and appid arguments.
			NewsBaseFragment newsFragment = new NewsBaseFragment();
			Bundle bundle = new Bundle();
			bundle.putString("title", list.get(position).getName());
			bundle.putString("appid", list.get(position).getAPP_ID());
			newsFragment.setArguments(bundle);
			return newsFragment;
		}
		
		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}
	}
}
