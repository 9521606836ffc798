/*
 * Static helpers for SMS-code login, setting a password, checking whether a forced password change
 * is needed, and reading the cached login user. Each server call goes through a ShortConnHandler
 * that passes its result on to an optional CmdCallback, and a null callback is skipped. The
 * password check shares its state through SharedKeyValueMgr keys, so one positive result stops all
 * later checks.
 */
package com.melmeza.function.login.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.EncodeUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.LoginValidateMgr;

public class LoginMgr {

    public static void loginByShortMsg(final String etPhoneNumber, String etPassword,String userRoom,String loginType,final Boolean isLogin, final CmdCallback cmd) {
        //设置登录的方式
        SharedKeyValueMgr.saveValue("logintype",loginType);

        Bean loginBean = new Bean();
        // The phone number is sent both as the login name and as SSIC_ID. The user code, mobile
        // and message id go out blank and the SMS code is sent as MSG_CODE.
        loginBean.set("LOGIN_NAME", etPhoneNumber);
        loginBean.set("SSIC_ID", etPhoneNumber);
        loginBean.set("USER_ROOM", userRoom);
        loginBean.set("USER_CODE", "");
        loginBean.set("USER_MOBILE", "");
        loginBean.set("MSG_ID", "");
        loginBean.set("MSG_CODE", etPassword);
        loginBean.set("logintype","msgCode");
        LoginValidateMgr.validateCheckCode(loginBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                // When isLogin is false the code is only validated and no session is set up.
                // Otherwise the order matters: the session info is saved first, then storage is
                // initialised, then the chat service is started.
                if(isLogin) {
                    EMSessionManager.getInstance().saveLoginInfoAfterLogin(data, etPhoneNumber);

                    StorageHelper.getInstance().init();

                   EMChatManager.getInstance().doStartService();
                }

                if (cmd == null)
                    return;
                cmd.onSuccess(data);
            }

            @Override
            public void onError(OutBean e) {
                if (cmd == null)
                    return;
                cmd.onError(e);
            }
        });
    }
    public static void loginSetPsd(String userPk, String psd, final CmdCallback cmd) {
        Bean bean =new Bean();
        bean.set("_PK_",userPk);
        // The password is encrypted with EncodeUtil before sending, and IS_AES is set to tell the
        // server this. The _PK_ field names the user row to update.
        String password = EncodeUtil.encrypt(psd);
        bean.set("USER_PASSWORD",password);
        bean.set("IS_AES",true);
        ShortConnection.doAct("CC_ORG_USER_INFO_SELF",
                "saveMsgCodeInfo",bean,new ShortConnHandler(){

                    @Override
                    public void onSuccess(OutBean data) {
                        if (cmd == null)
                            return;
                        cmd.onSuccess(data);
                    }

                    @Override
                    public void onError(OutBean e) {
                        if (cmd == null)
                            return;
                        cmd.onError(e);
                    }
                });
    }
    // 已标记需强制修改密码时不再请求检查密码接口
    public static void getModifyPswdTag() {
        String requireTag = SharedKeyValueMgr.getValue("is_require_m_tag", "");
        if(StringUtils.isNotEmpty(requireTag) && "1".equals(requireTag)){
            return;
        }
        // The check runs only until the server first reports true. After that, is_require_m_tag is
        // "1" and the guard above returns early on every later call.
        ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "checkPassword", new Bean(), new ShortConnHandler(){
            @Override
            public void onSuccess(OutBean data) {
                if(data!= null){
                    // A false result, an exception while reading the result, or a network error
                    // all clear force_change_password but leave is_require_m_tag untouched. A null
                    // response writes nothing.
                    try{
                        boolean resuly = data.getBoolean("result");
                        if(resuly){
                            SharedKeyValueMgr.saveValue("force_change_password", "1");
                            SharedKeyValueMgr.saveValue("is_require_m_tag","1");
                            LogUtil.i("dzw", "getModifyPswdTag onSuccess result----true");
                        }else{
                            LogUtil.i("dzw", "getModifyPswdTag onSuccess result----false");
                            SharedKeyValueMgr.saveValue("force_change_password", "");
                        }

                    }catch (Exception e){
                        SharedKeyValueMgr.saveValue("force_change_password", "");
                    }

                }
            }
            @Override
            public void onError(OutBean e) {
                SharedKeyValueMgr.saveValue("force_change_password", "");
            }
        });
    }
    public static Bean getLoginUserInfo(){
        String userBean = HxHelper.getInstance().getModel().getUserBean();
        // Parses the stored user JSON, or returns null when nothing is stored.
        return (StringUtils.isNotEmpty(userBean) ? JsonUtils.toBean(userBean) : null);
    }
}
