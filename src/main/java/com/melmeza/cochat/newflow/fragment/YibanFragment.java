/*
 * Shows a paginated list of completed to-do items under two header-selected tabs, one for items
 * started by the user and one for items that passed through the user, and opens a tapped item in a
 * web view. onActivityCreated wires the search box, the tab header and the scroll-to-end paging,
 * then loads the first page of the "through me" tab. All loading goes through getData, which lets
 * only one request run at a time, appends the results to the tab's list and records per tab the
 * last page loaded and whether paging is finished. onResume clears the current tab (when no load
 * is running) and reloads it from page one.
 */
package com.melmeza.cochat.newflow.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.newflow.adapter.TodoAdapter;
import com.melmeza.cochat.newflow.adapter.YiBanAdapter;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.ChooseButton;
import com.melmeza.echat.R;
import com.melmeza.function.newflow.bean.TodoBean;
import com.melmeza.function.newflow.service.TodoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YibanFragment extends BaseFragment {
    private int faqiTAg = 1;//json返回值contant里
    private int liujingTag = 0;//json返回值contant里
    /**
     * Page number of the most recent request; it is reset to 1 whenever a tab is loaded from
     * scratch.
     */
    private int newPage = 1;
    private String url="";
    private ListView orgListView;
    private PullToRefreshListView pulltoRefreshListView;
    private EditText et_query;

    private ChooseButton headerView;
    private List<TodoBean> faqi = new ArrayList<>();
    private List<TodoBean> liujing = new ArrayList<>();
    private TodoAdapter faqiAdapter,liujingAdapter;
    private View footview;
    /**
     * Set while a getData request is running and cleared on the UI thread when it succeeds or
     * fails, so at most one request is in flight across both tabs.
     */
    private boolean isLock = false;
    /**
     * Maps a tab's request code to the last page number that loaded successfully; the
     * scroll-to-end listener asks for the page after it.
     */
    private HashMap<Integer,Integer> pageMap = new HashMap<>();
    /**
     * Maps a tab's request code to the paging time sent with its next request; getPagertime
     * returns an empty string for a code that has no entry.
     */
    private HashMap<Integer,String> map ; {
        map = new HashMap<>();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_yiban, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //TODO:切换语言 把json返回的值放在string里
        faqiTAg = Integer.parseInt(getResources().getString(com.melmeza.base.R.string.todo_open));
        liujingTag = Integer.parseInt(getResources().getString(com.melmeza.base.R.string.todo_close));
        setBarTitle(com.melmeza.base.R.string.yiban);

        getView().findViewById(R.id.right_image).setVisibility(View.GONE);
        pulltoRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.list);
        // Pull-to-refresh is turned off; more pages are loaded only through the last-item-visible
        // listener set below.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        ((TextView)getView().findViewById(R.id.tv_hint)).setText(getString(com.melmeza.base.R.string.no_yiban_data));
        et_query = (EditText) getView().findViewById(R.id.query);
        final ImageButton clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_query.setText("");
            }
        });
        et_query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both adapters are filtered, so the current query is already applied to whichever
                // tab is selected next.
                faqiAdapter.getFilter().filter(s);
                liujingAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }


        });
        orgListView = pulltoRefreshListView.getRefreshableView();
        // The footer's visibility serves as the "more pages exist" flag: the scroll listener loads
        // the next page only while it is VISIBLE.
        footview =  View.inflate(getActivity(), R.layout.jiazhai, null);
        footview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        headerView = new ChooseButton(getContext());
        List<Bean> beanList = new ArrayList<>();

        Bean bean1 = new Bean();
        bean1.set("NAME", getString(com.melmeza.base.R.string.isfromme));
        bean1.set("CODE", faqiTAg);

        // Final so the selection listener can tell the two tabs apart by reference identity rather
        // than by field values.
        final Bean bean2 = new Bean();
        bean2.set("NAME", getString(com.melmeza.base.R.string.throughme));
        bean2.set("CODE", liujingTag);
        // bean2 is added first, so "through me" is the first tab, which matches the liujing
        // adapter and the liujingTag load set up below.
        beanList.add(bean2);
        beanList.add(bean1);

        headerView.setData(beanList);
        headerView.setChooseSelect(new ChooseButton.ChooseSelect() {
            @Override
            public void select(Bean bean) {
                if(bean == bean2){
                    orgListView.setAdapter(liujingAdapter);
                    ((TextView)getView().findViewById(R.id.tv_hint)).setVisibility(liujing.size() > 0 ? View.GONE : View.VISIBLE );
                } else {
                    orgListView.setAdapter(faqiAdapter);
                    ((TextView)getView().findViewById(R.id.tv_hint)).setVisibility(faqi.size() > 0 ? View.GONE : View.VISIBLE );
                }

                int index = ("" + getSeleted()).equals(getString(com.melmeza.base.R.string.todo_open))?com.melmeza.base.R.string.todo_open:com.melmeza.base.R.string.todo_close;
                // No flag under this key means the tab has never finished a load, so its first
                // page is requested; otherwise the stored flag decides whether the "load more"
                // footer is shown.
                if(orgListView.getTag(index) == null){
                    newPage = 1;
                    getData(getSeleted(),newPage);
                }else{
                    if((Boolean)orgListView.getTag(index)){
                        hideFootView();
                    }else {
                        showFootView();
                    }
                }
            }
        });
        // The header takes position 0 in the list, so item positions in the click listener are
        // offset by one.
        orgListView.addHeaderView(headerView);

        faqiAdapter = new YiBanAdapter(getActivity(),faqi);
        liujingAdapter = new YiBanAdapter(getActivity(),liujing);
        orgListView.setAdapter(liujingAdapter);

        //设置搜索业务逻辑
        faqiAdapter.setService(new BaseArrayAdapter.IService<TodoBean>() {
            @Override
            public boolean add(TodoBean bean, String query) {
                // A case-sensitive substring match on the title; an empty query matches every
                // item.
                if (bean.getTodoTitle().indexOf(query) > -1) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));

        // Only the "through me" tab is loaded here; the other tab is loaded the first time it is
        // selected.
        getData(liujingTag,newPage);
        hideFootView();

        pulltoRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (footview.getVisibility() == View.VISIBLE) {//footview = 0可见 = 8不可见
                    // For example, if page 2 is the last page loaded for this tab, page 3 is
                    // requested; with no entry recorded, page 1 is requested.
                    Integer loaded = pageMap.get(getSeleted());
                    newPage = (loaded == null ? 0 : loaded) + 1;
                    getData(getSeleted(), newPage);
                }
            }
        });



        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getAdapter returns the header-wrapping adapter, which returns null for the
                // header row, so a tap on the tab header ends here.
                TodoBean  bean = (TodoBean) orgListView.getAdapter().getItem(position);
                if(bean == null){
                    return;
                }
                url = bean.getTodoAppUrl();
                if(bean.getTodoCode().equals("hr")){
                    handlerHrUrl(bean.getTodoTitle(), url);
                    return;
                }

                if(bean.getStr("appCode").equals("x5")){
                    url = dealX5Url(url);
                }
                WebviewParam webviewParam = new WebviewParam();
                webviewParam.text = bean.getTodoTitle();
                webviewParam.hideHeader = true;
                webviewParam.url = url;
                OpenUrlUtils.open(getActivity(), webviewParam);
            }
        });
    }

    private void handlerHrUrl(final String todoTitle, final String todoUrl) {
        // The callback may arrive off the UI thread, so the web view is opened through
        // runOnUiThread; onError is empty, so a failed lookup opens nothing.
        TodoManager.getUrlFromHr(todoUrl, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                final String comUrl = outBean.getStr("comUrl");
                YibanFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebviewParam webviewParam = new WebviewParam();
                        webviewParam.text = todoTitle;
                        webviewParam.title = todoTitle;
                        webviewParam.hideHeader = false;
                        webviewParam.url = comUrl;
                        OpenUrlUtils.open(getActivity(),webviewParam);
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the load started in onActivityCreated is still pending, isLock skips both the clear
        // and the getData call below, so the first page is not requested twice.
        if (!isLock && getSeleted() == faqiTAg) {
            faqi.clear();
            faqiAdapter.notifyDataSetChanged();
        } else if (!isLock && getSeleted() == liujingTag) {
            liujing.clear();
            liujingAdapter.notifyDataSetChanged();
        }
        // The cleared list is refilled from page one; items already on the list are kept if a load
        // is running.
        newPage =1;
        getData(getSeleted(),newPage);
        EChatApp.getInstance().setWebViewrefresh(false);
    }

    public int getSeleted(){
        Bean bean;
        // Each header button carries its Bean as its view tag; the CODE field set in
        // onActivityCreated is the tab's request code.
        View view = headerView.getSelectView();
        bean = (Bean) view.getTag();
        return bean.getInt("CODE");
    }

    private void hideFootView() {
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
    }

    private void showFootView() {
        footview.setVisibility(View.VISIBLE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
        footview.findViewById(R.id.iv_up).setVisibility(View.VISIBLE);
    }

    public String getPagertime(int code) {
        // An absent code yields an empty string instead of null for the request.
        return map.get(code) == null ? "" : map.get(code);
    }

    public void getData(final int code, final int pageNum){
        // A call made while another request runs is dropped, not queued, so callers cannot rely on
        // it loading anything.
        if (isLock) return;
        isLock = true;
        TodoManager.getAlreadyList(pageNum, getPagertime(code), code, new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {
                YibanFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The response may arrive after the activity has closed; returning
                            // here skips touching views, and the finally block still clears the
                            // lock.
                            if(getActivity() == null || getActivity().isFinishing()){
                                return;
                            }
                            cancelLoadingDlg();
                            Bean bean = JsonUtils.toBean(outBean.getStr("data"));
                            // A response without parsable data leaves the lists unchanged; the
                            // finally block still releases the lock.
                            if (bean == null) return;
                            List<Bean> list = bean.getList("list");
                            String pagerTime = "";
                            for (Bean b : list) {
                                TodoBean todoBean = new TodoBean(b);
                                if (code == faqiTAg) {
                                    faqi.add(todoBean);
                                    pagerTime = "";
                                } else {
                                    liujing.add(todoBean);
                                    pagerTime = "";
                                }
                            }
                            map.put(code, pagerTime);
                            // Stored only after the items are appended, so a failed page is
                            // requested again on the next scroll to the end.
                            pageMap.put(code, pageNum);
                            faqiAdapter.notifyDataSetChanged();
                            liujingAdapter.notifyDataSetChanged();

                            if (code == faqiTAg){
                                ((TextView)getView().findViewById(R.id.tv_hint)).setVisibility(faqi.size() > 0 ? View.GONE : View.VISIBLE );
                            } else {
                                ((TextView)getView().findViewById(R.id.tv_hint)).setVisibility(liujing.size() > 0 ? View.GONE : View.VISIBLE );
                            }

                            boolean isOver = false;
                            bean = bean.getBean("pageInfo");
                            // The page numbers are compared as strings; for example, newPage "3"
                            // and totalPage "3" hide the footer and mark the tab finished, while
                            // "2" and "3" show it again.
                            if (bean.getStr("newPage").equals(bean.getStr("totalPage"))) {
                                hideFootView();
                                isOver = true;
                            } else {
                                showFootView();
                                isOver = false;
                            }
                            // This uses the same string comparison as the selection listener, so
                            // the flag is stored under the key that listener reads.
                            if(("" + code).equals(getString(com.melmeza.base.R.string.todo_open))) orgListView.setTag(com.melmeza.base.R.string.todo_open,isOver);
                            else orgListView.setTag(com.melmeza.base.R.string.todo_close,isOver);
                        }catch (Exception e){
                            e.printStackTrace();
                        } finally {
                            // release the lock on every path so later loads are not blocked
                            isLock = false;
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean inBean) {
                YibanFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is released on failure as well; otherwise no later load could
                        // start.
                        isLock = false;
                        cancelLoadingDlg();
                    }
                });

            }
        });
    }
}
