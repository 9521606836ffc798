/*
 * Shows a unit picker with two tabs, common (CODE 0) and company (CODE 1), over one list that
 * swaps between a CommonAdapter and an OrgAdapter, and returns the pick to the caller as an
 * activity result. getData fetches a tab's rows through NewsMgr and replaces commonList or orgList
 * on the UI thread. getSeleted reads the active tab from the header and steers loading, clicks and
 * deletes. A typed query filters both adapters at once. A company pick or a common-tab delete is
 * sent through saveAttention, which finishes the activity when the call succeeds.
 */
package com.melmeza.cochat.inforportal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.inforportal.adapter.CommonAdapter;
import com.melmeza.cochat.inforportal.adapter.OrgAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.widget.ChooseButton;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.CommonBean;
import com.melmeza.function.news.bean.OrgBean;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a unit from two tabs: common (CODE 0) and company (CODE 1). The pick is
 * returned through setResult(NewsMainActivity.CHANGE_PORTAL_RESULT) with "portorgCode" and "name".
 */
public class ChangeGatewayActivity extends BaseActivity2 {
    /**
     * Pull-to-refresh wrapper; its inner ListView (orgListView) holds the tab header, the rows and
     * the load-more footer.
     */
    private PullToRefreshListView pulltoRefreshListView;
    private ListView orgListView;
    /**
     * Load-more footer; its visibility gates further loads in the last-item listener.
     */
    private View footview;

    /**
     * Backing list for commonAdapter, refilled in getData when the tab code is 0.
     */
    private List<CommonBean> commonList = new ArrayList<>();
    /**
     * Backing list for orgAdapter, refilled in getData for any other tab code.
     */
    private List<OrgBean> orgList = new ArrayList<>();

    private CommonAdapter commonAdapter;
    private OrgAdapter orgAdapter;

    private TextView tvHint;//无数据提示

