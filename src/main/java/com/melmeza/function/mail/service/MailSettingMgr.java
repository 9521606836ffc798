/*
 * Keeps the mail settings and the mail account bindings. Setting switches live in KeyValueMgr as
 * YES or NO and are read with YES as the default when nothing is stored, while the signature
 * defaults to a string resource. changeMailSetting flips a stored value and calls renderView to
 * redraw its switch. The account methods start server calls and hand each reply to a CmdCallback,
 * which is used without a null check. saveMail also updates the local binding cache and the
 * current email that IMail.saveMail stamps on each mail.
 */
package com.melmeza.function.mail.service;

import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.dao.MailBindDao;

import java.util.List;

public class MailSettingMgr {
    public static final String NO = "NO";
    public static final String YES = "YES";
    public static final String MAIL_SETTING_NOTIFY = "MAIL_SETTING_NOTIFY";
    public static final String MAIL_SETTING_HEAD_PICTURE = "MAIL_SETTING_HEAD_PICTURE";
    public static final String SEND_FINISH_INFORM = "SEND_FINISH_INFORM";
    public static final String MAIL_SETTING_VOICE = "MAIL_SETTING_VOICE";
    public static final String MAIL_SETTING_SIGN = "MAIL_SETTING_SIGN";
    private static final String CC_OPEN_EMAIL_USER="CC_OPEN_EMAIL_USER";
    private static final String CC_OPEN_EMAIL="CC_OPEN_EMAIL";
    /**
     * Returns the stored string, so callers compare it with YES rather than reading a boolean.
     */
    public static String getMailSettingNotify(){
        return KeyValueMgr.getValue(MAIL_SETTING_NOTIFY, YES);
    }

    public static String getMailSettingHeadPicture(){
        return KeyValueMgr.getValue(MAIL_SETTING_HEAD_PICTURE, YES);
    }

    public static String getMailSettingVoice(){
        return KeyValueMgr.getValue(MAIL_SETTING_VOICE, YES);
    }

    public static String getMailSettingSign(){
        return KeyValueMgr.getValue(MAIL_SETTING_SIGN, EchatAppUtil.getAppContext().getString(R.string.picc_coroperation));
    }


    /**
     * 切换设置的值
     */
    public static void changeMailSetting(String key, View view){
        // Only the notify, head-picture and voice keys do anything. Any other key, such as
        // MAIL_SETTING_SIGN or SEND_FINISH_INFORM, matches no case: nothing is saved and the view
        // is not redrawn. The first two cases have no break, so they continue into the toggle
        // below.
        switch (key){
            case MAIL_SETTING_NOTIFY:
            case MAIL_SETTING_HEAD_PICTURE:
                EMAppDef mail = AppDefMgr.instance().getAppByCode("MAIL");
                if(mail != null && MAIL_SETTING_NOTIFY.equals(key)){
                    // The notify value is read before the flip below, so for MAIL_SETTING_NOTIFY
                    // this passes the state it is about to switch to. MAIL_SETTING_HEAD_PICTURE
                    // sends nothing to the server.
                    AppDefMgr.instance().setAppNotify(mail.getId(), !getMailSettingNotify().equals(YES), null);
                }
            case MAIL_SETTING_VOICE:
                // A key that was never stored reads as YES, so its first toggle saves NO and
                // renderView then shows the close icon.
                if(KeyValueMgr.getValue(key, YES).equals(YES)){
                    KeyValueMgr.saveValue(key, NO);
                }else{
                    KeyValueMgr.saveValue(key, YES);
                }
                renderView(key, view);
                break;
        }
    }

    /**
     * 根据设置渲染
     */
    public static void renderView(String key, View view){
        // Shows the open icon for YES and for a key never saved, and the close icon for any other
        // stored value.
        if(KeyValueMgr.getValue(key, YES).equals(YES)){
            view.setBackgroundResource(R.drawable.open_icon);
        }else{
            view.setBackgroundResource(R.drawable.close_icon);
        }
    }

