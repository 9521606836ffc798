/*
 * Shows one news column as a pull-to-refresh vertical list that is paged by a shared pageNum. The
 * column comes from the title and appid arguments, and onCreateView requests the current page
 * before it builds the views. Pulling down resets to page 1 and pulling up moves to the next page;
 * when a reply arrives, pageNum decides whether mDatas is replaced or appended, and a failed
 * request steps pageNum back. Tapping an item opens its detailedUrl in a webview tied to the host
 * activity's "@APP_ID@" extra.
 */
package com.melmeza.cochat.newsinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshRecyclerView;
import com.lidroid.xutils.BitmapUtils;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.newsinfo.entity.NewsDetailData;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.news.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsBaseFragment extends Fragment {
	public static final String TAG = "NewsBaseFragment";
	private PullToRefreshRecyclerView pullToRefreshRecyclerView;
	private RecyclerView mRecyclerView;
	private RecycleNewListAdapter mAdapter;
	
	private String title;
	private String appid;
	private String detailedUrl;
	private String image_url;
	private String read_count;
	private String publish_time;
	private String subject;
	private NewsDetailData newsDetailData = new NewsDetailData();
	private List<NewsDetailData> mDatas = new ArrayList<>();
	private BitmapUtils bitmapUtils;
	//判断页数
	private int pageNum = 1;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		//实例化bundle获取值
		Bundle bundle = getArguments();
		// Arguments must have been set, as MyPagerAdapter does; otherwise bundle is null here.
		title = bundle.getString("title");
		appid = bundle.getString("appid");
		// The fragment and mDatas can outlive its view, so the list is emptied before the request;
		// pageNum is not reset, so a recreated view loads whatever page it holds, which is 1 on
		// first creation.
		if (mDatas.size() > 0) {
			mDatas.clear();
		}
		getNewsDetail(pageNum);
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		pullToRefreshRecyclerView = (PullToRefreshRecyclerView) view.findViewById(R.id.my_recyclerview);
		pullToRefreshRecyclerView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshRecyclerView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
				// Old items are cleared at once so the list stays empty while page 1 loads;
				// setting pageNum to 1 makes the reply replace the items rather than append to
				// them.
				if (mDatas.size() > 0) {
					mDatas.clear();
					mAdapter.notifyDataSetChanged();
				}
				pageNum = 1;
				getNewsDetail(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
				// The page number advances before the request: after two pull-ups pageNum is 3 and
				// page_no "3" is sent; if that fails, onError brings it back to 2, so the next
				// pull-up asks for 3 again.
				pageNum++;
				getNewsDetail(pageNum);
			}
		});
		
		mRecyclerView = pullToRefreshRecyclerView.getRefreshableView();
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mAdapter = new RecycleNewListAdapter(getActivity(),mDatas);
		mAdapter.setOnItemClickLitener(new RecycleNewListAdapter.OnItemClickLitener()
		{
			@Override
			public void onItemClick(View view, int position) {
				// The click position indexes mDatas directly, the same list the adapter was built
				// with.
				NewsDetailData newsDetailData = mDatas.get(position);
				String url = newsDetailData.getDetailedUrl();
				Log.i(TAG,"URL"+url);
				
				// The host activity's "@APP_ID@" extra is looked up in AppDefMgr and expanded to a
				// full app id; both go with the URL into an inner WebviewParam, which is wrapped
				// with the item's subject and opened through OpenUrlUtils.
				String id = getActivity().getIntent().getStringExtra("@APP_ID@");
				EMAppDef app = AppDefMgr.instance().getApp(IDUtils.getId(id));
				String app_id = IDUtils.getFullId(id, IDUtils.IDType.TYPE_APP);
				WebviewParam webviewParam = WebviewParam.toParam(null, newsDetailData.getSubject(), null, WebviewParam.toParam(app, url, app_id));
				OpenUrlUtils.open(getActivity(), webviewParam);
				
			}
		});
		
		
		mRecyclerView.setAdapter(mAdapter);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	/*
	* 获取新闻内容信息
	*/
	private void getNewsDetail(int pageNum1) {
		String url = ServiceContext.getHttpServer() + "/getNewsContent";
		Bean params = new Bean();
		params.set("app_id", appid);
		params.set("page_no", "" + pageNum1);
		LogUtil.longi("dzw", "getNewsDetail() appid:" + appid + ",pageNum1:" + pageNum1);
		ShortConnection.getHtmlFromUrl(url, params, new ShortConnHandler() {
			
			@Override
			public void onSuccess(final OutBean outBean) {
				LogUtil.longi("dzw", "outBean.json:" + JsonUtils.toJson(outBean));
				
				//异步线程，加载到主线程操作
				if (getActivity()!=null)
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The refresh indicator is stopped for every reply, whether it succeeds or
						// fails.
						pullToRefreshRecyclerView.onRefreshComplete();
						// This reads the field at reply time, not the requested pageNum1: page 1
						// replaces the items shown, and any later page is appended after them.
						if (pageNum == 1) {
							mDatas.clear();
						}
						List<Bean> listData = outBean.getList("newsContent");
						for (int i = 0; i < listData.size(); i++) {
							NewsDetailData newsDetailData = new NewsDetailData();
							newsDetailData.setSubject(listData.get(i).getStr("subject"));
							newsDetailData.setPublish_time(listData.get(i).getStr("publish_time"));
							newsDetailData.setRead_count(listData.get(i).getStr("read_count"));
							newsDetailData.setImage_url(listData.get(i).getStr("image_url"));
							newsDetailData.setDetailedUrl(listData.get(i).getStr("detailedUrl"));
							newsDetailData.setAtt_flag(listData.get(i).getStr("att_flag"));
							newsDetailData.setFile_ids(listData.get(i).getStr("file_ids"));
							//点赞数
							newsDetailData.setDian_ZAN(listData.get(i).getStr("likeCount"));
							newsDetailData.setIsTop(listData.get(i).getStr("isTop"));
							newsDetailData.setIsNew(listData.get(i).getStr("isNew"));
							
							mDatas.add(newsDetailData);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onError(final OutBean outBean) {
				// Both callbacks skip their work when getActivity returns null, meaning the
				// fragment is detached; on error, pageNum is then also left unchanged.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pullToRefreshRecyclerView.onRefreshComplete();
							Toast.makeText(getActivity(), "网络异常，请重新检查网络！", Toast.LENGTH_SHORT).show();
						}
					});
					Log.e("tag", "onFailure" + outBean.getRealErrorMsg());
					// Undoing the increment lets the next pull-up retry the failed page; a failed
					// first load leaves pageNum at 0, so the next pull-up asks for page 1.
					pageNum--;
				}
			}
		});
		
	}
	
}