    /**
     * Tab strip added as the list header; each tab view carries the Bean that getSeleted reads
     * CODE from.
     */
    private ChooseButton headerView;
    private EditText et_query;
    private RelativeLayout img_qiehuan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_gateway);
        setBarTitle(getString(R.string.please_select_the_unit));
        addInfo();
        pulltoRefreshListView = (PullToRefreshListView)findViewById(R.id.list);
        // Pull gestures are off, so extra pages come only from the last-item listener below.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvHint.setText(getString(com.melmeza.base.R.string.no_data));

        et_query = (EditText)findViewById(R.id.query);
        final ImageButton clearSearch = (ImageButton)findViewById(R.id.search_clear);
        clearSearch.setVisibility(View.GONE);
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
                // Both adapters are filtered, not just the visible one, so switching tabs keeps
                // the current query applied.
                commonAdapter.getFilter().filter(s);
                orgAdapter.getFilter().filter(s);
                // The clear button is GONE at start but only INVISIBLE once the text is emptied
                // again, so after first use it keeps its space in the layout.
                if (s.length() > 0){
                    clearSearch.setVisibility(View.VISIBLE);
                }else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        orgListView = pulltoRefreshListView.getRefreshableView();
        //加载更多
        footview = View.inflate(this,R.layout.jiazhai,null);
        // Added before any adapter is set, as headers and footers are wrapped around whichever
        // adapter is set later.
        orgListView.addFooterView(footview);
        footview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //顶部tab选择
        headerView = new ChooseButton(this);
        final List<Bean> beanList = new ArrayList<>();
        Bean bean = new Bean();
        bean.set("NAME", getString(com.melmeza.base.R.string.company));
        bean.set("CODE",1);

        final Bean bean1 = new Bean();
        bean1.set("NAME", getString(R.string.common));
        bean1.set("CODE",0);

        // The common tab is added first, matching the default adapter and the initial getData(0).
        beanList.add(bean1);
        beanList.add(bean);
        headerView.setData(beanList);
        headerView.setChooseSelect(new ChooseButton.ChooseSelect() {
            @Override
            public void select(Bean bean) {
                // Tabs are matched by object identity against bean1, so only that exact Bean
                // instance means the common tab.
                if (bean == bean1){
                    orgListView.setAdapter(commonAdapter);
                    tvHint.setVisibility(commonList.size() > 0 ? View.GONE : View.VISIBLE);
                }else {
                    orgListView.setAdapter(orgAdapter);
                    tvHint.setVisibility(orgList.size() > 0 ? View.GONE : View.VISIBLE);
                }

                int todoOpen;
                String s = getSeleted()+"";
                if (s.equals(getString(com.melmeza.base.R.string.todo_open))){
                    todoOpen = com.melmeza.base.R.string.todo_open;
                }else {
                    todoOpen = com.melmeza.base.R.string.todo_close;
                }
                //判断当前列表是否全部加载完毕
                Object tag = orgListView.getTag(todoOpen);
                // With no Boolean stored under that key the current tab is fetched; with one, true
                // hides the footer and false shows it.
                if (tag == null){
                   getData(getSeleted(),null);
                }else {
                    boolean isLoadingAll = (Boolean) orgListView.getTag(todoOpen);
                    if (isLoadingAll){
                        hideFootView();
                    }else {
                        showFootView();
                    }
                }
            }
        });
        // addHeaderView with no data makes the wrapped adapter return null for the header
        // position, which the click handlers check for.
        orgListView.addHeaderView(headerView);

        // Both adapters share the activity's lists, so getData only needs to fill the lists and
        // call notifyDataSetChanged.
        commonAdapter = new CommonAdapter(this,1,commonList);
        orgAdapter = new OrgAdapter(this,1,orgList);
        orgListView.setAdapter(commonAdapter);
        orgAdapter.setService(new BaseArrayAdapter.IService<OrgBean>() {
            @Override
            public boolean add(OrgBean T, String query)
            {
                // Matches when the query occurs anywhere in the company name; an empty query gives
                // indexOf 0 and matches every row.
                return T.getName().indexOf(query) > -1; //用公司名称的搜索
            }
        });

        //默认从第一个页签-常用页签开始加载
        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));
        // The initial load is always the common tab; its success callback dismisses the loading
        // dialog.
        getData(0, null);
        // The footer starts hidden, so the last-item listener requests nothing until showFootView
        // runs.
        hideFootView();
        pulltoRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // More data is requested only while the footer is showing, so hideFootView also
                // stops these loads.
                if (footview.getVisibility() == View.VISIBLE){
                    getData(getSeleted(), null);
                }

            }
        });
        //点击切换
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem goes through the header/footer wrapper, so taps on the tab strip or
                // footer yield null and are ignored.
                Bean bean = (Bean)orgListView.getAdapter().getItem(position);
                if(bean!=null)
                {
                    // Company tab: the result uses PORTAL_ORG, but a row without PORTAL_ID only
                    // shows a toast and the activity stays open.
                    if (getSeleted() == 1) {
                        String code = bean.getStr("PORTAL_ID");
                        String name = bean.getStr("PORTAL_NAME");
                        if (StringUtils.isEmpty(code)) {
                            ToastUtils.shortMsg("此机构下没有门户,不可以切换!");
                        } else {
                            // enterMain only sets the result; the activity closes when
                            // saveAttention reports success.
                            enterMain(bean.getStr("PORTAL_ORG"), name);
                            saveAttention(code, "");
                        }
                    }else {
                        // Common tab: every stored row whose portal org equals the tapped row's
                        // PORTAL_ORG sets the result, a later match overwriting an earlier one.
                        for (CommonBean comBean : commonList) {
                            String PORTAL_ORG = comBean.getPortalOrg();
                            String PORTAL_NAME = bean.getStr("PORTAL_NAME");
                            if (PORTAL_ORG.equals(bean.getStr("PORTAL_ORG"))) {
                                enterMain(PORTAL_ORG, PORTAL_NAME);
                            }
                        }
                        // Finishes even when no row matched; no setResult then, so the caller gets
                        // RESULT_CANCELED.
                        finish();
                    }
                }
            }
        });
        //长按删除
        orgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-pressing the header or footer gives null, so no menu is built for them.
                final Bean bean = (Bean) orgListView.getAdapter().getItem(position);
                if(bean!=null)
                {
                    List<CommonMenuItem> menuList = new ArrayList<>();
                    menuList.add(CommonMenuItem.create("del", getString(com.melmeza.base.R.string.delete)));
                    final CommonMenuDialog dialog = new CommonMenuDialog(ChangeGatewayActivity.this, menuList);
                    dialog.itemClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CommonMenuItem item = (CommonMenuItem) v.getTag();
                            switch (item.getCode()){
                                case "del":
                                    // Delete only acts on the common tab, sending the portal id
                                    // with the attention-record key.
                                    if (getSeleted() == 0) {
                                        String PORTAL_ID = bean.getStr("PORTAL_ID");//门户id
                                        String _PK_ = bean.getStr("_PK_");//关注门户人员表主键

                                        saveAttention(PORTAL_ID, _PK_);
                                    }
                                    break;
                                    default:
                                        break;
                            }
                        }
                    });
                }
                // Returning true consumes the long press so the item click does not fire as well.
                return true;
            }
        });

        //页签的orgadapter加一个下一级点击事件
        orgAdapter.setOnNextListner(new OrgAdapter.OnNextItem() {
            @Override
            public void OnNext(Bean bean, int position) {
                // Loads the next level under the tapped org by passing it as the parent to getData
                // for the current tab.
                getData(getSeleted(), bean);
            }
        });
    }

    private void addInfo() {
        img_qiehuan = (RelativeLayout)findViewById(R.id.down_list_icon);
        img_qiehuan.setVisibility(View.VISIBLE);
        img_qiehuan.setOnClickListener(rightListener);
    }

    /**
     * 右边点击事件
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Packs the org code and name into the result Intent under the keys the caller reads; it does
     * not finish the activity.
     */
    private void enterMain(String orgCode,String name) {
        Intent intent=new Intent();
        intent.putExtra("portorgCode",orgCode);
        intent.putExtra("name",name);
        setResult(NewsMainActivity.CHANGE_PORTAL_RESULT,intent);
    }

    /**
     * Sends the portal id and record key to NewsMgr; on success it finishes on the UI thread, on
     * error it only logs.
     */
    private void saveAttention(String PORTAL_ID, String _PK_) {
        NewsMgr.getInstance().saveAttentionPortalUser(PORTAL_ID,_PK_,new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * tag selects the list to refill (0 common, anything else org) and parent, when given, names
     * the level to load beneath.
     */
    public void getData(final int tag, Bean parent){
        NewsMgr.getInstance().getAllData(tag,parent,new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        List<Bean> dataList = outBean.getDataList();

                        // Each success replaces the tab's list instead of appending, so repeated
                        // loads never duplicate rows.
                        if (tag == 0){//常用
                            if(commonList.size() > 0){commonList.clear();}
                            for (Bean bean : dataList) {
                                CommonBean commonBean = new CommonBean(bean);
                                commonList.add(commonBean);
                            }
                            tvHint.setVisibility(commonList.size() > 0 ? View.GONE : View.VISIBLE);
                        }else {
                            if(orgList.size() > 0){orgList.clear();}
                            for (Bean bean : dataList) {
                                OrgBean orgBean = new OrgBean(bean);
                                orgList.add(orgBean);
                            }
                            tvHint.setVisibility(orgList.size() > 0 ? View.GONE : View.VISIBLE);
                        }

                        // Both adapters are notified because the list view may be showing either
                        // one.
                        commonAdapter.notifyDataSetChanged();
                        orgAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());

            }
        });
    }
    //获取当前选中模式
    public int getSeleted() {
        // Reads CODE from the Bean on the selected tab view, giving 0 for common and 1 for
        // company.
        View view = headerView.getSelectView();
        Bean bean = (Bean) view.getTag();
        return bean.getInt("CODE");
    }

    /**
     * Hides the footer and its progress bar, text and arrow, which also stops the last-item
     * listener from loading.
     */
    private void hideFootView(){//隐藏更多
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
    }
    private void showFootView(){//显示更多
        footview.setVisibility(View.VISIBLE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
        footview.findViewById(R.id.iv_up).setVisibility(View.VISIBLE);
    }

}
