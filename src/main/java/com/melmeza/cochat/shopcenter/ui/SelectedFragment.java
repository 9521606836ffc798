/*
 * Loads the list of selected apps page by page through AppCenterManager.getAppList1 and shows it
 * in a list with a load-more footer. Each response row becomes a ShopInfoEntity, is handed to
 * AppCenterManager.insert and is appended to shopInfoList, which backs the adapter. After each
 * page, the whole accumulated list is posted as a ParseMessage and an AppCenterRefresh event is
 * posted. A page shorter than SHOWNUM hides the footer, and a hidden footer stops all further
 * requests.
 */
package com.melmeza.cochat.shopcenter.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.evenbusmsg.ParseMessage;
import com.melmeza.cochat.shopcenter.adapter.AppCenterRefresh;
import com.melmeza.cochat.shopcenter.adapter.ShopCenterAdapter2;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;
import com.melmeza.cochat.shopcenter.manager.AppCenterManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.EMAppDef;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 已选,精选
 */
public class SelectedFragment extends BaseFragment {
    private Button bt_jump_all;
    private ListView listview;
    private PullToRefreshListView pulltoRefreshListView;
    private ArrayList<ShopInfoEntity> shopInfoList = new ArrayList<ShopInfoEntity>();
    private ShopCenterAdapter2 selectAdapter;
    /**
     * Page number for getAppList1. It is incremented before a load-more request and decremented
     * when a request fails.
     */
    private int NOWPAGE = 1;
    /**
     * Set while a request is outstanding, so repeated last-item callbacks do not send duplicate
     * requests.
     */
    private boolean isLoading = false;
    private View footview;

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectapply, null);

        //发网络请求，获取列表数据
        getApplyListData();

        bt_jump_all = (Button) view.findViewById(R.id.bt_jump_all);
        pulltoRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list_select_shop);
        // 设置下拉刷新模式
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        //启动第一次刷新
        pulltoRefreshListView.setRefreshing();
        // 实例化listview
        listview = pulltoRefreshListView.getRefreshableView();
        // 实例化adapter
        selectAdapter = new ShopCenterAdapter2((BaseActivity) getActivity(), shopInfoList);
        footview = View.inflate(getActivity(), R.layout.jiazhai, null);
        listview.addFooterView(footview);
        listview.setAdapter(selectAdapter);
        // Only isLoading is checked here; after the last page, getApplyListData itself returns
        // early because the footer is GONE.
        pulltoRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // 加载更多
                if (isLoading) {
                    return;
                }
                NOWPAGE++;
                getApplyListData();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private synchronized void getApplyListData() {
        // The first call, from onCreateView2, runs before footview is inflated, so the null check
        // lets it through. After that, a GONE footer means the last page was already loaded.
        if (footview != null && footview.getVisibility() == View.GONE) {
            return;
        }
        // The dialog is closed at the start of both callbacks, before the hop to the UI thread.
        showLoadingDlg("");
        isLoading = true;
        AppCenterManager.getAppList1(true, NOWPAGE, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                cancelLoadingDlg();
                // If the fragment is detached, the list is left untouched, but the
                // AppCenterRefresh post at the end of this callback still happens on the
                // callback's thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            // After the loop, the full accumulated list, not only this page, goes
                            // out in the ParseMessage; ShopManagerActivity shows its jump button
                            // when that list is empty.
                            List<Bean> dataList = outBean.getList("_DATA_");
                            Log.i("nbnbnb", "Data:"+dataList);
                            for (int i = 0; i < dataList.size(); i++) {
                                Bean bean = dataList.get(i);
                                // Each row is converted and stored through AppCenterManager before
                                // it is appended to the displayed list.
                                ShopInfoEntity shopInfoData = AppCenterManager.getAppEntity(bean);
                                AppCenterManager.insert(shopInfoData);
                                shopInfoList.add(shopInfoData);
                            }
                            //将精选的数据传递给所需的地方
                            EventBus.getDefault().post(new ParseMessage(shopInfoList));
                            //数据全部加载完毕的时候，不显示底部加载更多这一栏
                            Bean pageBean = outBean.getBean("_PAGE_");
                            // A page with fewer rows than SHOWNUM is taken as the last one. For
                            // example, SHOWNUM 10 with 7 rows hides the footer and ends paging.
                            int showNum = pageBean.getInt("SHOWNUM");
                            if (dataList.size() < showNum) {
                                hideFootView();
                            }
                            selectAdapter.notifyDataSetChanged();
                        }
                    });
                }
                //刷新应用中心的列表
                EventBus.getDefault().post(new AppCenterRefresh());
            }
            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            ToastUtils.shortMsg("网络错误");
                            // Undoes the increment, so the failed page is requested again on the
                            // next trigger.
                            NOWPAGE--;
                        }
                    });
                }
            }
        });
    }

    private void initEvent() {

    }


    public EMAppDef invert(Bean bean) {
        return null;
    }

    /**
     * Hiding the footer also ends paging, because getApplyListData returns early while the footer
     * is GONE.
     */
    private void hideFootView() {
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
    }
}
