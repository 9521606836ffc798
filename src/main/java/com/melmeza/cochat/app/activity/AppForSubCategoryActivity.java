/*
 * Lists the app categories stored locally by AppCategoryDao under a fixed header row. Tapping a
 * category opens AppForSubDisableCategoryActivity with that category's id and name, and the bar's
 * add button opens AppForSubDisableActivity. Each resume fetches categories from the server and,
 * once that succeeds, redraws from the local store. A loading dialog is shown only while the store
 * has no categories.
 */
package com.melmeza.cochat.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.app.adapter.AppForSubCategoryAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.dao.AppCategoryDao;
import com.melmeza.function.app.service.AppCategoryMgr;

import java.util.List;

public class AppForSubCategoryActivity extends BaseActivity{

    /**
     * Created with the activity, so the remote callback posts render to that thread instead of
     * touching views from the thread the callback runs on.
     */
    private Handler handler = new Handler();
    private ListView listView;
    private AppForSubCategoryAdapter adapter;

    public static void startActivity(Context context){
        Intent intent = new Intent(context,AppForSubCategoryActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_for_sub_category);
        initViews();
        render();
    }

    /**
     * Re-reads categories from AppCategoryDao on every call, so it shows the store as it stands
     * after the remote fetch.
     */
    public void render(){
        List<Bean> finds = AppCategoryDao.newInstance().finds(null);
        if (adapter==null) {
            adapter =
                    new AppForSubCategoryAdapter(this, R.layout.app_sub_category_item,finds);
            //header
            View header = View.inflate(this,R.layout.app_sub_category_item_top,null);
            header.setClickable(false);
            // The header is added before setAdapter, which is the order older Android versions
            // require for header views.
            listView.addHeaderView(header);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Positions count the header, so the item is taken from the list's wrapping
                    // adapter. Position 0 is the header and yields null, which the check below
                    // skips; position 1 is the first category.
                    Bean bean = (Bean) listView.getAdapter().getItem(i);
                    if (bean!=null) {
                        AppForSubDisableCategoryActivity.startActivity(AppForSubCategoryActivity.this,
                                bean.getStr("CATEGORY_ID"),bean.getStr("CATEGORY_NAME"));
                    }
                }
            });

        }else{
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(finds);
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.list);
        setBarTitle("信息服务");
        setBarRightDrawable(R.drawable.add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppForSubDisableActivity.startActivity(AppForSubCategoryActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is shown only when no categories are stored locally; with a non-empty store,
        // the cached list stays usable during the refresh.
        if (AppCategoryDao.newInstance().count(null)==0) {
            showLoadingDlg(null);
        }
        AppCategoryMgr.getAppCategoryRemote(new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        render();
                        cancelLoadingDlg();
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
}
