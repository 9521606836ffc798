/*
 * Shows an app store screen in which a grid of categories sits as the list header above a paged
 * list of apps, and tapping a grid cell filters that list by category. onCreateView2 resets state
 * and starts two asynchronous requests. One fills mList with categories and the other fills
 * shopInfoList page by page, and both callbacks post their view updates to the UI thread. Reaching
 * the last row asks for the next page, and isLoading, hasMorePages and NOWPAGE keep those fetches
 * one at a time and in page order. Vote changes arrive through EventBus as ParseMessage, and each
 * loaded page is broadcast as an AplicationMessage.
 */
package com.melmeza.cochat.shopcenter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.evenbusmsg.AplicationMessage;
import com.melmeza.cochat.evenbusmsg.ParseMessage;
import com.melmeza.cochat.shopcenter.adapter.GridViewAdapter;
import com.melmeza.cochat.shopcenter.adapter.ShopCenterAdapter;
import com.melmeza.cochat.shopcenter.entity.ApplyTypeEntity;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;
import com.melmeza.cochat.shopcenter.manager.AppCenterManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplyListFragment extends BaseFragment{
    private GridView mGridView;
    /**
     * Accumulates every app loaded so far across all pages, in arrival order, and is what the list
     * shows while category 0 is selected.
     */
    private ArrayList<ShopInfoEntity> shopInfoList=new ArrayList<>();//商家列表
    private GridViewAdapter mAdapter;//gridview的Adapter
    /**
     * Filled by getApplyCategory, and index 0 is treated by both click handlers as the choice that
     * shows every app.
     */
    private List<ApplyTypeEntity> mList=new ArrayList<>();//商家类型列表
    private ApplyTypeEntity applyTypeData = new ApplyTypeEntity();
    private PullToRefreshListView pulltoRefreshListView;//下来刷新和加载更多listview
    private ListView listview;//应用商城中的listview
    private ShopCenterAdapter adapterSelect;//应用商城appList的adapter
    private int positionS;//商家类型的位置positionS
    /**
     * Index into mList of the chosen category; 0 means shopInfoList is on screen, any other value
     * means tempShopInfoList is.
     */
    int selectorPosition = 0;
    private String typeName;//商家分类的类型名typeName
    private String typeId;//商家分类的id
    private ArrayList<String> type_arr = new ArrayList();
    private Map<String, List> map = new HashMap<String, List>();
    /**
     * Apps of the chosen category, rebuilt from shopInfoList on each grid click.
     */
    private List<ShopInfoEntity> tempShopInfoList = new ArrayList<>();
    private String code = "";
    private List<ShopInfoEntity> tempParseShopInfoList = new ArrayList<>();
    private String isRefresh=" ";
    /**
     * Page number passed to getAppList1, starting at 1; it is raised before each next-page request
     * and lowered again when that request fails.
     */
    private int NOWPAGE = 1;
    /**
     * Turns false once a page comes back shorter than SHOWNUM, after which getApplyListData
     * returns without a request.
     */
    private boolean hasMorePages = true;
    /**
     * True from the start of a request until its callback runs on the UI thread, so
     * onLastItemVisible cannot start a second fetch meanwhile.
     */
    private boolean isLoading = false;
    private View footview;

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.applylist, null);
        View gridviewLyaout = inflater.inflate(R.layout.app_gridview, null);
        // onCreateView2 can run again while the fragment lives, and EventBus rejects a second
        // registration of the same subscriber, so it checks first; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //GridView：商业分类
        mGridView = (GridView) gridviewLyaout.findViewById(R.id.gridView);
        // Clearing first keeps categories from being appended twice when the view is recreated,
        // since the request below adds to this same list.
        if (mList.size()>0){
            mList.clear();
        }
        // The request returns later, so mAdapter is built over the still-empty mList and is
        // notified once the callback has added the categories.
        getApplyCategory();
        mAdapter = new GridViewAdapter(getActivity(),mList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id){
                hideFootView();
                // Choosing a category hides the footer. Paging goes on, because getApplyListData
                // checks hasMorePages rather than the footer.
                mAdapter.changeState(position);
                selectorPosition = position;
                if (tempShopInfoList.size()>0){
                    tempShopInfoList.clear();
                }
                // Keeps apps whose APP_TYPE_ID equals the chosen category's ID; e.g. with ID "3",
                // only apps typed "3" go into tempShopInfoList.
                for (int n = 0; n < shopInfoList.size(); n++) {
                    if(mList.get(selectorPosition).getID().equals(shopInfoList.get(n).getAPP_TYPE_ID())) {
                        tempShopInfoList.add(shopInfoList.get(n));
                    }
                }
                adapterSelect = new ShopCenterAdapter((BaseActivity) getActivity(), tempShopInfoList,listview);
                listview.setAdapter(adapterSelect);
                // For category 0 the filtered adapter is replaced at once by one over the full
                // shopInfoList, so the first grid cell shows every app whatever its type.
                if (selectorPosition == 0) {
                    adapterSelect = new ShopCenterAdapter((BaseActivity) getActivity(), shopInfoList,listview);
                    listview.setAdapter(adapterSelect);
                    adapterSelect.notifyDataSetChanged();
                }
            }
        });


        //ListView：商家列表
        if (shopInfoList.size()>0){
            shopInfoList.clear();
        }
        NOWPAGE = 1;
        hasMorePages = true;
        getApplyListData();
        //下拉刷新,加载更多
        pulltoRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list_shop);
        // Pull gestures are off; more data comes only from the last-item listener below.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        listview = pulltoRefreshListView.getRefreshableView();
        adapterSelect = new ShopCenterAdapter((BaseActivity) getActivity(), shopInfoList,listview);
        footview = View.inflate(getActivity(),R.layout.jiazhai,null);
        listview.addFooterView(footview);
        // Header and footer are added before setAdapter, which older Android versions require, so
        // the category grid scrolls with the list as a header row.
        listview.addHeaderView(gridviewLyaout);
        listview.setHeaderDividersEnabled(false);
        listview.setAdapter(adapterSelect);
        adapterSelect.notifyDataSetChanged();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopInfoEntity shopInfoEntity;
                // The handler treats positions 0 and 1 as header rows, so app k sits at position k
                // + 2; a tap on position 2 opens index 0.
                if (position <= 1){//如果点击的是head的gridview，则没有点击事件，return;
                    return;
                }
                if (view == footview) {//点击的是底部的加载栏
                    return;
                }
                if (mList.size() <= 0){//如果商家类型列表为空,则return
                    return;
                }
                // Reads from the same list the adapter is showing, chosen by selectorPosition as
                // in the grid handler.
                if (selectorPosition == 0) {
                    shopInfoEntity = shopInfoList.get(position  - 2 );
                }else {
                    shopInfoEntity = tempShopInfoList.get(position - 2);
                }
                Intent detailIntent = new Intent(getActivity(),ApplyDetailActivity.class);
                // The entity travels as an Intent extra, so ShopInfoEntity must be Serializable or
                // Parcelable.
                detailIntent.putExtra("ShopCenter",shopInfoEntity);
                startActivity(detailIntent);
            }
        });
        pulltoRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
            @Override
            public void onLastItemVisible() {
                if (isLoading) {
                    return;
                }
                // The page is advanced before the request; onError steps it back so that the same
                // page is asked for on the next attempt.
                NOWPAGE++;
                getApplyListData();
                mAdapter.notifyDataSetChanged();
            }
        });
        return view;
    }
    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart (){
        super.onStart();
    }

    @Override
    public void onResume () {
        super.onResume();
        // adapterSelect is created in onCreateView2, which runs before onResume.
        adapterSelect.notifyDataSetChanged();
    }

    //获取商家分类
    private void getApplyCategory(){
        // Queries CC_APP_APPSTORE_TYPE with no parameters and appends one ApplyTypeEntity per
        // returned row to mList, keeping server order.
        ShortConnection.doAct("CC_APP_APPSTORE_TYPE", "query", null, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> dataList = (List<Bean>) outBean.getList("_DATA_");
                for (int i = 0; i < dataList.size(); i++) {
                    Bean bean = dataList.get(i);
                    typeName = bean.getStr("TYPE_NAME");
                    typeId = bean.getStr("ID");
                    // applyTypeData is overwritten on every row, so after the loop it holds the
                    // last category; mList receives a fresh entity each time.
                    applyTypeData.setTYPE_NAME(typeName);
                    applyTypeData.setID(typeId);
                    ApplyTypeEntity p = new ApplyTypeEntity();
                    p.setTYPE_NAME(typeName);
                    p.setID(typeId);
                    mList.add(p);
                    //更新数据
                    type_arr.add(typeId);
                }
                // getActivity is null once the fragment is detached, and the update is then
                // skipped.
                if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            if(mList != null){
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
            @Override
            public void onError(OutBean outBean) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("网络错误");
                        }
                    });
                }
            }
        });
    }

    //获取商家列表
    private synchronized void getApplyListData(){
        // After the last short page every call stops here, including those from onLastItemVisible.
        if (!hasMorePages) {
            return;
        }
        isLoading = true;
        // The loading dialog is shown only when isRefresh holds "isRefresh"; onSuccess uses the
        // same test to decide whether to dismiss it.
        if (isRefresh.equals("isRefresh")){
            showLoadingDlg("");
        }else{
            isRefresh=" ";
        }
        AppCenterManager.getAppList1(false, NOWPAGE, new ShortConnHandler() {

            @Override
            public void onSuccess(final OutBean outBean) {
                if (isRefresh.equals("isRefresh")) {
                    cancelLoadingDlg();
                } else {
                    isRefresh = " ";
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isLoading is cleared on the UI thread, the thread the last-item
                            // listener reads it on.
                            isLoading = false;
                            pulltoRefreshListView.onRefreshComplete();

                            List<Bean> dataList = (List<Bean>) outBean.getList("_DATA_");
                            Log.i("nbnbnb", "Data:" + dataList);
                            for (int i = 0; i < dataList.size(); i++) {
                                Bean bean = dataList.get(i);
                                ShopInfoEntity shopInfoData = new ShopInfoEntity();
                                shopInfoData.setAPP_IMG(bean.getStr("APP_IMG"));
                                shopInfoData.setAPP_NAME(bean.getStr("APP_NAME"));
                                shopInfoData.setDESCRIBE(bean.getStr("DESCRIBE"));
                                shopInfoData.setDOWN_TOTAL(bean.getStr("DOWN_TOTAL"));
                                shopInfoData.setAPP_URL(bean.getStr("APP_URL"));
                                shopInfoData.setAPP_TYPE_ID(bean.getStr("APP_TYPE_ID"));
                                shopInfoData.setCHANGED(bean.getStr("CHANGED"));
                                shopInfoData.setID(bean.getStr("ID"));
                                shopInfoData.setUPVOTE_TOTAL(bean.getStr("UPVOTE_TOTAL"));
                                shopInfoData.setVOTED(bean.getStr("VOTED"));
                                shopInfoData.setAPP_SORT(bean.getStr("APP_SORT"));
                                shopInfoList.add(shopInfoData);
                            }
                            // Subscribers receive the whole accumulated list after each page, not
                            // only the rows just added.
                            EventBus.getDefault().post(new AplicationMessage(shopInfoList));
                            Bean pageBean = outBean.getBean("_PAGE_");
                            // A short page ends paging: with SHOWNUM 10, a page of 7 rows sets
                            // hasMorePages false, while a full page of 10 allows one more request.
                            if (dataList.size() < pageBean.getInt("SHOWNUM")){
                                hasMorePages = false;
                                hideFootView();
                            }
                            // Scans all of shopInfoList, earlier pages included, for apps of the
                            // selected category.
                            for (int j = 0; j < shopInfoList.size(); j++) {
                                if (mList.size()>0 && (mList.get(selectorPosition).getID()).equals(shopInfoList.get(j).getAPP_TYPE_ID())) {
                                    tempParseShopInfoList.add(shopInfoList.get(j));
                                }
                            }
                            adapterSelect.notifyDataSetChanged();
                        }
                    });
                }

            }

            @Override
            public void onError(OutBean outBean) {
                if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            isLoading = false;
                            pulltoRefreshListView.onRefreshComplete();
                            // Undoes the increment made in onLastItemVisible, so a retry fetches
                            // the failed page again.
                            NOWPAGE--;
                            cancelLoadingDlg();
                            ToastUtils.shortMsg("网络错误");
                        }
                    });
                }
            }
        });
    }
    /**
     * Hides the loading footer.
     */
    private void hideFootView(){
        //加载完成隐藏loading
        footview.setVisibility(View.GONE);
        // Besides the footer itself, its progress bar, text and arrow are hidden too.
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ParseMessage event){//返回刷新点赞
        ShopInfoEntity shopInfoEntity = event.getShopInfoEntity();
        if (shopInfoEntity != null) {
            if (selectorPosition == 0) {
                for (ShopInfoEntity shopInfoEntity1 : shopInfoList) {
                    if (shopInfoEntity1.getID().equals(shopInfoEntity.getID())) {
                        shopInfoEntity1.setUPVOTE_TOTAL(shopInfoEntity.getUPVOTE_TOTAL());
                        shopInfoEntity1.setVOTED(shopInfoEntity.getVOTED());
                    }
                }
                adapterSelect.notifyDataSetChanged();
            } else{
                for (ShopInfoEntity shopInfoEntity2 : tempShopInfoList) {
                    if (shopInfoEntity2.getID().equals(shopInfoEntity.getID())) {
                        shopInfoEntity2.setUPVOTE_TOTAL(shopInfoEntity.getUPVOTE_TOTAL());
                        shopInfoEntity2.setVOTED(shopInfoEntity.getVOTED());
                    }
                }
                adapterSelect.notifyDataSetChanged();
            }
        }
    }
}
