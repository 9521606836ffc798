/*
 * Searches a fixed list of apps passed in by the caller and lets the user mark apps for the
 * common-apps set. initData parses the "list" extra of JSON strings into appList. Both typing and
 * the keyboard search action filter appList by a substring match on NAME into one
 * APPCenterWithinAdapter. Tapping a tile in edit mode marks it selected and records its APP_ID in
 * idsList, and Save sends the selected ids to AppDefMgr and posts AppCenterRefresh on success.
 * Leaving by the back icon or the back key returns result code 1103 with idsList when any ids were
 * recorded.
 */
package com.melmeza.cochat.discovery;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.mail.activity.InputTools;
import com.melmeza.cochat.shopcenter.adapter.AppCenterRefresh;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：应用中心-搜索页面
 */

public class APPSearchActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;
    private TextView tvCancel;
    private TextView cancelTv;
    private TextView saveTv;
    private LinearLayout llSave;
    private ImageView ivBack;
    private RecyclerView recyclerView;
    private APPCenterWithinAdapter adapter;
    /**
     * All apps received from the caller; every search result is built only from this list.
     */
    private List<Bean> appList = new ArrayList<>();
    /**
     * APP_IDs gathered during this screen, returned to the caller under "list" when the screen
     * closes.
     */
    private ArrayList<String> idsList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_search);
        initView();
        initData();
        initListener();
    }


    private void initView() {
        editText = (EditText) findViewById(R.id.aty_app_search_et);
        tvCancel = (TextView) findViewById(R.id.aty_app_search_tvCancel);
        cancelTv = (TextView) findViewById(R.id.aty_app_search_cancel);
        saveTv = (TextView) findViewById(R.id.aty_app_search_tvSave);
        llSave = (LinearLayout) findViewById(R.id.aty_app_search_ll_save);
        ivBack = (ImageView) findViewById(R.id.aty_app_search_back);
        recyclerView = (RecyclerView) findViewById(R.id.aty_app_search_rv);


        InputTools.KeyBoard(editText, false);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new APPCenterWithinAdapter(R.layout.item_app_center_within);
        recyclerView.setAdapter(adapter);
    }

    private void initData() {
        // Expects a "list" extra holding one JSON string per app; without it, list is null and the
        // loop throws.
        ArrayList<String> list = (ArrayList<String>) getIntent().getSerializableExtra("list");
        for (int i = 0; i < list.size(); i++) {
            Bean bean = JsonUtils.toBean(list.get(i));
            appList.add(bean);
        }
    }


    private void initListener() {
        tvCancel.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For empty input, the clear is followed by the filter below, and since every name
                // contains the empty string, searchList briefly holds every app; afterTextChanged
                // then runs and clears the grid again.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                }
                List<Bean> searchList = new ArrayList<>();

                for (int i = 0; i < appList.size(); i++) {
                    // Matching is a case-sensitive substring test on the trimmed text, e.g. "Mail"
                    // matches "Mail Box" but not "mailbox".
                    if (appList.get(i).getStr("NAME").contains(editText.getText().toString().trim())) {
                        searchList.add(appList.get(i));
                    }
                }

                adapter.setNewData(searchList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged, so empty input ends with an empty grid.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //修改回车键功能
                //设置成搜索的ime
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Returning true consumes the search action; other IME actions return false
                    // and get the default handling.
                    String input = editText.getText().toString().trim();
                    //当竟然提交时没添加文字
                    if (TextUtils.isEmpty(input)) {
                        showShortMsg("请输入项目名称!");
                        adapter.getData().clear();
                        adapter.notifyDataSetChanged();
                        return true;
                    } else {
                        List<Bean> searchList = new ArrayList<>();
                        for (int i = 0; i < appList.size(); i++) {
                            if (appList.get(i).getStr("NAME").contains(input)) {
                                searchList.add(appList.get(i));
                            }
                        }
                        adapter.setNewData(searchList);
                        adapter.notifyDataSetChanged();
                    }
                    //隐藏软键盘
                    InputTools.KeyBoard(editText, false);

                    return true;
                }

                return false;
            }
        });
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Bean bean = APPSearchActivity.this.adapter.getData().get(position);
                //应用更改
                if (bean.getStr("ADD_FLAG").equals("1")) {
                    //更改COMMON_FLAG前，先存COMMON_FLAG
                    boolean selected = bean.getBoolean("IS_SELECT");
                    // selected is read before the update, so an app gets IS_SELECT true if it
                    // already had it or if its COMMON_FLAG was "2" before being set to "1".
                    bean.set("IS_SELECT", selected || bean.getStr("COMMON_FLAG").equals("2"));
                    bean.set("COMMON_FLAG", "1");
                    //当此应用是选中时，记录这个应用的ID
                    if (!selected && bean.getBoolean("IS_SELECT")) {
                        // Only a false-to-true change records the id: the first tap on an app with
                        // COMMON_FLAG "2" adds its APP_ID, and a second tap finds selected already
                        // true and adds nothing.
                        idsList.add(bean.getStr("APP_ID"));
                    }
                    APPSearchActivity.this.adapter.notifyDataSetChanged();
                } else if (bean.getStr("ADD_FLAG").equals("2")) {
                    // ADD_FLAG "2" opens the app instead of changing selection; other ADD_FLAG
                    // values do nothing.
                    APPSearchActivity.this.openApp(APPSearchActivity.this.adapter.getData().get(position));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aty_app_search_tvCancel:
                editText.setText(null);
                break;
            case R.id.aty_app_search_tvSave:
                // Builds a comma-joined id string with a trailing comma, e.g. two selected apps
                // give "a1,a2,", and also appends each selected APP_ID to idsList.
                StringBuffer stringBuffer = new StringBuffer();

                for (int i = 0; i < adapter.getData().size(); i++) {
                    if (adapter.getData().get(i).getBoolean("IS_SELECT")) {
                        adapter.getData().get(i).set("COMMON_FLAG_FIRST", false);
                        idsList.add(adapter.getData().get(i).getStr("APP_ID"));
                        stringBuffer.append(adapter.getData().get(i).getStr("APP_ID") + ",");
                    }
                }
                // Only the current search results are scanned, so apps selected under an earlier
                // query that are no longer shown are not sent.
                if (stringBuffer.length() > 0) {
                    saveOrDeleteIds(stringBuffer.toString(), true);
                } else {
                    showShortMsg("您未选择任何应用到常用应用");
                }
                break;
            case R.id.aty_app_search_back:
                if (idsList.size() > 0) {
                    // The result is set only when ids were recorded; otherwise the caller receives
                    // the default canceled result.
                    setResult(1103, getIntent().putExtra("list", idsList));
                }
                finish();
                break;
        }
    }


    /**
     * 将选择到的应用保存到‘常用应用’
     */
    private void saveOrDeleteIds(String ids, Boolean isSave) {
        // Both callbacks dismiss this loading dialog.
        showLoadingDlg("保存中...");

        AppDefMgr.instance().saveAppsCenterData("", ids, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                adapter.getData();
                // Posting AppCenterRefresh on the EventBus lets any subscriber reload the app
                // center after the save.
                EventBus.getDefault().post(new AppCenterRefresh());
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Mirrors the back icon in onClick, so both exits return the same result.
        if (idsList.size()>0){
            setResult(1103, getIntent().putExtra("list", idsList));
        }
        finish();
    }
}