    /**
     * 是否绑定的账号
     */
    public static void isBindAccount(final CmdCallback cmd){
        // The server is asked for the bound mailboxes of the logged-in user's code, and the reply
        // goes unchanged to cmd.
        Bean param = new Bean();
        param.set(MailConstant.USER_CODE, EMSessionManager.getLoginInfo().getCode());
        ShortConnection.doAct(CC_OPEN_EMAIL_USER, "userMailList",
                param, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                           cmd.onSuccess(outBean);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                            cmd.onError(outBean);
                    }
                });
    }

    /**
     * 设置当前邮箱为默认邮箱
     */
    public static void setDelaultMail(Bean paramBean, final CmdCallback cmd) {
        Bean param = new Bean();
        // Only the LOGIN_NAME of the given account is sent, under the key MAIL.
        param.set("MAIL", paramBean.get(MailConstant.LOGIN_NAME));
        ShortConnection.doAct(CC_OPEN_EMAIL, "setDelaultMail",
                param, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        cmd.onSuccess(outBean);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cmd.onError(outBean);
                    }
                });
    }


    //查询邮件服务器
    public static void checkServerMail(final CmdCallback cmd){
        // Sends no parameters and passes the reply to cmd.
        ShortConnection.doAct("CC_OPEN_MAIL_SERVER", "getMailServers", null, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cmd.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmd.onError(outBean);
            }
        });
    }

    /**
     * 保存用户邮箱服务器地址，用户邮箱，邮箱授权   在服务器请求同步
     * 同事绑定新邮箱后 同步缓存邮箱的数据
     */
    public static void saveMail(String mailCount, final String psd, String mailType, final CmdCallback cmd){
        // After the save succeeds, this same param, including PASSWORD_TEMP, is sent again to
        // syncMail.
        final Bean param = new Bean();
        param.set(MailConstant.LOGIN_NAME, mailCount);
        param.set("PASSWORD_TEMP", psd);
        param.set("MAIL_SERVER", mailType);
        ShortConnection.doAct(CC_OPEN_EMAIL_USER, "save",
                param, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        //更新到缓存
                        MailBindDao.newInstance().save(outBean);
                        // When the server marks the saved binding as default, its LOGIN_NAME
                        // becomes the current email, which IMail.saveMail then writes as RECEIVER.
                        if(outBean.equals("DEFAULT_FLAG","1")){
                            EMSessionManager.getLoginInfo().saveUserCurrentEmail(outBean.getStr("LOGIN_NAME"));
                        }

                        // The sync result is ignored in both branches. cmd.onSuccess runs right
                        // after the sync starts, so success here means the binding was saved, not
                        // that mail has synced.
                        ShortConnection.doAct(CC_OPEN_EMAIL, "syncMail",
                                param, new ShortConnHandler() {
                                    @Override
                                    public void onSuccess(OutBean outBean) {}

                                    @Override
                                    public void onError(OutBean outBean) {}
                                });
                        cmd.onSuccess(outBean);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cmd.onError(outBean);
                    }
                });
    }

    /**
     * 查询邮箱绑定状况
     */
    public static void checkMail(final CmdCallback cmd){

      ShortConnection.doAct(CC_OPEN_EMAIL_USER, "getBindMail",
                null, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        cmd.onSuccess(outBean);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cmd.onError(outBean);
                    }
                });

    }

    /**删除 此邮箱绑定数据
     */
    public static void deleteAccount(final Bean paramBean, final CmdCallback cmd) {
        Bean param = new Bean();
        // The binding's UM_ID goes under the record key _PK_.
        param.set(MailConstant.PK, paramBean.getStr("UM_ID"));
        ShortConnection.doAct(CC_OPEN_EMAIL_USER, "delete",
                param, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        // On success, the _DATA_ list from the reply goes to
                        // MailUtils.deleteBindMailEvent before cmd is told.
                        List<Bean> list = outBean.getList("_DATA_");
                        MailUtils.deleteBindMailEvent(list);
                        cmd.onSuccess(outBean);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cmd.onError(outBean);
                    }
                });
    }
}
