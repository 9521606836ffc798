/*
 * Lists the flow categories fetched from the server, filters them by title as the user types, and
 * opens the detail screen for a tapped category. The fetched items go into dataList, which backs
 * the adapter, so notifying the adapter is enough to redraw the list. onCreate calls initView
 * before initData and initEvent, because the load callback and the listeners both use the adapter
 * and views that initView creates.
 */
package com.melmeza.cochat.flowcentre.activity;

import android.content.Intent;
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
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.flowcentre.adapter.FlowCentreAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.flowcentre.bean.FlowCentreCategoryBean;
import com.melmeza.function.flowcentre.service.FlowCentreMgr;

import java.util.ArrayList;
import java.util.List;

public class FlowCategoryActivity  extends BaseActivity {

    private ListView list;
    private EditText query;
    private ImageButton clearSearch;
    /**
     * Handed to the adapter as its backing list. Items are only ever appended to it, and initData
     * runs once per onCreate, so it starts out empty.
     */
    private List<FlowCentreCategoryBean> dataList = new ArrayList<>();
    private FlowCentreAdapter adapter;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_flow_category);
        setBarTitle(com.melmeza.base.R.string.flow_category);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        TextView tv_empty = (TextView) findViewById(R.id.tv_empty);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(tv_empty);
        query = (EditText) findViewById(R.id.query);
        query.setHint(getResources().getString(com.melmeza.base.R.string.search));
        clearSearch = (ImageButton) findViewById(R.id.search_clear);

        adapter = new FlowCentreAdapter(this, dataList);
        adapter.setService(new BaseArrayAdapter.IService<FlowCentreCategoryBean>() {
            // The search rule is a case-sensitive substring match on the menu title alone.
            @Override
            public boolean add(FlowCentreCategoryBean bean, String query) {
                return bean.getMenuTitle().contains(query);
            }
        });
        list.setAdapter(adapter);
    }
    private void initData() {
        showLoadingDlg("");
        // Both outcomes switch to the UI thread before touching the loading dialog or the list.
        FlowCentreMgr.getFlowCategoryList(new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {
                FlowCategoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The dialog is dismissed before parsing, so a failed parse inside the
                            // try still clears it.
                            cancelLoadingDlg();
                            //获取返回的列表结果
                            List<Bean> listBean = JsonUtils.toBean(outBean.getStr("data")).getList("list");
                            for (Bean bean : listBean) {
                                FlowCentreCategoryBean todoBean = new FlowCentreCategoryBean(bean);
                                dataList.add(todoBean);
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
                FlowCategoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                    }
                });
            }
        });
    }

    private void initEvent() {

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the box fires onTextChanged, which filters again and hides this button.
                query.setText("");

            }
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The adapter filters again on every change, and the clear button shows only while
                // the box has text.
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
                // The item comes from the adapter, not from dataList, so the position matches the
                // filtered rows on screen.
                FlowCentreCategoryBean fccBean = adapter.getItem(position);
                Intent intent = new Intent(FlowCategoryActivity.this,FlowCentreDetailActivity.class);
                // TITLE becomes the detail screen's bar title, and BIG_ID is the category id it
                // loads.
                intent.putExtra("TITLE", fccBean.getMenuTitle());
                intent.putExtra("BIG_ID",fccBean.getBigMenuId());
                startActivity(intent);
            }
        });
    }
}
