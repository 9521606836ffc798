package com.melmeza.cochat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

public class GetLoginMsgActivity extends BaseActivity {

    private static final String DATA_KEY = "DATA";
    private static final String ACTION = "com.interprocess";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_msg);
        setBarTitle(getString(com.melmeza.R.string.app_name) + getString(com.melmeza.base.R.string.login));
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg(GetLoginMsgActivity.this);
            }
        });
    }

    public static String composeData(Activity context) {
        UserLoginInfo uli = EMSessionManager.getLoginInfo();
        Bean bean = new Bean();
        bean.set("TOKEN", uli.getToken());
        bean.set("USER_CODE", uli.getCode());
        bean.set("LOGIN_NAME", uli.getLoginName());
        bean.set("DEVICE_ID", DeviceUtils.getUUID(context));
        bean.set("HTTP_SEVER", ServiceContext.getHttpServer());
        bean.set("USER_NAME", uli.getName());
        bean.set("DEPT_NAME", uli.getDeptName());
        return JsonUtils.toJson(bean);
    }

    public static void sendMsg(Activity context) {
        Bundle bundle = new Bundle();
        bundle.putString(DATA_KEY, composeData(context));
        Intent intent = new Intent(ACTION);
        intent.putExtras(bundle);
        intent.setPackage("com.example.administrator.cebbank_poc");
        context.sendBroadcast(intent); //发送广播
        context.finish();
        context.moveTaskToBack(true); //当前界面退到后台
    }
}
