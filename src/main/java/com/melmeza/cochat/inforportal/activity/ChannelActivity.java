/*
 * Lets the user arrange news channels in a four-column grid with drag support, starting from
 * NewsMgr's chosen and not-chosen channel lists. Tapping a chosen channel records its CHANNEL_ID
 * as selectedId and leaves. Every exit path runs through onBackPressed to finishThisActivity,
 * which returns selectedId with CHANNEL_RESULT. saveData turns the chosen channels into
 * comma-joined id and name strings, updates NewsMgr's local lists, posts them, and on success
 * reloads the user portal.
 */
package com.melmeza.cochat.inforportal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.inforportal.adapter.ChannelAdapter2;
import com.melmeza.cochat.inforportal.fragment.NewsInfoFragment;
import com.melmeza.cochat.news.adapter.ChannelAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.news.helper.ItemDragHelperCallback;
import com.melmeza.function.news.service.NewsMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道管理
 */
public class ChannelActivity extends BaseActivity{
    private RecyclerView mRecy;
    private String selectedId;
    private List<Bean> oldTabs;
    /**
     * Chosen channels, shared with ChannelAdapter2 and read by the item click and saveData.
     */
    private List<Bean> choseTabs;
    private List<Bean> otherTabs;
    private List<String> oldnamesList = new ArrayList<>();
    /**
     * Cleared and refilled on each saveData call so that repeated saves do not pile up old
     * entries.
     */
    private List<String> namesList = new ArrayList<>();//网络请求参数
    private List<String> idsLsit = new ArrayList<>();//网络请求参数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        mRecy = (RecyclerView) findViewById(R.id.recy);
        setBarTitle(com.melmeza.base.R.string.channel_change);
        LinearLayout btn_function_back = (LinearLayout) findViewById(R.id.btn_function_back);
        btn_function_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        init();
    }

    private void init() {
        initData();
        // Four columns; the span lookup below makes non-channel rows take all four.
        final GridLayoutManager manager = new GridLayoutManager(ChannelActivity.this, 4);
        mRecy.setLayoutManager(manager);
        final ItemDragHelperCallback callback = new ItemDragHelperCallback();
        final ItemTouchHelper helper = new ItemTouchHelper(callback);
        // The same helper goes to the adapter so it can start drags on items in this grid.
        helper.attachToRecyclerView(mRecy);
        final ChannelAdapter2 adapter = new ChannelAdapter2(this, helper, choseTabs, otherTabs, selectedId);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // TYPE_MY and TYPE_OTHER fill one of the 4 cells. Every other type spans the full row.
                return (viewType == ChannelAdapter.TYPE_MY || viewType == ChannelAdapter.TYPE_OTHER) ? 1 : 4;
            }
        });
        mRecy.setAdapter(adapter);
        adapter.setOnMyChannelItemClickListener(new ChannelAdapter2.OnMyChannelItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The click position is used directly as an index into choseTabs, the list the
                // adapter was built with.
                Bean itemTab = choseTabs.get(position);
                selectedId = itemTab.getStr("CHANNEL_ID");
                ToastUtils.shortMsg(itemTab.getStr("title"));
                onBackPressed();
            }
        });
    }
    /**
     * super is not called, so the hardware back key also goes through finishThisActivity and sets
     * the result.
     */
    @Override
    public void onBackPressed(){
        finishThisActivity();
    }

    @Override
    public void back(View view) {
        onBackPressed();
    }

    private void initData() {
        choseTabs = NewsMgr.getInstance().getNewChooseChannelTab();
        oldTabs = NewsMgr.getInstance().getNewChooseChannelTab();
        otherTabs = NewsMgr.getInstance().getNotChannelTab();

        Intent intent = getIntent();
        // The channel selected in the caller; it is returned unchanged if the user leaves without
        // tapping a channel.
        selectedId = intent.getStringExtra("selected");
    }
    //保存已选频道
    public void saveData(){
        idsLsit.clear();
        namesList.clear();
        // Ids and names are collected in the same loop, so position i in both strings is the same
        // channel; for ids a1 and b2 this gives "a1,b2".
        for (int i = 0; i < choseTabs.size(); i++) {
            Bean bean = choseTabs.get(i);
            idsLsit.add(bean.getStr("CHANNEL_ID"));
            namesList.add(bean.getStr("CHANNEL_NAME"));
        }
        String ids = Lang.listJoin(idsLsit,",");
        String names = Lang.listJoin(namesList,",");

        //添加
        NewsMgr.getInstance().updateChooseAdd(choseTabs,otherTabs);

        NewsMgr.getInstance().saveUserPortalChannel(ids,names,new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                String global_newsChange = KeyValueMgr.getValue("NEWS_CHANGE_ID");
                String portalCode = "";
                if (StringUtils.isNotEmpty(global_newsChange)) {
                    portalCode = global_newsChange;
                }
                // Uses NEWS_CHANGE_ID when it is non-empty, else an empty string, and passes no
                // handler, so the reload's outcome is not observed here.
                NewsMgr.getInstance().getUserPortal(portalCode,null);
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    private void finishThisActivity() {
        Intent it = new Intent(ChannelActivity.this, com.melmeza.cochat.news.activity.NewsMainActivity.class);
        // The Intent carries selectedId under "selected", the same key read from the launching
        // intent in initData.
        it.putExtra("selected",selectedId);
        setResult(NewsInfoFragment.CHANNEL_RESULT,it);
        finish();
    }
}
