/*
 * Lists the colleagues returned by ShareManager.getAgentIsMe and lets the user open one
 * colleague's calendar details. The list view, its adapter and dataList share one list: the async
 * callback refills dataList and notifies the adapter on the UI thread. onCreate must run initView
 * before initData, because the callback uses the adapter. A title-bar action opens
 * MeAgentActivity.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.cochat.calendar.adpter.WorkmateCalAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.ShareManager;

import java.util.ArrayList;
import java.util.List;

public class WorkmateCalShareActivity extends BaseActivity {
    private ListView listView;
    private List<Bean> dataList = new ArrayList<>();
    private WorkmateCalAdapter adapter;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_other_cal);
        setBarTitle(getString(R.string.colleague_list));
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.list);
        TextView tv_empty = (TextView) findViewById(R.id.tv_empty);
        // The empty-text view is shown in place of the list while the adapter has no rows,
        // including before the first load returns.
        listView.setEmptyView(tv_empty);
        adapter = new WorkmateCalAdapter(this, R.layout.row_other_cal, dataList);
        listView.setAdapter(adapter);
    }

    private void initData() {
        showLoadingDlg("");
        // The request is sent with an empty Bean; on error only the loading dialog is closed and
        // the list stays as it was.
        ShareManager.getAgentIsMe(new Bean(), new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Bean> list = (List<Bean>) outBean.getData();
                        // Clearing before refilling keeps repeated loads from duplicating rows,
                        // and the adapter sees the change because it holds this same list.
                        dataList.clear();
                        for (Bean bean : list) {
                            dataList.add(bean);
                        }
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

    private void initEvent() {
        listView.setOnItemClickListener(itemClick);
        setBarRightText(getString(R.string.authorized_officer), rightClick);
    }

    /**
     * Each row opens SetAgentedCalDetailActivity for that row's FROM_PERSON, passing its code and
     * display name as USER_CODE and USER_NAME.
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bean bean = adapter.getItem(position);
            Intent intent = new Intent(WorkmateCalShareActivity.this, SetAgentedCalDetailActivity.class);
            intent.putExtra("USER_CODE", bean.getStr("FROM_PERSON"));
            intent.putExtra("USER_NAME", bean.getStr("FROM_PERSON__NAME"));
            startActivity(intent);
        }
    };

    /**
     * Opens MeAgentActivity with no extras; it is bound to the title-bar text in initEvent.
     */
    private View.OnClickListener rightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WorkmateCalShareActivity.this, MeAgentActivity.class);
            startActivity(intent);
        }
    };
}
