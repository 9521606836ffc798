/*
 * Shows the flows of one category, whose id arrives in the BIG_ID extra, filters them by title or
 * description, and opens a tapped flow's URL in the web view under the flow-centre app. Loaded
 * items are appended to dataList, which backs the adapter. initData starts the request before
 * initView creates the adapter, and the success path reaches the adapter only inside
 * runOnUiThread. The app id comes from FlowCentreMgr, so it relies on FlowCentreMainActivity
 * having stored it.
 */
package com.melmeza.cochat.flowcentre.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.flowcentre.adapter.FlowCentreDetailAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.flowcentre.bean.FlowCentreDetailBean;
import com.melmeza.function.flowcentre.service.FlowCentreMgr;

import java.util.ArrayList;
import java.util.List;

public class FlowCentreDetailActivity extends BaseActivity {

    private ListView list;
    private EditText query;
    private ImageButton clearSearch;

    /**
     * Backing list for the adapter; it only grows, by the items in one server reply.
     */
    private List<FlowCentreDetailBean> dataList = new ArrayList<>();
    private FlowCentreDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_fc_detail);
        // The title is the category name passed as TITLE by FlowCategoryActivity.
        setBarTitle(getIntent().getStringExtra("TITLE"));
        initData();
        initView();
        initEvent();
    }

    private void initView() {

        list = (ListView) findViewById(R.id.list);
        TextView tv_empty = (TextView) findViewById(R.id.tv_empty);
        list.setEmptyView(tv_empty);

        query = (EditText) findViewById(R.id.query);
        query.setHint(getResources().getString(com.melmeza.base.R.string.search));
        clearSearch = (ImageButton) findViewById(R.id.search_clear);

        adapter = new FlowCentreDetailAdapter(this, dataList);
        adapter.setService(new BaseArrayAdapter.IService<FlowCentreDetailBean>() {
            // A row matches when its title or its description contains the query; both checks are
            // case-sensitive.
            @Override
            public boolean add(FlowCentreDetailBean bean, String query) {
                return bean.getMenuTitle().contains(query) || bean.getMenuDesc().contains(query);
            }
        });
        list.setAdapter(adapter);
    }


    private void initData() {


        // Passed to the request unchanged, so a missing extra is sent as null.
        String bigCategoryId = getIntent().getStringExtra("BIG_ID");

        showLoadingDlg("");
        FlowCentreMgr.getFlowCategoryDetailList(bigCategoryId, new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {
                // The dialog is dismissed on the callback's own thread; only the list update is
                // moved to the UI thread.
                cancelLoadingDlg();
                FlowCentreDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same reply shape as the category list: a JSON string under data
                            // holding a list array. A failure is printed and the list stays empty.
                            List<Bean> listBean = JsonUtils.toBean(outBean.getStr("data")).getList("list");
                            for (Bean bean : listBean) {
                                FlowCentreDetailBean detailBean = new FlowCentreDetailBean(bean);
                                dataList.add(detailBean);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });
    }

    private void initEvent() {

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                query.setText("");

            }
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Filters on every keystroke; the clear button is visible only while there is
                // text.
                adapter.getFilter().filter(s);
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
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Taken from the adapter so that positions follow the filtered view.
                FlowCentreDetailBean detailBean = (FlowCentreDetailBean) adapter.getItem(position);

                // FlowCentreMainActivity stores this id in its initData, so this screen expects
                // that screen to have run first.
                String appId = FlowCentreMgr.getAppId();
                String url = detailBean.getMenuAppUrl();
                // The same app id is used two ways: as an app-type full id for the page, and
                // through getId to look up the app definition.
                String fullId = IDUtils.getFullId(FlowCentreMgr.getAppId(), IDUtils.IDType.TYPE_APP);
                EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(appId));
                // The inner param carries the app definition, the flow URL and the full id; the
                // outer one adds the flow's title and leaves its other slots null.
                WebviewParam param = WebviewParam.toParam(null,detailBean.getMenuTitle(),null, WebviewParam.toParam(appDef,url,fullId));
                OpenUrlUtils.open(FlowCentreDetailActivity.this,param);
            }
        });
    }
}
