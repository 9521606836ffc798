/*
 * Creates or edits a calendar sharing group, made of a name typed here and a member list held by
 * UserListFragment. When started with a "bean" extra holding a map, it fills the name and members
 * from TAG_NAME, USER_CODES and USER_NAMES. Save checks that both are present, then sends them
 * with the group's TAG_ID to the CC_OPEN_CAL_TAG service's editTag action, and closes the screen
 * only on success.
 */
package com.melmeza.cochat.calendar.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.calendar.fragment.UserListFragment;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 创建/编辑分组
 */
public class SetUpGroupActivity extends BaseActivity {

    private UserListFragment userListFragment;

    private EditText tv_groupName;
    private Bean bean;
    public static final String BEAN = "bean";
    public static final String tagid = "tagid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup_group);
        tv_groupName = (EditText) findViewById(R.id.groupName);

        // The fragment is added only on a fresh start. After recreation, the fragment manager has
        // already restored it, so the existing instance is looked up instead of adding a second
        // one.
        if (savedInstanceState == null) {
            userListFragment = new UserListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container_setup_group, userListFragment).show(userListFragment).commit();
        } else {
            userListFragment = (UserListFragment) getSupportFragmentManager().findFragmentById(R.id.container_setup_group);
        }
        setBarRightText(com.melmeza.base.R.string.save, listener);
        setBarTitle(com.melmeza.base.R.string.setup_group);

        // Any exception while reading the extra or filling the views is swallowed, so the screen
        // then opens blank, as for a new group.
        try{
            HashMap<String, Serializable> object = (HashMap<String, Serializable>) getIntent().getSerializableExtra(BEAN);
            bean = new Bean(object);
            init(bean);
        }catch (Exception e){

        }
    }

    private void init(Bean bean) {
        tv_groupName.setText(bean.getStr("TAG_NAME"));
        List<String> userList_ = Lang.asList(bean.getStr("USER_CODES").split(","));
        // Names are split with limit -1 so trailing empty names are kept, while codes drop them.
        // For example, "a,b," gives codes [a, b], and "x,y," gives names [x, y, ""].
        List<String> userNameList_ = Lang.asList(bean.getStr("USER_NAMES").split(",", -1));
        userListFragment.setData(userList_,userNameList_);
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            save();
        }
    };

    public void save(){
        String groupName_ = tv_groupName.getText().toString();
        if(StringUtils.isEmpty(groupName_.trim())){
            ToastUtils.shortMsg(getString(com.melmeza.base.R.string.please_in_name));
            return;
        }
        // Rejects both an empty member list and one whose joined form is an empty string, such as
        // a list holding only an empty code.
        if (userListFragment.getUserList().size() == 0 || StringUtils.isEmpty(Lang.arrayJoin(userListFragment.getUserList()))) {
            ToastUtils.shortMsg(getString(com.melmeza.base.R.string.please_choose_user));
            return;
        }

        showLoadingDlg(getResources().getString(com.melmeza.base.R.string.loading));
        // 新增或修改分组
        Bean param = new Bean();
        param.put("TAG_NAME",groupName_);
        param.put("SERV_ID","CC_OPEN_CAL_TAG");
        // An empty TAG_ID is sent when no group bean was loaded; otherwise the existing group's id
        // is sent.
        param.put("TAG_ID", bean == null?"":bean.getStr("TAG_ID"));
        param.put("USER_CODES", Lang.arrayJoin(userListFragment.getUserList()));

        ShortConnection.doAct("CC_OPEN_CAL_TAG", "editTag", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                finish();
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure the dialog closes and the error is only logged, so the screen stays
                // open with no message to the user.
                cancelLoadingDlg();
                EMLog.e("ERROR,",outBean.getRealErrorMsg());
            }
        });
    }
}
