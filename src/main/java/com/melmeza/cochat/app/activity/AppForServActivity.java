/*
 * Lists the apps returned by AppDefMgr.findAppsForFunctions in two lists: apps whose AU_FLAG is
 * "1" go in the top list and all others go in the bottom list. getAppData splits them into a Bean
 * keyed by the two list view ids, and render feeds each list through renderList. Render runs once
 * in onCreate and again each time the inherited remote refresh succeeds. Tapping a row passes that
 * app to openAppDetail, which chooses the detail screen.
 */
package com.melmeza.cochat.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.app.adapter.AppForServAdapter;
import com.melmeza.cochat.widget.ExpandListView;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;

import java.util.ArrayList;
import java.util.List;

public class AppForServActivity extends AppBaseActivity{
    private AppForServAdapter topAdapter;
    private AppForServAdapter bottomAdapter;

    private ExpandListView top_list;
    private ExpandListView bottom_list;


    public static void startActivity(Context context){
        Intent intent=new Intent(context,AppForServActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_for_serv);
        initViews();
        render();
    }
    @Override
    public void render() {
        setBarTitle(com.melmeza.base.R.string.functions);
        Bean data = getAppData();
        //初始化topList
        renderList(data.getList(R.id.top_list),topAdapter,top_list);
        //初始化bottomList
        renderList(data.getList(R.id.bottom_list),bottomAdapter,bottom_list);
    }

    private void renderList(List<EMAppDef> beanList, AppForServAdapter adapter, ExpandListView listView) {
        if (adapter==null){
            // finalAdapter gives the click listener an effectively final reference to the new
            // adapter, which the reassigned parameter cannot give it.
            AppForServAdapter finalAdapter = adapter=new AppForServAdapter(this, R.layout.app_serv_item,beanList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openAppDetail(AppForServActivity.this,
                            finalAdapter.getItem(position));
                }
            });
        }else{
            // Notification is switched off while clearing and adding, so the list is redrawn once,
            // by the explicit notifyDataSetChanged call.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(beanList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null or empty definition only raises a toast. Message and subscription apps open
     * AppForSubDetailActivity, and every other app opens AppForServDetailActivity; both are opened
     * by app id.
     */
    public static void openAppDetail(Context context, EMAppDef appDef) {
        if (appDef==null||appDef.isEmpty()) {
            ToastUtils.shortMsg("无效的APP对象");
            return;
        }
        if (appDef.isMsg()||appDef.isSub()){
            AppForSubDetailActivity.startActivity(context, appDef.getId());
        } else {
            AppForServDetailActivity.startActivity(context, appDef.getId());
        }
    }

    private Bean getAppData() {
        List<EMAppDef> topEmAppDefs = new ArrayList<>();
        List<EMAppDef> bottomEmAppDefs = new ArrayList<>();
        List<EMAppDef> appsForFunctions = AppDefMgr.instance().findAppsForFunctions();
        for (EMAppDef data:appsForFunctions) {
            // Only the exact string "1" counts as top; any other value goes to the bottom list,
            // and each list keeps the order of the source list.
            if (data.getStr("AU_FLAG").equals("1")){

                topEmAppDefs.add(data);

            }else{

                bottomEmAppDefs.add(data);
            }
        }
        return new Bean().set(R.id.top_list,topEmAppDefs).set(R.id.bottom_list,bottomEmAppDefs);
    }
    private void initViews() {
        top_list = (ExpandListView) findViewById(R.id.top_list);
        bottom_list = (ExpandListView) findViewById(R.id.bottom_list);
    }

}
