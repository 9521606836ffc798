/*
 * Extends the user detail screen to show a person tied to a to-do item and let the viewer urge
 * them to act on it. initData builds a Bean from the "user" map extra and looks up the person's
 * local contact record by userCode. renderView shows the urge button. Its click builds JSON
 * parameters about the item, the urged person and the logged-in operator, then opens the item's
 * urge URL in a web view.
 */
package com.melmeza.cochat.newflow.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

import java.util.HashMap;

/**
 * @description: 待办人员详情，可发送催办
 */
public class TodoUserDetailActivity extends UserDetailActivity {

    private Bean bean;

    @Override
    protected void initData() {
        HashMap userMap = (HashMap) getIntent().getSerializableExtra("user");
        bean = new Bean(userMap);
        userId = bean.getStr("userCode");
        // user stays unset when userCode is empty or no contact record exists. In that case the
        // urge button only shows a toast.
        if (!TextUtils.isEmpty(userId)) {
            Bean contactInfo = OrgAddrDao.get(userId);
            if (contactInfo != null) {
                user = new EMOrgAddress(contactInfo);
            }
        }
    }

    @Override
    protected void renderView() {
        super.renderView();

        View urge_todo = findViewById(R.id.urge_todo);
        urge_todo.setVisibility(View.VISIBLE);
        urge_todo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开催办页面
                if (user == null) {
                    ToastUtils.shortMsg("您的网络不好，不能发送催办。");
                    return;
                }
                UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();

                //封装参数
                Bean paramBean = new Bean();
                paramBean.set("todoId", bean.getStr("todoId"));//事项id
                paramBean.set("todoTitle", bean.getStr("todoTitle"));//待办标题

                paramBean.set("currentUserCode", bean.getStr("userCode"));//被催办人登录账号
                paramBean.set("currentUserName", bean.getStr("userName"));//被催办人姓名
                paramBean.set("currentDeptName", user.getDeptName());//被催办人部门
                paramBean.set("currentPost", user.getPost());//被催办人岗位

                paramBean.set("doneUserCode", loginInfo.getCode());//操作人登录账号
                paramBean.set("doneUserName", loginInfo.getName());//操作人姓名
                paramBean.set("doneDeptName", loginInfo.getDeptName());//操作人部门
                paramBean.set("donePost", loginInfo.getPost());//操作人岗位

                String url = bean.getStr("todoUrgeUrl") + "?data=" + Uri.encode(JsonUtils.toJson(paramBean));
                String id = getIntent().getStringExtra("@APP_ID@");
                EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(id));

                String fullId = IDUtils.getFullId(id, IDUtils.IDType.TYPE_APP);
                // The inner param carries the app, the URL and the full app id. The outer one
                // wraps it and adds the to-do title.
                WebviewParam webviewParam = WebviewParam.toParam(null, bean.getStr("todoTitle"), null, WebviewParam.toParam(appDef, url, fullId));

                OpenUrlUtils.open(TodoUserDetailActivity.this, webviewParam);
            }
        });
    }
}
