/*
 * Looks up an employee by mail address through the getUserBeanByMail server action and passes the
 * server's reply to the callback.
 */
package com.melmeza.function.mail.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;

public class MailMgr {

    /**
     * 用邮箱获取员工信息
     */
    public static void getUserBeanByMail(String MAIL,final CmdCallback cmdCallback){
        Bean param = new Bean();
        param.set("MAIL",MAIL);
        ShortConnection.doAct("CC_OPEN_EMAIL_USER", "getUserBeanByMail", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // A null callback is allowed; the reply is then dropped, in both branches.
                if(cmdCallback != null){
                    cmdCallback.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if(cmdCallback != null){
                    cmdCallback.onError(outBean);
                }
            }
        });
    }
}
