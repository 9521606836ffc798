/*
 * Sends edits of the current user's profile and reads profile data back through ShortConnection,
 * reporting each result to the caller's callback. The single-field change methods all post the
 * user code as _PK_ plus one column to the CC_ORG_USER_INFO_SELF service. Changing the mobile
 * number together with its area code goes through a message-code validation service instead.
 * getUserInfo also writes the returned ORG_VARS into EMSessionManager's shared org vars and login
 * info before the handler runs. getUserInfo2 and the report login only pass the server reply
 * through.
 */
package com.melmeza.function.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

public class MyInfoManager {
    //修改头像
    public static void changeIcon(String userCode, String id, CmdCallback cmd){
        // Each update sends only the primary key and one field, so the request carries just the
        // column being changed for the user named by userCode.
        Bean params = new Bean();
        params.put("_PK_",userCode);
        params.put("USER_IMG_SRC",id);
        // This one fills the bean with put and calls save directly, while the sibling methods use
        // set and doAct with the "save" action; all of them target the same service.
        ShortConnection.save("CC_ORG_USER_INFO_SELF", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                // A null callback turns the call into fire-and-forget: the request is still sent,
                // and only the result is dropped.
                if(cmd==null)
                    return;
                cmd.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onError(bean);
            }
        });
    }

    //修改邮箱
    public static void changEmail(String userCode,String email,CmdCallback cmd){
        Bean params = new Bean();
        params.set("_PK_", userCode);
        params.set("USER_EMAIL", email);
        // Same service and action as the mobile, office phone and sex updates; only the field name
        // differs.
        ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "save", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onError(bean);
            }
        });

    }

    //修改手机号
    public static void changeMobile(String userCode,String mobile,CmdCallback cmd){
        Bean params = new Bean();
        params.set("_PK_", userCode);
        params.set("USER_MOBILE", mobile);
        ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "save", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onError(bean);
            }
        });

    }

    //修改办公室电话
    public static void changeOfficePhone(String userCode,String officePhone,CmdCallback cmd){
        Bean params = new Bean();
        params.set("_PK_", userCode);
        params.set("USER_OFFICE_PHONE", officePhone);
        ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "save", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onError(bean);
            }
        });

    }

    //修改性别
    public static void changeSex(String userCode, final String isSex, CmdCallback cmd){
        Bean params = new Bean();
        params.set("_PK_", userCode);
        // isSex is sent exactly as given; this method does no value check.
        params.set("USER_SEX", isSex);
        ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "save", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                if(cmd==null)
                    return;
                cmd.onError(bean);
            }
        });
    }

    /**
     *修改手机号以及区号
     */
    public static void changePhoneAndArea(UserLoginInfo currUser, String etPassword, String quhao, String msgCode, final CmdCallback cmd){
        // Unlike the single-field updates, this call goes to the CC_MSG_VALIDATE service's
        // validateCheckCode action with the message code, and UPDATEMOBILE true marks the check as
        // a mobile change.
        Bean params = new Bean();
        // The user is taken from the passed login info, so currUser must not be null.
        params.set("USER_CODE", currUser.getCode());
        params.set("SSIC_ID", etPassword);
        params.set("AREACODE", quhao);
        params.set("MSG_CODE", msgCode);//验证码
        params.set("UPDATEMOBILE",true);
        ShortConnection.doAct("CC_MSG_VALIDATE", "validateCheckCode", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                // cmd is called with no null check, so callers must pass a callback.
                cmd.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                cmd.onError(bean);
            }
        });
    }

    public static  void  getUserInfo(final ShortConnHandler handler){
        // An empty bean is sent, so no user code goes with the request, unlike getUserInfo2.
        ShortConnection.doAct("SY_ORG_USER_INFO_SELF", "getUserInfo", new Bean(), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                // The ORG_VARS bean is stored as JSON through KeyValueMgr before it is applied to
                // the in-memory session.
                KeyValueMgr.saveValue(KeyValueMgr.ORG_VARS,JsonUtils.toJson(bean.getBean("ORG_VARS")));

                Bean data = bean.getBean("ORG_VARS");
                Bean orgVars =     EMSessionManager.getOrgVars();
                // copyFrom merges the server values into the org-vars bean held by
                // EMSessionManager, so other code that reads it sees the new values.
                orgVars.copyFrom(data);

                // The org vars use keys wrapped in @ signs. Each is copied into the login info
                // under the bare name, so @USER_MOBILE@ becomes USER_MOBILE. The exception is
                // @OFFICE_PHONE@, which is stored as USER_OFFICE_PHONE to match the field
                // changeOfficePhone saves.
                EMSessionManager.getLoginInfo().setName(data.getStr("@USER_NAME@"));
                EMSessionManager.getLoginInfo().setUfFlag(0);
                EMSessionManager.getLoginInfo().set("DEPT_CODE",data.getStr("@DEPT_CODE@"));
                EMSessionManager.getLoginInfo().set("DEPT_NAME",data.getStr("@DEPT_NAME@"));
                EMSessionManager.getLoginInfo().set("USER_POST",data.getStr("@USER_POST@"));
                EMSessionManager.getLoginInfo().set("USER_MOBILE",data.getStr("@USER_MOBILE@"));
                EMSessionManager.getLoginInfo().set("USER_OFFICE_PHONE",data.getStr("@OFFICE_PHONE@"));
                EMSessionManager.getLoginInfo().set("USER_SEX",data.getStr("@USER_SEX@"));
                EMSessionManager.getLoginInfo().set("ODEPT_CODE",data.getStr("@ODEPT_CODE@"));
                // The handler runs only after the session fields are written, so it can read the
                // refreshed login info.
                handler.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                // On error nothing is stored, and the session keeps its previous values.
                handler.onError(bean);
            }
        });
    }

    public static void getUserInfo2(final ShortConnHandler handler) {
        // Passes the current session user's code explicitly and leaves the session untouched; the
        // reply goes straight to the handler.
        Bean data = new Bean().set("USER_CODE", EMSessionManager.getUserCode());
        ShortConnection.doAct("CC_COMMON_COUNT_SERV", "getUserInfo", data, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                handler.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                handler.onError(bean);
            }
        });
    }

    public static void getncreporturl(String fr_username,String psw,final ShortConnHandler handler){
        // The report server endpoint is fixed here; its query string selects the sso command with
        // fr_remember set to true.
        String url="https://bi.example:8080/WebReport/ReportServer?callback=angular.callbacks._0&op=fs_load&cmd=sso&fr_remember=true";
        Bean params = new Bean();
        params.set("fr_username", fr_username);
        params.set("fr_password", psw);
        // The username and password are posted as form-urlencoded fields, and the reply reaches
        // the handler unchanged.
        ShortConnection.getHtmlFromUrlBydoPostwww_form_urlencoded(url,params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(OutBean error) {
                handler.onError(error);
            }
        });
    }
}
