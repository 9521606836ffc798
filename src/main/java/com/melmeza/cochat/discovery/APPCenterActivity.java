/*
 * Shows a categorized list of apps fetched from AppDefMgr, in a mode picked by comparing the
 * "title" intent extra with "添加应用" (edit) and "应用中心". Each top-level bean holds a CHILDREN list of
 * sub-categories, and each sub-category holds an APP_LIST of app beans. In edit mode a header grid
 * shows the common apps from allCommonlyList, collapsed to the first four unless isOpen is set.
 * Removing an app there, or picking apps on the search screen, changes allCommonlyList and sets
 * COMMON_FLAG on matching app beans. Saving diffs the current common-app IDs against
 * firstCommonlyIdsList and sends the removed and added IDs to saveAppsCenterData, then reloads
 * through initData.
 */
package com.melmeza.cochat.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.news.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

//应用中心
public class APPCenterActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvCancel, tvSave;
    private RelativeLayout rlBack;
    private TextView tvAddAPP;
    private TextView tvTitle;
    private LinearLayout llSearch, llSave;
    private RecyclerView rvAPP;
    /**
     * Category beans shown by adapter, which is built over this list. initData clears and refills
     * this same instance, then notifies the adapter.
     */
    private List<Bean> allAppList = new ArrayList<>();
    private APPCenterAdapter adapter;
    /**
     * Holds whichever popup was built last, by showSelectClassPop or showCommonlyAppPop; the done
     * and cancel cases in onClick dismiss it.
     */
    private PopupWindow popupWindow;
    /**
     * Read from the intent in onCreate and compared with equals in several places, so the extra
     * must be present.
     */
    private String title;
    /**
     * String forms of every app bean, rebuilt on a background thread and passed to
     * APPSearchActivity as the "list" extra.
     */
    private ArrayList<String> appList = new ArrayList<>();
    /**
     * APP_IDs returned by the search screen; addNotifyAPPData adds the matching app beans to the
     * header grid.
     */
    private List<String> saveIds = new ArrayList<>();
    /**
     * APP_IDs to mark as removed: the single common app tapped last in the header, or the ADD_FLAG
     * items when the common-apps popup is saved.
     */
    private List<String> deleteIds = new ArrayList<>();
    private ImageView headerIvOpen;
    private CommonlyAppAdapter appAdapter;
    /**
     * True while the header grid shows every common app; false while it shows only the first four.
     */
    private boolean isOpen = false;
    /**
     * Counts successful common-app loads; from the second load on, the loaded list is also posted
     * on EventBus.
     */
    private int getDataNum = 0;
    /**
     * Full list of common apps. The header adapter shows either this list or a four-item copy of
     * its head.
     */
    private List<Bean> allCommonlyList = new ArrayList<>();
    /**
     * APP_IDs as loaded from the server, kept as the baseline that the save button diffs against.
     */
    private List<String> firstCommonlyIdsList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_center2);

        // title must be set before initView, which reads it. initView must run before initData,
        // because in edit mode initData calls getCommonlyAppData, which uses appAdapter.
        title = getIntent().getStringExtra("title");
        initView();
        initData();
        initListener();
    }

    private void initView() {
        rlBack = findViewById(R.id.aty_app_center_rl_back);
        tvAddAPP = findViewById(R.id.aty_app_center_tvAdd);
        tvTitle = findViewById(R.id.aty_app_center_tvTitle);
        tvCancel = findViewById(R.id.aty_app_center_tvCancel);
        tvSave = findViewById(R.id.aty_app_center_tvSave);
        llSearch = findViewById(R.id.aty_app_center_llSearch);
        llSave = findViewById(R.id.aty_app_center_ll_save);
        rvAPP = findViewById(R.id.aty_app_center_rv);
        tvTitle.setText(title);
        rvAPP.setLayoutManager(new LinearLayoutManager(this));
        // The outer list adapter. In edit mode the header is added before setAdapter, so header
        // and categories appear together.
        adapter = new APPCenterAdapter(R.layout.item_app_center_layout, allAppList);
        if (title.equals("添加应用")) {
            tvAddAPP.setText("保存");
            llSave.setVisibility(View.GONE);
            initAdapterHeader();

        } else {
            // With any other title, both the add button and the save bar are hidden.
            tvAddAPP.setVisibility(View.GONE);
            llSave.setVisibility(View.GONE);
        }
        rvAPP.setAdapter(adapter);
    }

    //列表的头部
    private void initAdapterHeader() {
        // The header reuses the category item layout, hides its type row and fills its inner grid
        // with common apps.
        View headView = LayoutInflater.from(this).inflate(R.layout.item_app_center_layout, null);
        TextView headerTitle = headView.findViewById(R.id.item_app_center_title);
        RecyclerView headerRv = headView.findViewById(R.id.item_app_center_apps);
        headerIvOpen = headView.findViewById(R.id.item_app_center_appOpen);
        headView.findViewById(R.id.item_app_center_ll_type).setVisibility(View.GONE);
        headerTitle.setText("常用应用");
        // Four columns with vertical scrolling turned off, so only the outer list scrolls.
        headerRv.setLayoutManager(new GridLayoutManager(this, 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        //注入adapter
        appAdapter = new CommonlyAppAdapter(R.layout.item_app_center_within);
        headerRv.setAdapter(appAdapter);
        adapter.addHeaderView(headView);

        //常用应用的点击事件
        appAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // At least one common app must remain, so a tap on the last one is refused.
                if (allCommonlyList.size() == 1) {
                    showShortMsg("至少保留一项应用!");
                    return;
                }
                // deleteIds is reduced to the tapped app alone, and notifyAPPData then marks only
                // that app.
                deleteIds.clear();
                deleteIds.add(appAdapter.getData().get(position).getStr("APP_ID"));
                // The same position is used to remove from allCommonlyList. This works because the
                // grid shows either the whole list or its first four entries. With five or fewer
                // before removal, at most four remain, so the toggle is hidden and the state
                // resets to collapsed. Example: 5 apps, tap index 2, 4 remain, all shown.
                if (allCommonlyList.size() <= 5) {
                    //减少的
                    allCommonlyList.remove(position);
                    headerIvOpen.setVisibility(View.GONE);
                    {
                        headerIvOpen.setImageResource(R.drawable.icon_app_open);
                    }
                    isOpen = false;
                    appAdapter.setNewData(allCommonlyList);
                } else {
                    //减少的
                    allCommonlyList.remove(position);
                    List<Bean> shareData = new ArrayList<>();
                    if (!isOpen) {
                        for (int j = 0; j < 4; j++) {
                            shareData.add(allCommonlyList.get(j));
                        }
                    }
                    appAdapter.setNewData((isOpen == true ? allCommonlyList : shareData));
                }
                appAdapter.notifyDataSetChanged();
                // Marks the removed app's beans in the category list with COMMON_FLAG "2" and
                // refreshes that list.
                notifyAPPData();
            }
        });
        headerIvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing copies indexes 0–3 of allCommonlyList; expanding hands the adapter
                // the full list. The icon then follows the new isOpen value.
                if (isOpen) {
                    List<Bean> list = new ArrayList<>();
                    for (int j = 0; j < 4; j++) {
                        list.add(allCommonlyList.get(j));
                    }
                    appAdapter.setNewData(list);
                } else {
                    appAdapter.setNewData(allCommonlyList);
                }
                isOpen = !isOpen;
                headerIvOpen.setImageResource(isOpen == true ? R.drawable.icon_app_close : R.drawable.icon_app_open);
                appAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initData() {
        // Clears the category list and shows the loading dialog. In edit mode the common apps are
        // reloaded as a separate request.
        allAppList.clear();
        showLoadingDlg();
        //请求常用应用数据
        if (title.equals("添加应用")) {
            getCommonlyAppData();
        }

        // The boolean argument follows edit mode, matching the extra IS_SELECT setup done below.
        AppDefMgr.instance().getAppsCenterData(title.equals("添加应用"), new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                LogUtil.longi("dzw", "getAppsCenterData outBean.json:" + JsonUtils.toJson(outBean));
                cancelLoadingDlg();
                final List<Bean> dataList = outBean.getDataList();
                for (int i = 0; i < dataList.size(); i++) {
                    // IS_SHOWING is the index of the chosen sub-category, reset to the first one.
                    // IS_SHOW_ALL, the expand flag that child clicks toggle, is reset to
                    // collapsed.
                    dataList.get(i).set("IS_SHOWING", 0);
                    dataList.get(i).set("IS_SHOW_ALL", false);
                    // Only in edit mode does every app bean, three levels down, get IS_SELECT
                    // false; the save-bar handler reads that flag.
                    if (title.equals("添加应用")) {
                        for (int j = 0; j < dataList.get(i).getList("CHILDREN").size(); j++) {
                            Bean childrenbean = (Bean) dataList.get(i).getList("CHILDREN").get(j);

                            //第三层子级列表操作
                            for (int k = 0; k < childrenbean.getList("APP_LIST").size(); k++) {
                                Bean bean = (Bean) childrenbean.getList("APP_LIST").get(k);
                                bean.set("IS_SELECT", false);
                            }
                        }
                    }
                }
                allAppList.addAll(dataList);
                // The adapter refresh is posted to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });

    }

    private List<Bean> delList = new ArrayList<>();
    private List<Bean> addList = new ArrayList<>();

    //获取常用应用的列表
    private void getCommonlyAppData() {
        // Empties the header adapter's data, the full list and the baseline before the request, so
        // a reload does not append duplicates.
        appAdapter.getData().clear();
        allCommonlyList.clear();
        firstCommonlyIdsList.clear();
        AppDefMgr.instance().getAppLinksNew2(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                final List<Bean> dataList = outBean.getDataList();
                // The first load is not broadcast; later reloads, such as the one after a save,
                // post the new list to EventBus subscribers.
                if (getDataNum > 0) {
                    EventBus.getDefault().post(dataList);
                }
                getDataNum++;
                for (int i = 0; i < dataList.size(); i++) {
                    // The baseline IDs are recorded in server order before the list is shown.
                    firstCommonlyIdsList.add(dataList.get(i).getStr("APP_ID"));
                }
                allCommonlyList.addAll(dataList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Applies the collapse-to-four rule and hands the result to whichever
                        // appAdapter is current.
                        notifyCommonlyAdapter();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    private void initListener() {
        rlBack.setOnClickListener(this);
        tvAddAPP.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        llSearch.setOnClickListener(this);

        initAdapterListener();
    }

    private void initAdapterListener() {
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // position indexes the adapter's data, which excludes the header. beanList is read
                // from the outer adapter, not from the listener's own argument.
                List<Bean> beanList = APPCenterActivity.this.adapter.getData();
                List<Bean> childrenList = beanList.get(position).getList("CHILDREN");
                if (view.getId() == R.id.item_app_center_ll_type) {
                    //获取分类的名字
                    TextView tv = (TextView) adapter.getViewByPosition(rvAPP, title.equals("添加应用") ? position + 1 : position, R.id.item_app_center_type);
                    // index is the category's position in allAppList; the popup's item click
                    // writes the chosen sub-category into that bean's IS_SHOWING.
                    showSelectClassPop(childrenList, tv.getText().toString(), beanList.get(position).getStr("CLASS_NAME"),position);
                } else {
                    // Any other child click flips that category's IS_SHOW_ALL and redraws the
                    // list.
                    allAppList.get(position).set("IS_SHOW_ALL", !allAppList.get(position).getBoolean("IS_SHOW_ALL"));
                    APPCenterActivity.this.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.aty_app_center_rl_back:
                finish();
                break;
            case R.id.aty_app_center_tvAdd:
                //添加常用应用
                if (title.equals("应用中心")) {
                    // From "应用中心", this opens a new instance of this screen in edit mode.
                    startActivity(new Intent(this, APPCenterActivity.class).putExtra("title", "添加应用"));
                } else {
                    // Otherwise the button saves. The current common-app IDs are diffed against
                    // the loaded baseline. Example: baseline [a,b,c] and current [a,c,d] give
                    // removed "b," and added "d,".
                    List<String> newIds = new ArrayList<>();
                    for (int i = 0; i < allCommonlyList.size(); i++) {
                        newIds.add(allCommonlyList.get(i).getStr("APP_ID"));
                    }
                    // When neither list has entries, nothing is sent.
                    if (TextUtils.isEmpty(getAddaListThanbList(newIds, firstCommonlyIdsList)) &&
                            TextUtils.isEmpty(getReduceaListThanbList(newIds, firstCommonlyIdsList))) {
                        showShortMsg("本次未保存任何数据!");
                        return;
                    }
                    saveOrDeleteIds(getReduceaListThanbList(newIds, firstCommonlyIdsList), getAddaListThanbList(newIds, firstCommonlyIdsList));
                }

                break;
            // The chosen sub-category was already stored in IS_SHOWING by the popup's item click,
            // so done only closes the popup and redraws.
            case R.id.app_center_select_class_tvDone:
                //选择分类
                popupWindow.dismiss();
                adapter.notifyDataSetChanged();
                break;
            case R.id.app_center_select_class_tvCancel:
                popupWindow.dismiss();
                //取消
                break;
            // On a background thread, walks every app bean. Each IS_SELECT one gets its APP_ID
            // appended with a comma and its COMMON_FLAG_FIRST cleared; a message is shown only
            // when none are selected.
            case R.id.aty_app_center_tvSave:
                //保存数据
                saveIds.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int i = 0; i < allAppList.size(); i++) {
                            for (int j = 0; j < allAppList.get(i).getList("CHILDREN").size(); j++) {
                                Bean childrenbean = (Bean) allAppList.get(i).getList("CHILDREN").get(j);
                                //第三层子级列表操作
                                for (int k = 0; k < childrenbean.getList("APP_LIST").size(); k++) {
                                    Bean bean = (Bean) childrenbean.getList("APP_LIST").get(k);
                                    if (bean.getBoolean("IS_SELECT")) {
                                        bean.set("COMMON_FLAG_FIRST",false);
                                        stringBuffer.append(bean.getStr("APP_ID") + ",");
                                    }
                                }
                            }
                        }
                        if (stringBuffer.length() <= 0) {
                            showShortMsg("您未选择任何应用到常用应用");
                        }
                    }
                }).start();

                break;
            case R.id.aty_app_center_tvCancel:
                saveIds.clear();
                //取消编辑
                initData();
                break;
            // The three-level flattening runs off the main thread. The search screen is started
            // from the main thread with request code 1749; onActivityResult handles the result.
            case R.id.aty_app_center_llSearch:
                //搜索应用
                //将数据存放在list中，在搜索页面显示
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        appList.clear();
                        for (int i = 0; i < allAppList.size(); i++) {
                            for (int j = 0; j < allAppList.get(i).getList("CHILDREN").size(); j++) {
                                List<Bean> data = ((Bean) allAppList.get(i).getList("CHILDREN").get(j)).getList("APP_LIST");
                                for (int k = 0; k < data.size(); k++) {
                                    appList.add(data.get(k).toString());
                                }
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //跳转到搜索页面
                                startActivityForResult(new Intent(APPCenterActivity.this,
                                        APPSearchActivity.class).putExtra("list", appList), 1749);
                            }
                        });
                    }
                }).start();

                break;

            case R.id.pop_commonly_app_tvCancel:
                deleteIds.clear();
                //取消
                popupWindow.dismiss();
                break;
            // This local appList hides the field of the same name. Items with ADD_FLAG set are
            // gathered into deleteIds, and "无操作" is shown when none are.
            case R.id.pop_commonly_app_tvSave:
                //保存改变
                deleteIds.clear();
                List<Bean> appList = appAdapter.getData();
                StringBuffer deleteSb = new StringBuffer();
                for (int i = 0; i < appList.size(); i++) {
                    if (appList.get(i).getBoolean("ADD_FLAG")) {
                        deleteIds.add(appList.get(i).getStr("APP_ID"));
                        deleteSb.append(appList.get(i).getStr("APP_ID") + ",");
                    }
                }
                if (deleteSb.length() <= 0) {
                    showShortMsg("无操作");
                }
                break;
        }
    }


    //显示分类的pop
    private void showSelectClassPop(List<Bean> beans, String selectClass, String classTitle,int index) {
        // Full-screen popup anchored at the bottom. It replaces the reference in popupWindow, so
        // onClick's done and cancel cases act on this one.
        final View inflate = LayoutInflater.from(this).inflate(R.layout.app_center_select_class_layout, null);
        //如果未设置宽高，pop只会显示适配那个控件的大小
        popupWindow = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        //显示
        popupWindow.showAtLocation(inflate, Gravity.BOTTOM, 0, 0);
        //pop的点击事件
        setOnPopupViewClick(inflate, beans, selectClass, classTitle,index);
    }

    //显示常用应用的pop
    private void showCommonlyAppPop() {
        // Same setup as the category popup but anchored right. It also replaces popupWindow.
        final View inflate = LayoutInflater.from(this).inflate(R.layout.pop_commonly_app_layout, null);
        //如果未设置宽高，pop只会显示适配那个控件的大小
        popupWindow = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        //显示
        popupWindow.showAtLocation(inflate, Gravity.RIGHT, 0, 0);
        //pop的点击事件
        setOnCommonlyPopupViewClick(inflate);
    }


    //设置pop点击事件
    private void setOnPopupViewClick(View view, List<Bean> beans, String selectClass, String titleString,int index) {
        RecyclerView recyclerView = view.findViewById(R.id.app_center_select_class_rv);
        TextView classCancel = view.findViewById(R.id.app_center_select_class_tvCancel);
        TextView classDone = view.findViewById(R.id.app_center_select_class_tvDone);
        TextView classTitle = view.findViewById(R.id.app_center_select_class_tvTitle);
        classTitle.setText(titleString);
        classDone.setOnClickListener(this);
        classCancel.setOnClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // Pre-marks CLICK_NAME on each sub-category whose CLASS_NAME equals the type text shown on
        // the row. All others are blanked, so only matches show as chosen.
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).getStr("CLASS_NAME").equals(selectClass)) {
                beans.get(i).set("CLICK_NAME", selectClass);
            } else {
                beans.get(i).set("CLICK_NAME", "");
            }
        }
        APPCenterSelectClassAdapter popAdapter = new APPCenterSelectClassAdapter(R.layout.item_select_class, beans);
        recyclerView.setAdapter(popAdapter);
        popAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Stores the tapped sub-category's position on the category. Then only the tapped
                // item keeps CLICK_NAME, so the popup shows a single selection.
                allAppList.get(index).set("IS_SHOWING",position);
                for (int i = 0; i < adapter.getData().size(); i++) {
                    Bean bean = (Bean) adapter.getData().get(i);
                    if (position == i) {
                        bean.set("CLICK_NAME", bean.getStr("CLASS_NAME"));
                    } else {
                        bean.set("CLICK_NAME", "");
                    }
                }
                popAdapter.notifyDataSetChanged();
            }
        });
    }

    //保存常用应用
    private void saveOrDeleteIds(String delIds, String addIds) {
        // delIds and addIds are comma-terminated ID strings, such as "b,". On success both lists
        // reload through initData; on error the dialog is only closed.
        showLoadingDlg("保存中...");
        AppDefMgr.instance().saveAppsCenterData(delIds, addIds, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                //保存成功
                // The reload clears the lists the screen shows, so it runs on the main thread, between its layouts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });
    }


    //设置常用应用的pop点击事件
    public void setOnCommonlyPopupViewClick(View view) {
        view.findViewById(R.id.pop_commonly_app_tvCancel).setOnClickListener(this);
        view.findViewById(R.id.pop_commonly_app_tvSave).setOnClickListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.pop_commonly_appRv);
        // Replaces appAdapter with a new adapter for this popup's grid. getCommonlyAppData then
        // fills it through notifyCommonlyAdapter, which writes to whichever adapter is current.
        appAdapter = new CommonlyAppAdapter(R.layout.item_app_center_within);
        getCommonlyAppData();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(appAdapter);
        appAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping flips ADD_FLAG on the item; the popup's save case collects the items
                // whose flag is set.
                appAdapter.getData().get(position).set("ADD_FLAG",
                        !appAdapter.getData().get(position).getBoolean("ADD_FLAG"));
                appAdapter.notifyDataSetChanged();
            }
        });
    }

    private void closePop() {
        // The dismiss is posted to the main thread, and notifyAPPData then re-marks removed apps.
        if (popupWindow.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupWindow.dismiss();
                }
            });
        }
        notifyAPPData();
    }


    private void notifyAPPData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Walks categories, sub-categories and apps, and gives COMMON_FLAG "2" to each app
                // whose APP_ID is in deleteIds. The work grows with apps times deleteIds.
                final List<Bean> dataList = adapter.getData();
                for (int i = 0; i < dataList.size(); i++) {
                    for (int j = 0; j < dataList.get(i).getList("CHILDREN").size(); j++) {
                        Bean childrenbean = (Bean) dataList.get(i).getList("CHILDREN").get(j);

                        //第三层子级列表操作
                        for (int k = 0; k < childrenbean.getList("APP_LIST").size(); k++) {
                            Bean bean = (Bean) childrenbean.getList("APP_LIST").get(k);
                            for (int l = 0; l < deleteIds.size(); l++) {
                                if (bean.getStr("APP_ID").equals(deleteIds.get(l))) {
                                    bean.set("COMMON_FLAG", "2");
                                }
                            }
                        }
                    }
                }
            }
        });

        // Posted after the marking runnable. Posts run in order, and runOnUiThread runs at once
        // when already on the main thread, so the redraw sees the new flags.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void addNotifyAPPData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<Bean> dataList = adapter.getData();
                for (int i = 0; i < dataList.size(); i++) {
                    for (int j = 0; j < dataList.get(i).getList("CHILDREN").size(); j++) {
                        Bean childrenbean = (Bean) dataList.get(i).getList("CHILDREN").get(j);

                        //第三层子级列表操作
                        for (int k = 0; k < childrenbean.getList("APP_LIST").size(); k++) {
                            Bean bean = (Bean) childrenbean.getList("APP_LIST").get(k);
                            for (int l = 0; l < saveIds.size(); l++) {
                                // For each app whose APP_ID came back from search, the bean is
                                // added to the header grid and marked COMMON_FLAG "1". Here the
                                // code is already on the main thread, so the nested runOnUiThread
                                // runs addHeaderData at once.
                                if (bean.getStr("APP_ID").equals(saveIds.get(l))) {
                                    // The common-apps list shown is changed on the main thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addHeaderData(bean);
                                        }
                                    });
                                    bean.set("COMMON_FLAG", "1");
                                }
                            }
                        }
                    }
                }
            }
        });

        // Redraws the category list after the marking, which has already run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 添加图片到购物车动画
     *
     * @param startView startView 开始动画的View
     * @param animImgUrl 开始动画View的图片地址
     */
    public void showAddShopCarAnim(View startView, String animImgUrl) {
        // Runs only when there is a start view and a non-empty image URL. The image travels from
        // startView to the add button over 500 ms, then the button drops in from 20 px below with
        // a 700 ms bounce.
        if (startView != null && !TextUtils.isEmpty(animImgUrl)) {
            AnimManager animManager = new AnimManager.Builder()
                    .with(this)
                    .animModule(AnimManager.AnimModule.BIG_CIRCLE)  //设置类型
                    .startView(startView)   //设置开始动画View
                    .time(500)
                    .endView(tvAddAPP)    //动画结束运动到该View的位置
                    .listener(new AnimManager.AnimListener() {     //添加动画监听
                        @Override
                        public void setAnimBegin(AnimManager animManager) {

                        }
                        @Override
                        public void setAnimEnd(AnimManager animManager) {
                            TranslateAnimation anim = new TranslateAnimation(0, 0,
                                    20,
                                    0);
                            anim.setInterpolator(new BounceInterpolator());
                            anim.setDuration(700);
                            tvAddAPP.startAnimation(anim);

                        }
                    })
                    .imageUrl(animImgUrl)   //ImageView设置图片地址
                    .build();

            animManager.startAnim();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 搜索页面的应用
         * 添加进常用应用的数据源中
         */
        if (requestCode == 1749 &&

                resultCode == 1103) {
            ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("list");
            saveIds.clear();
            saveIds.addAll(list);
            addNotifyAPPData();
        }

    }

    public void addHeaderData(Bean bean) {
        // With four or more before the add, at least five remain, so the toggle is shown. While
        // collapsed, the new app is stored but hidden until expanded. Example: 4 apps become 5,
        // and indexes 0–3 stay shown.
        if (allCommonlyList.size() >= 4) {
            allCommonlyList.add(bean);
            headerIvOpen.setVisibility(View.VISIBLE);
            List<Bean> shareList = new ArrayList<>();
            if (!isOpen) {
                for (int i = 0; i < 4; i++) {
                    shareList.add(allCommonlyList.get(i));
                }
            }
            appAdapter.setNewData(isOpen == true ? allCommonlyList : shareList);
        } else {
            // With fewer than four before the add, the whole list fits in one row and is shown as
            // is.
            allCommonlyList.add(bean);
            appAdapter.setNewData(allCommonlyList);
        }
        appAdapter.notifyDataSetChanged();
    }

    //处理常用应用的展示
    private void notifyCommonlyAdapter() {
        // With more than four common apps, the grid resets to collapsed with the open icon and
        // shows indexes 0–3. Otherwise the full list is shown.
        List<Bean> shareList = new ArrayList<>();
        if (allCommonlyList.size() > 4) {
            isOpen = false;
            headerIvOpen.setVisibility(View.VISIBLE);
            headerIvOpen.setImageResource(R.drawable.icon_app_open);
            for (int i = 0; i < 4; i++) {
                shareList.add(allCommonlyList.get(i));
            }
        }
        appAdapter.setNewData(allCommonlyList.size() > 4 ? shareList : allCommonlyList);
        appAdapter.notifyDataSetChanged();
    }

    /**
     * 返回在A集合，但在B集合不存在的元素集合
     *
     * @param aList A集合
     * @param bList B集合
     * @param <E>   元素类型
     * @return
     */
    public static <E> String getAddaListThanbList(List<E> aList, List<E> bList) {
        // Appends each element of aList that is absent from bList, followed by a comma. Duplicates
        // in aList appear once per occurrence, and the result is empty when nothing differs.
        // Example: a=[x,y,z], b=[y] gives "x,z,".
        StringBuffer addList = new StringBuffer();
        for (int i = 0; i < aList.size(); i++) {
            if (!myListContains(bList, aList.get(i))) {
                addList.append(aList.get(i) + ",");
            }
        }
        return addList.toString();
    }

    /**
     * 返回在B集合，但在A集合不存在的元素集合
     *
     * @param aList A集合
     * @param bList B集合
     * @param <E>   元素类型
     * @return
     */
    public static <E> String getReduceaListThanbList(List<E> aList, List<E> bList) {
        // Mirror of the method above: appends each element of bList absent from aList. Example:
        // a=[x,y], b=[y,w] gives "w,".
        StringBuffer reduceaList = new StringBuffer();
        for (int i = 0; i < bList.size(); i++) {
            if (!myListContains(aList, bList.get(i))) {
                reduceaList.append(bList.get(i) + ",");
            }
        }
        return reduceaList.toString();
    }

    /**
     * Matches by equals. A null list or null element counts as not contained, so a null element is
     * always listed by both diff methods.
     */
    private static <E> boolean myListContains(List<E> soruceList, E element) {
        if (soruceList == null || element == null) {
            return false;
        }
        if (soruceList.isEmpty()) {
            return false;
        }
        for (E tip : soruceList) {
            if (element.equals(tip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 利用HashSet的特征，实现去重
     *
     * @param list
     * @return
     */
    public static <E> List<E> cleanDisRepet(List<E> list) {
        // add elements of all to a HashSet
        HashSet h = new HashSet(list);

        // clear the list
        list.clear();

        // add elements of h to list
        list.addAll(h);
        // Returns the same list instance it was given, now holding each distinct element once, in
        // HashSet iteration order rather than the original order.
        return list;
    }
}
