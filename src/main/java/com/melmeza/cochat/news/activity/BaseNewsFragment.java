/*
 * Shows one news channel as a pull-to-refresh list with an optional banner header, filled first
 * from a local cache and then from the server. onViewCreated renders whatever NewsCacheUtils holds
 * for this app and channel. onCreate asks the server for fresh data, but only when more than five
 * minutes have passed since the time stored in KeyValueMgr under appId. A full reload, timed or
 * pull-down, replaces channelData, writes it to the cache and calls initData, which splits it
 * through NewsMgr into list items and banner items. Reaching the last item loads nextPageUrl
 * pages. The lock flag lets only one pull-down or load-more request run at a time.
 */
package com.melmeza.cochat.news.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.news.adapter.NewsAdapter;
import com.melmeza.cochat.news.widget.CycleViewPager2;
import com.melmeza.cochat.news.widget.EmptyLayout;
import com.melmeza.cochat.utils.CommonUtil;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.news.utils.NewsCacheUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseNewsFragment extends Fragment {
	private PullToRefreshListView refreshListView;
	private EmptyLayout mErrorLayout;
	private ListView newsListView;

	private View footView;
	private CycleViewPager2 cycleViewPager;
	/**
	 * The items shown in the list, taken from NewsMgr after divNewsData. Load-more appends to this
	 * same list, which the adapter was built with, and then calls notifyDataSetChanged.
	 */
	private List<Bean> listNewsList;
	private List<Bean> topNewslist;
	/**
	 * The latest full channel payload, from the cache or the server. Null means nothing has been
	 * loaded, and initData then forces a server request.
	 */
	private Bean channelData;
	private Bean channelTabData;
	private NewsMgr newsMgr;
	private NewsAdapter newsAdapter;
	private EMAppDef appDef;
	/**
	 * The pages loaded since the last full reload, starting with the full payload.
	 * LoadMoreListener reads the last element's morePage and nextPageUrl to decide the next page.
	 * It stays empty when data came only from the cache.
	 */
	private ArrayList<Bean> channelBeanList = new ArrayList<>();
	/**
	 * The time in milliseconds of the last automatic request, read from KeyValueMgr under appId
	 * before each check.
	 */
	private long preTime;
	private String channelId;
	private String usercode;
	private String appId;
	private String tag;
	Context mContext = this.getActivity();
	/**
	 * True until the banner has been inserted into the current list view. It is reset when the
	 * view is destroyed.
	 */
	boolean isFirstLoadTopNews = true;

	/**
	 * Reads the tab JSON ("channeltab"), "channel_id" and "appCode" from the arguments. It starts
	 * the timed server request before any view exists. tag is the tab title and is used only to
	 * prefix log lines.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
		Bundle args = getArguments();
		String channeltab_str = args != null ? args.getString("channeltab") : null;
		channelTabData = JsonUtils.toBean(channeltab_str);
		channelId = args!=null?args.getString("channel_id"):null;
		appId = args!=null?args.getString("appCode"):"3423";
		appDef = AppDefMgr.instance().getApp(IDUtils.getId(appId));
		tag = channelTabData.getStr("title");
		newsMgr = new NewsMgr();
		getDataServer();
		LogUtil.i("ViewPager中Fragment", tag + "-----------生命周期-------------onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base_news, container, false);
		refreshListView = (PullToRefreshListView) view.findViewById(R.id.news_list);
		newsListView = refreshListView.getRefreshableView();
		mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
		mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry clears the stored time for this appId first, so getDataServer sends the
				// request at once.
				mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
				KeyValueMgr.saveValue(appId, 0L);
				getDataServer();
			}
		});

		// The footer starts hidden. It is added to the ListView here, before setListNewsData sets
		// an adapter.
		footView = View.inflate(getActivity(), R.layout.jiazhai, null);
		isShowMoreFootView(View.GONE);
		newsListView.addFooterView(footView);
		refreshListView.setOnRefreshListener(new RefreshNewsListener());
		refreshListView.setOnLastItemVisibleListener(new LoadMoreListener());

		LogUtil.i("ViewPager中Fragment", tag + "-----------生命周期------------onCreateView");

		return view;
	}

	/**
	 * Shows the loading state, then renders the cached payload. If there is no cache, initData
	 * forces a server request.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		requestData();
	}
	private void requestData(){
		getCacheNewsData();
	}
	/**
	 * The request is skipped unless the stored time is older than five minutes. For example, with
	 * a stored time of 1,000,000 and a current time of 1,200,000, the difference is 200,000, which
	 * is not above 300,000, so it returns. At 1,400,000 it fetches. A stored 0 always passes the
	 * check.
	 */
	private void getDataServer() {

		preTime = KeyValueMgr.getValue(appId, 0L);
		long currentTime = System.currentTimeMillis();
		if (!onTimeRefresh(currentTime))
			return;

		EMLog.i("========请求数据=========","请求数据,超时刷新"+Long.toString(KeyValueMgr.getValue(appId, 0L)));
		LogUtil.i("data", channelId+"当前fragment访问的网址为---------->" + channelId);
		usercode = EMSessionManager.getLoginInfo().getCode();
		newsMgr.getNewsDetailData(appDef, channelId, usercode, new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				Bean data= JsonUtils.toBean(outBean.getStr("data"));
				LogUtil.i("data", "onSuccess----" + channelId+"---"+Thread.currentThread().getName() + "当前fragment访问的数据为---------->" + data);
				channelData = data;
				// View changes are posted to the UI thread because the callback may arrive on
				// another thread. A null payload shows the error layout and does not call
				// initData, so it cannot loop back into another request.
				CommonUtil.runOnUIThread(new Runnable() {
					public void run() {
						if (channelData == null) {
							mErrorLayout.setErrorType(3);
							refreshListView.onRefreshComplete();
							return;
						}
						channelBeanList.clear();
						channelBeanList.add(channelData);
						setCacheNewsData();
						EMLog.i("testuser",channelId+"---"+Thread.currentThread().getName()+"从网络中请求的数据"+JsonUtils.toJson(channelData));
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						initData();
						refreshListView.onRefreshComplete();
					}
				});
				lock = true;
			}

			@Override
			public void onError(OutBean outBean) {
				CommonUtil.runOnUIThread(new Runnable() {
					public void run() {
						mErrorLayout.setErrorType(3);
					}
				});
			}
		});
		// The time is stored when the request is sent, not when it succeeds, so a failed request
		// still blocks automatic loads for five minutes.
		KeyValueMgr.saveValue(appId, currentTime);
	}

	private boolean onTimeRefresh(long currentTime) {
		return needAutoRefresh() && (currentTime - preTime > getAutoRefreshTime());
	}

	/**
	 * Subclasses can return false to block every timed request, including the retry and
	 * empty-cache paths, which reach the server only through getDataServer.
	 */
	protected boolean needAutoRefresh() {
		return true;
	}

	private long getAutoRefreshTime() {
		return 300000;
	}


	/**
	 * 为顶部轮播图设置数据
	 */
	private void setTopNewsData() {
		cycleViewPager.initData(topNewslist);
	}

	/**
	 * 为"新闻"列表设置数据
	 */
	private void setListNewsData() {
		newsAdapter = new NewsAdapter(mContext, listNewsList, channelTabData.getStr("title"), channelId);
		refreshListView.setAdapter(newsAdapter);
	}

	/**
	 * 对顶部轮播图进行初始化，注意，初始化轮播图时，要将它添加进ListView的头里面
	 */
	private void initTopNews(ListView newsListView) {
		cycleViewPager = new CycleViewPager2(mContext, channelTabData.getStr("title"));
		cycleViewPager.initView(newsListView);
	}

	/**
	 * 假如解析json成功的话，会在这个方法中对新闻列表以及最上面滑动的图片做初始化
	 */
	public void initData() {
		mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
		if (channelData == null) {
			mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
			KeyValueMgr.saveValue(appId, 0L);
			getDataServer();
			return;
		}
		newsMgr.divNewsData(channelData);
		listNewsList = newsMgr.getListNewsList();
		topNewslist = newsMgr.getTopNewslist();

		if (listNewsList != null || topNewslist != null) {

			//设置列表和轮播中的数据
			setListNewsData();
			if (hasTopNews()) {
				// The banner view is created once per view and inserted into the list header.
				// Later loads only replace its data.
				if (isFirstLoadTopNews) {
					isFirstLoadTopNews = false;//保证第一次初始化banner，以后不再初始化
					initTopNews(newsListView);
				}
				setTopNewsData();
			}
		} else {
			mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		}
	}
	/**
	 * The cache key is the full app id plus the channel id, the same key that getCacheNewsData
	 * reads.
	 */
	private void setCacheNewsData() {
		NewsCacheUtils.writeNews(IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP),channelId,channelData);
	}
	private void getCacheNewsData() {
		channelData = NewsCacheUtils.readNews(IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP), channelId);
		initData();
	}

	/**
	 * Deletes depth-first. Children are removed before their directory because File.delete only
	 * removes empty directories.
	 */
	public void DeleteFile(File file) {
		if (!file.exists())
			return;
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childFile) {
				DeleteFile(f);
			}
			file.delete();
		}
	}

	private boolean lock = true;

	/**
	 * When lock is set, it clears the app's cached images folder under the storage path, stamps
	 * the header's last-updated label and reloads the tab's url after OpenUrlUtils.replaceVars
	 * substitution. When lock is clear, the pull is ignored.
	 */
	private class RefreshNewsListener implements PullToRefreshBase.OnRefreshListener<ListView> {
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			//保证在请求上一个news项还没有请求到数据的情况下不再去请求下一个news项的数据了
			if (lock) {
				//请求数据时把lock的值设为false
				lock = false;
				File file = new File(StorageHelper.getInstance().getFilePath().toString() + "/" +
						IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP) + "/images");
				if (file.exists()) {
					DeleteFile(file);
				}
				LogUtil.i("PullToRefresh", "-------onRefresh被调用-------- ShownHeader=" + refreshView.isShown());
				isShowMoreFootView(View.GONE);
				String label = DateUtils.getTimestampString(new Date(System.currentTimeMillis()));
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				LogUtil.i("data", "将要加载页面数据的url---》" + OpenUrlUtils.replaceVars(channelTabData.getStr("url")));
				newsMgr.loadNewsDataFromServer(refreshHandler, OpenUrlUtils.replaceVars(channelTabData.getStr("url")));
			}

		}
	}


	/**
	 * If no pages were fetched this session, the cached channelData decides whether another page
	 * exists. Otherwise the last fetched page decides. With no further page, the end message is
	 * shown, but only when no request is out.
	 */
	private class LoadMoreListener implements PullToRefreshBase.OnLastItemVisibleListener {
		public void onLastItemVisible() {
			if(channelBeanList.size()<=0){
				if(channelData.getBoolean("morePage") && lock){
					lock = false;
					isShowMoreFootView(View.VISIBLE);
					newsMgr.loadNewsDataFromServer(LoadMoreHandler,
							OpenUrlUtils.replaceVars(channelData.getStr("nextPageUrl")));
				}else{
					if(lock) {
						showFinalFootView("已无更多数据");
					}
				}
		    	return;
			}
			Bean lastChannelBean = channelBeanList.get(channelBeanList.size() - 1);
			if (lastChannelBean.getBoolean("morePage") && lock) {
				isShowMoreFootView(View.VISIBLE);
				lock = false;
				channelBeanList.add(channelData);
				newsMgr.loadNewsDataFromServer(LoadMoreHandler,
						OpenUrlUtils.replaceVars(lastChannelBean.getStr("nextPageUrl")));
			} else {
				if(lock) {
					showFinalFootView("已无更多数据");
				}
			}
		}
	}

	/**
	 * A pull-down success replaces channelData and resets the page list to this single payload. It
	 * then caches the payload and re-renders through initData before closing the refresh header.
	 */
	ShortConnHandler refreshHandler = new ShortConnHandler() {
		@Override
		public void onSuccess(OutBean outBean) {

			String data = (String) outBean.getData();
			LogUtil.i("data", "onSuccess----" + channelId+"---"+Thread.currentThread().getName() + "当前fragment访问的数据为---------->" + data);
			channelData = JsonUtils.toBean(data);
			CommonUtil.runOnUIThread(new Runnable() {
				public void run() {
					channelBeanList.clear();
					channelBeanList.add(channelData);
					setCacheNewsData();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					initData();
					refreshListView.onRefreshComplete();
				}
			});
			lock = true;
		}

		@Override
		public void onError(OutBean outBean) {
			LogUtil.i("data", "onError----" + outBean.toString());
			ToastUtils.shortMsg("网络错误");

			CommonUtil.runOnUIThread(new Runnable() {

				public void run() {
					refreshListView.onRefreshComplete();

					// After a failed refresh, already shown content stays. The error layout
					// appears only if nothing was ever loaded.
					if(channelData == null) {
						mErrorLayout.setErrorType(3);
					}
				}
			});
			lock = true;

		}
	};

	/**
	 * A page success appends only that page's "newsList" items to the shown list and hides the
	 * loading footer. The banner does not change.
	 */
	ShortConnHandler LoadMoreHandler = new ShortConnHandler() {
		@Override
		public void onSuccess(OutBean outBean) {
			String data = (String) outBean.getData();
			LogUtil.i("data", "onSuccess----" + channelId+"---"+Thread.currentThread().getName() + "----当前fragment访问的数据为---->" + data);

			final Bean bean = JsonUtils.toBean(data);
			CommonUtil.runOnUIThread(new Runnable() {
				public void run() {
					channelBeanList.add(bean);
					List<Bean> beanList = bean.getList("newsList");
					listNewsList.addAll(beanList);
					newsAdapter.notifyDataSetChanged();
					isShowMoreFootView(View.GONE);
				}
			});

			lock = true;
		}

		@Override
		public void onError(OutBean outBean) {
			LogUtil.i("data", "onError----" + outBean.toString());
			CommonUtil.runOnUIThread(new Runnable() {
				public void run() {
					// A failed page turns the footer into a fixed message and hides the progress
					// bar. lock is released, so a later scroll can retry.
					showFinalFootView("下页url错误");
				}
			});
			lock = true;
		}
	};

	/**
	 * Both showing and hiding reset the footer text to the loading string, undoing any text set by
	 * showFinalFootView.
	 */
	private void isShowMoreFootView(int visible) {
		footView.setVisibility(visible);
		footView.findViewById(R.id.pb_load_more).setVisibility(visible);
		((TextView)footView.findViewById(com.melmeza.R.id.text)).setText(com.melmeza.base.R.string.loading1);
		footView.findViewById(com.melmeza.R.id.text).setVisibility(visible);
	}

	private void showFinalFootView(String foot){
		footView.setVisibility(View.VISIBLE);
		footView.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
		TextView footText = ((TextView)footView.findViewById(com.melmeza.R.id.text));
		footText.setText(foot);
		footText.setVisibility(View.VISIBLE);
	}
	/**
	 * 判断是否有特别推荐的新闻
	 */
	private boolean hasTopNews() {
		return topNewslist != null;
	}
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.i("ViewPager中Fragment", tag + "---------------生命周期---------------onResume");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.i("ViewPager中Fragment", tag + "---------------生命周期---------------onAttach");
	}
	@Override
	public void onStart() {
		super.onStart();
		LogUtil.i("ViewPager中Fragment", tag + "--------------生命周期----------------onStart");
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.i("ViewPager中Fragment", tag + "---------------生命周期---------------onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.i("ViewPager中Fragment", tag + "---------------生命周期---------------onStop");
	}

	@Override
	public void onDestroyView() {
		// A new view means the banner header must be built and inserted again on the next
		// initData.
		super.onDestroyView();
		// A new view needs the banner header built again.
		isFirstLoadTopNews = true;
		LogUtil.i("ViewPager中Fragment", tag + "----------------生命周期--------------onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isFirstLoadTopNews=true;
		LogUtil.i("ViewPager中Fragment", tag + "---------------生命周期---------------onDestroy");
	}
	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.i("ViewPager中Fragment", tag + "---------------生命周期---------------onDetach");
	}

}
