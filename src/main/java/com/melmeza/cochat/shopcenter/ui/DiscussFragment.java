/*
 * Shows the comments on one item, named by the appName and id arguments, as a paged list, and lets
 * the user post a new comment. getDiscussList fetches one page through AppCenterManager and
 * appends its rows to discussList, which the adapter displays. Reaching the last row asks for the
 * next page. The footer view acts as the end-of-data flag: once hideFootView sets it GONE,
 * getDiscussList sends nothing more. A successful post clears the list, shows the footer again,
 * resets the page to 1 and reloads, and each response is handled inside runOnUiThread only while
 * the fragment is attached.
 */
package com.melmeza.cochat.shopcenter.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.evenbusmsg.ParseMessage;
import com.melmeza.cochat.shopcenter.adapter.DiscussAdapter;
import com.melmeza.cochat.shopcenter.entity.DiscussDetail;
import com.melmeza.cochat.shopcenter.manager.AppCenterManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 评论fragment
 */
public class DiscussFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Trimmed text of the input box, captured on each send click; getAddDiscussData sends this
     * value, so it must be set before that call.
     */
    private String ctx;
    // 传递的参数
    public static final String appName = "appName";
    /**
     * Argument keys read in onCreateView2: the values stored under appName and id go with every
     * list request and every new comment.
     */
    public static final String id = "id";
    //广播接收
    public static String DISCUSSRECEIVER = "DISCUSSRECEIVER";
    private ListView listview;
    private DiscussAdapter mAdapter;  //评论的处理器
    private ArrayList<DiscussDetail> discussList = new ArrayList<DiscussDetail>();
    private DiscussDetail discussData = new DiscussDetail();
    private String app_name;
    private String app_id;
    private View footview;
    private EditText discuss_et;
    private Button comment_btn;
    /**
     * 1-based page number sent with each list request. It is incremented before a load-more
     * request, decremented when a request fails, and reset to 1 after a successful post.
     */
    private int NOWPAGE = 1;
    /**
     * True from sending a list request until its success or error callback runs on the UI thread;
     * the load-more listener ignores triggers while it is set, so the same page is not requested
     * twice.
     */
    private boolean isLoading = false;
    /**
     * Starts at "0" and changes to "1" once a comment has been posted successfully.
     */
    public String isRefresh = "0";

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discuss, null);
        // 接收EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // Guarded with isRegistered because this runs each time the view is created, while
            // unregister happens only in onDestroy; EventBus throws if the same subscriber is
            // registered twice.
            EventBus.getDefault().register(this);
        }
        // 获取传过来的参数
        Bundle bundle = getArguments();
        app_name = bundle.getString(appName);
        app_id = bundle.getString(id);
        // 初始化view
        initView(view);
        final PullToRefreshListView pulltoRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list_discuss);
        // Pull gestures are turned off; the widget is kept for its last-item-visible callback,
        // which drives paging.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        listview = pulltoRefreshListView.getRefreshableView();
        // 请求数据，获取评论的列表
        getDiscussList();
        // 实例化adapter
        mAdapter = new DiscussAdapter((BaseActivity) getActivity(), discussList);
        // The footer doubles as the "more pages" flag: once hideFootView sets it GONE,
        // getDiscussList returns without sending a request.
        footview = View.inflate(getActivity(), R.layout.jiazhai, null);
        listview.addFooterView(footview);
        listview.setAdapter(mAdapter);
        // The first request is asynchronous, so the list is normally still empty here; an empty
        // list hides the footer in the success callback once the result is known.

        // 加载更多
        pulltoRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // No further page once the footer is hidden (last page reached) or while a request
                // is still pending.
                if (footview.getVisibility() == View.GONE || isLoading) {
                    return;
                }
                // The page is advanced before the request, and the error callback steps it back.
                // For example, if page 2 fails, NOWPAGE goes from 2 back to 1, and the next
                // trigger asks for page 2 again.
                NOWPAGE++;
                getDiscussList();
                mAdapter.notifyDataSetChanged();
            }
        });
        discuss_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The selected state marks the send button active whenever the box holds any
                // character, spaces included; onClick trims the text and rejects blank input
                // separately.
                if (!s.toString().isEmpty()) {
                    comment_btn.setSelected(true);
                } else {
                    comment_btn.setSelected(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }


    private void initView(View view) {
        discuss_et = (EditText) view.findViewById(R.id.discuss_et);
        comment_btn = (Button) view.findViewById(R.id.comment_btn);
        // Starts unselected because the input box starts empty.
        comment_btn.setSelected(false);
        comment_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.comment_btn:
                // An empty box does nothing. Text made only of spaces passes this check but is
                // caught after trimming below, where a toast is shown.
                if (discuss_et.getText().toString().isEmpty()) {
                    return;
                }
                comment_btn.setSelected(true);
                discuss_et.setSelected(true);
                ctx = discuss_et.getText().toString().trim();
                if (TextUtils.isEmpty(ctx)) {
                    ToastUtils.shortMsg("评论内容不能为空!");
                } else {
                    getAddDiscussData();
                }
                break;
            default:
                comment_btn.setSelected(false);
                discuss_et.setSelected(false);
                break;
        }
    }

    // 添加评论内容
    private void getAddDiscussData() {
        // Sends the trimmed text held in ctx together with app_name and app_id.
        AppCenterManager.getAddApplyDiscuss(app_name, app_id, ctx, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                // The fragment may be detached by the time the response arrives; in that case
                // nothing on screen is updated.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("OK,评论成功!!");
                            // Tells EventBus subscribers that a comment was added; this fragment's
                            // own subscriber receives it too and ignores it.
                            EventBus.getDefault().post(new ParseMessage("discussOk"));
                            //评论成功后将输入框内容置空
                            discuss_et.setText("");
                            //将评论成功后的状态修改为1
                            isRefresh = "1";
                            //在增加评论以后,底部No more data was显示出来
                            footview.setVisibility(View.VISIBLE);
                            // The footer was made visible just above, so the GONE check in
                            // getDiscussList lets the reload through. Rows are appended, so the
                            // old ones are cleared first. NOWPAGE is reset, so loading starts
                            // again from the first page.
                            if (discussList.size() > 0) {
                                discussList.clear();
                            }
                            NOWPAGE = 1;
                            //评论完了之后显示当前页的评论内容
                            getDiscussList();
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
                            cancelLoadingDlg();
                            ToastUtils.shortMsg("网络错误");
                        }
                    });
                }
            }
        });
    }

    //  获取评论列表
    private void getDiscussList() {
        // footview is still null during the first call from onCreateView2, because the footer is
        // inflated after that call, so the first page always goes out. Later calls stop once the
        // footer is GONE.
        if (footview != null && footview.getVisibility() == View.GONE) {
            return;
        }
        isLoading = true;
        AppCenterManager.getApplyDiscussList(app_name, app_id, NOWPAGE, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            // Rows come under "_DATA_" and paging information under "_PAGE_".
                            List<Bean> dataList = outBean.getList("_DATA_");
                            Log.i("nbnbnb", "Data:"+dataList);
                            for (int i = 0; i < dataList.size(); i++) {
                                Bean bean = dataList.get(i);
                                // A new entity for each row; this local shadows the field of the
                                // same name.
                                DiscussDetail discussData = new DiscussDetail();
                                discussData.setC_USER_CODE(bean.getStr("C_USER_CODE"));
                                discussData.setUSER_NAME(bean.getStr("USER_NAME"));
                                discussData.setUSER_CODE(bean.getStr("USER_CODE"));
                                discussData.setID(bean.getStr("ID"));
                                discussData.setCTX(bean.getStr("CTX"));
                                discussData.setUPVOTE_TOTAL(bean.getStr("UPVOTE_TOTAL"));
                                discussData.setCHANGED(bean.getStr("CHANGED"));
                                discussData.setAPP_ID(bean.getStr("APP_ID"));
                                // Every row gets the same fixed avatar path rather than a value
                                // from the response.
                                discussData.setUSER_IMG("assets/user_image.png");
                                // Rows are appended, so pages build up in the order they were
                                // requested.
                                discussList.add(discussData);
                                //数据全部加载完毕的时候，不显示底部加载更多这一栏
                                Bean pageBean = outBean.getBean("_PAGE_");
                                int showNum = pageBean.getInt("SHOWNUM");
                                // A page shorter than SHOWNUM is the last one, e.g. SHOWNUM 10
                                // with 4 rows hides the footer. The check sits inside the loop, so
                                // an empty page never reaches it; the footer is then hidden only
                                // while the list is still empty.
                                if (dataList.size() < showNum) {
                                    hideFootView();
                                }
                            }
                            // If no rows exist at all, the footer is hidden, so scrolling sends no
                            // load-more request.
                            if (discussList.size() <= 0) {
                                hideFootView();
                            }
                            mAdapter.notifyDataSetChanged();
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
                            isLoading = false;
                            ToastUtils.shortMsg("网络错误");
                            // Undoes the increment made before the request, so the same page is
                            // requested again on the next trigger.
                            NOWPAGE--;
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the footer and its progress bar, text and image children. The GONE state of the footer
     * itself is what blocks later list requests.
     */
    private void hideFootView() {
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the guarded register in onCreateView2.
        super.onDestroy();
        // 注销EventBus
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ParseMessage code) {

    }

}
