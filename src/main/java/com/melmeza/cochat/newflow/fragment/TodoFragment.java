package com.melmeza.cochat.newflow.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.newflow.adapter.TodoAdapter;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.newflow.TodoNoticeMgr;
import com.melmeza.function.newflow.bean.TodoBean;
import com.melmeza.function.newflow.service.TodoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 待办Fragment
 */

public class TodoFragment extends BaseFragment {


    private List<TodoBean> beanList = new ArrayList<>();
    private PullToRefreshListView pulltoRefreshListView;
    private ListView orgListView;
    /**
     * Page number of the latest request; the last-item listener raises it before loading and
     * onError lowers it again, so the same page is asked for next time.
     */
    private int newPage = 1;
    private String url="";
    private TodoAdapter adapter;
    /**
     * Footer row whose visibility means more pages remain; the last-item listener only loads while
     * it is visible.
     */
    private View footview;
    private EditText et_query;
    /**
     * Paging time passed to getTodoList; every path in this code resets it to "" before a request.
     */
    private String pagerTime = "";
    /**
     * True while a getTodoList request is in flight; getData returns at once while it is set, and
     * the success and error handlers both clear it.
     */
    private boolean isLock = false;
    private EMAppDef appDef;
    /** Searches by title; each new adapter of the list gets it. */
    private BaseArrayAdapter.IService<TodoBean> titleSearch;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views that onActivityCreated looks up through getView() come from this layout.
        View contentView = inflater.inflate(R.layout.todo_list_ly, container, false);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume always starts again from page 1 and shows the footer, which hideFootView may
        // have hidden after the last page.
        newPage = 1;
        pagerTime = "";
        showFootView();
        // The Handler is created on the main thread here, so the fetch runs on the UI thread 500
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getData(newPage);
            }
        }, 500);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBarTitle(com.melmeza.base.R.string.ToDo);
        View rightImg = getView().findViewById(R.id.right_image);
        rightImg.setVisibility(View.GONE);

        pulltoRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.list);
        // Pull gestures are turned off; paging is driven only by the last-item listener below.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        TextView tv_hint = (TextView) getView().findViewById(R.id.tv_hint);
        tv_hint.setText(getString(com.melmeza.base.R.string.no_todo));
        pulltoRefreshListView.setEmptyView(getView().findViewById(R.id.tv_hint));
        et_query = (EditText) getView().findViewById(R.id.query);
        ImageButton clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
        clearSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                et_query.setText("");
            }
        });
        et_query.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text goes to the current adapter's filter; titleSearch, which is set on
                // every adapter, decides which items match.
                adapter.getFilter().filter(s); //按标题过滤列表
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        appDef = AppDefMgr.instance().getAppByCode("OA_TODO");

        orgListView = pulltoRefreshListView.getRefreshableView();
        footview = View.inflate(getActivity(), R.layout.jiazhai, null);
        footview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The footer is added before setAdapter, which ListView requires on older Android
        // versions.
        orgListView.addFooterView(footview);
        // The adapter holds beanList itself, so later appends show up after notifyDataSetChanged.
        adapter = new TodoAdapter(getActivity(), beanList);

        orgListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Matching is a case-sensitive substring test: the title "Leave request" matches "request"
        // but not "Request", and an empty query matches every item because indexOf("") returns 0.
        adapter.setService(titleSearch = new BaseArrayAdapter.IService<TodoBean>() {

            @Override
            public boolean add(TodoBean orgBean, String query) {

                return orgBean.getTodoTitle().indexOf(query) > -1;
            }
        });
        // getData's success and error handlers close this dialog; the first fetch comes from
        // onResume.
        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));
        if (beanList.size() > 0) {
            beanList.clear();
        }
        pulltoRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // 底部加载栏可见时加载下一页
                if (footview.getVisibility() == View.VISIBLE && !isLock) {
                    pagerTime = "";
                    newPage++;
                    getData(newPage);
                }
            }
        });


        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item is read through the list's own adapter, so the tapped position is
                // resolved by the adapter that is actually on screen.
                TodoBean todoBean = (TodoBean) orgListView.getAdapter().getItem(position);
                url=todoBean.getTodoAppUrl();

                // Items with code "hr" first have their address resolved by handlerHrUrl; all
                // others open their stored URL directly, after dealX5Url has rewritten it for the
                // "x5" app code.
                if (todoBean.getTodoCode().equals("hr")){
                    handlerHrUrl(todoBean.getTodoTitle(), url);

                }else{

                    if (todoBean.getStr("appCode").equals("x5")){
                        url=dealX5Url(url);
                    }

                    WebviewParam webviewParam = new WebviewParam();
                    webviewParam.text = todoBean.getTodoTitle();

                    // Direct items open with the web view header hidden, while handlerHrUrl shows
                    // it with the title.
                    webviewParam.hideHeader = true;
                    webviewParam.url = url;
                    OpenUrlUtils.open(getActivity(), webviewParam);
                }

            }
        });

        // The receiver is unregistered in onDestroy.
        registerReceiver("BROADCAST_TODO_RELOAD", todoReceiver);
    }

    private void handlerHrUrl(final String todoTitle, String todoUrl) {
         TodoManager.getUrlFromHr(todoUrl, new CmdCallback() {
             @Override
             public void onSuccess(OutBean outBean) {
                 String comUrl = outBean.getStr("comUrl");
                 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         WebviewParam webviewParam = new WebviewParam();
                         webviewParam.text = todoTitle;
                         webviewParam.title = todoTitle;
                         webviewParam.hideHeader = false;
                         webviewParam.url = comUrl;
                         OpenUrlUtils.open(getActivity(), webviewParam);
                     }


                 });

             }

             @Override
             public void onError(OutBean outBean) {

             }
         });
    }


    /**
     * Called when the last page has arrived; once the footer is hidden, the last-item listener
     * stops asking for more pages.
     */
    private void hideFootView() {
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);

    }

    /**
     * Shows the spinner and text again; iv_up stays hidden in both states.
     */
    private void showFootView() {
        footview.setVisibility(View.VISIBLE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
    }

    /**
     * Performs the same page-1 reset and delayed fetch as onResume, but does not show the footer
     * again.
     */
    private BroadcastReceiver todoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "BROADCAST_TODO_RELOAD"://刷新数据
                    newPage = 1;
                    pagerTime = "";
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getData(newPage);
                        }
                    }, 500);
                    break;


            }
        }
    };

    /**
     * Requests one page and applies the result on the UI thread. Page 1 replaces the list and
     * later pages add to it. A call made while isLock is set is dropped.
     */
    public void getData(final int pageNum) {
        if (isLock) {
            return;
        }
        isLock = true;
        TodoManager.getTodoList(pageNum, pagerTime, new CmdCallback() {

            @Override
            public void onSuccess(final OutBean outBean) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pulltoRefreshListView.cancelLongPress();
                        pulltoRefreshListView.onRefreshComplete();
                        try {
                            // Leaves without changing anything once the screen is closed; the
                            // finally block still clears isLock.
                            if (getActivity() == null || getActivity().isFinishing()) {  // 界面已关闭
                                return;
                            }
                            cancelLoadingDlg();
                            String sData = outBean.getStr("data");
                            Bean data = JsonUtils.toBean(sData);
                            if (data == null)
                                return;

                            List<Bean> listBean = data.getList("list");

                            // A count that is missing or not a number throws here, and the catch
                            // block below leaves the list as it was.
                            int todoCount = Integer.parseInt(data.getStr("count"));
                            int noticeCount = TodoNoticeMgr.getInstance().getUnReadNoticeCount();
                            int type = todoCount + noticeCount;

                            EMRedFlagEvent emRedFlagEvent = new EMRedFlagEvent();
                            emRedFlagEvent.setAppCode("OA_TODO");
                            emRedFlagEvent.setUnread(type);

                            RedFlagEventMgr.instance().save(emRedFlagEvent, "discovery");
                            // Page 1 builds a fresh adapter over the same cleared beanList and
                            // sets titleSearch on it again, so any earlier filter result is
                            // dropped.
                            if (pageNum == 1) {
                                if (beanList.size() > 0) {
                                    beanList.clear();
                                }
                                adapter = new TodoAdapter(getActivity(), beanList);
                                adapter.setService(titleSearch);
                                orgListView.setAdapter(adapter);
                            }

                            for (Bean bean : listBean) {
                                TodoBean todoBean = new TodoBean(bean);
                                beanList.add(todoBean);
                            }
                            Bean pagerInfo = data.getBean("pageInfo");

                            adapter.notifyDataSetChanged();// 集合更新 刷新界面
                            // The page numbers are compared as strings: newPage "3" equal to
                            // totalPage "3" means the last page, so the footer is hidden.
                            if (pagerInfo.getStr("newPage").equals(pagerInfo.getStr("totalPage"))) {
                                hideFootView();
                                pulltoRefreshListView.cancelLongPress();
                                pulltoRefreshListView.onRefreshComplete();
                            }

                            isLock = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            isLock = false;
                        }
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the lock and rolls back the page raised by the last-item
                        // listener.
                        isLock = false;
                        newPage--;
                        cancelLoadingDlg();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters only while the fragment is still attached to an activity.
        if (getActivity() != null)
            getActivity().unregisterReceiver(todoReceiver);
        super.onDestroy();
    }

    /**
     * Reports an access to a to-do item through the access2Todo action of CC_COMMON_COUNT_SERV,
     * with the user code, the item's fields, the given app id and device "ANDROID". The result is
     * only logged.
     */
    private void statisticalOperations(TodoBean todoBean, String appId) {
        //开始统计
        Bean param = new Bean();
        param.set("userCode", EMSessionManager.getLoginInfo().getCode());
        param.set("todoId", todoBean.getTodoId());
        param.put("todoTitle", todoBean.getTodoTitle());
        param.set("todoCode", todoBean.getTodoCode());
        param.set("todoCatalog", todoBean.getTodoCatalog());
        param.put("appCode", appId);
        param.set("doneUserName", todoBean.getDoneUserName());
        param.set("accessDevice", "ANDROID");


        ShortConnection.doAct("CC_COMMON_COUNT_SERV",
                "access2Todo",
                param,
                new ShortConnHandler() {

                    @Override
                    public void onSuccess(OutBean returnBean) {
                        Log.i("statisticalOperations", "统计成功！");

                    }

                    @Override
                    public void onError(OutBean outBean) {
                        Log.i("statisticalOperations", "统计失败！");
                    }
                });
    }
}
