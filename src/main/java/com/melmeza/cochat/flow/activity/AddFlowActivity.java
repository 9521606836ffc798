/*
 * Shows the apps from which a flow can be started: onCreate sets the title, gets the filtered list
 * from getAppList and hands it to AddFlowAdapter to fill the ListView.
 */
package com.melmeza.cochat.flow.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.melmeza.cochat.flow.adapter.AddFlowAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起流程
 */
public class AddFlowActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_flow);
        setBarTitle(getString(com.melmeza.base.R.string.choose_flow));

        ListView flow_container =  findViewById(R.id.flow_container);
        List<EMAppDef> appList = getAppList();
        AddFlowAdapter adapter = new AddFlowAdapter(this, appList);
        flow_container.setAdapter(adapter);
    }

    /**
     * 筛选出有使用权限的应用（排除 add 应用）
     */
    private List<EMAppDef> getAppList(){
        List<EMAppDef> rtnList = new ArrayList<>();
        List<EMAppDef> list = AppDefMgr.instance().findAppsForFQLC();
        for (EMAppDef appDef : list) {

            // The app whose code is "add" is skipped before its group count is read, so it is left
            // out whatever its permissions.
            if("add".equals(appDef.getCode())){
                continue;
            }
            // 有权限的应用组的数量,为0代表没有权限
            int groupNum = appDef.getInt("GROUP_NUM");
            // Any non-zero count keeps the app, so 3 keeps it and 0 drops it; a negative count
            // would also be kept.
            if(groupNum != 0){
                rtnList.add(appDef);
            }
        }
        return rtnList;
    }

}
