/*
 * Dispatches mail events from the long connection by type to the mail manager or straight to a
 * broadcast. Folder syncs go to fetchMail and syncOldMail. A send result is saved and the lists
 * are told to reload. A content event fetches one mail and names it in a detail broadcast. An
 * error is forwarded to the mail screens as JSON. Unknown types do nothing.
 */
package com.melmeza.function.eventlistener.listener;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.mail.service.IMail;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailUtils;

/**
 * 邮箱数据更新事件：服务器同步到新邮件、旧邮件、邮件正文、发送结果或同步出错时更新本地邮件并通知邮件界面
 */
public class MailListener implements RhEventListener {

    private static final String TAG = "MailListener";

    public static final String SYNC_MAIL = "SYNC_MAIL";
    public static final String SYNC_OLD_MAIL = "SYNC_OLD_MAIL";
    public static final String SEND_MAIL_STATUS = "SEND_MAIL_STATUS";
    public static final String SYNC_MAIL_CONTENT = "SYNC_MAIL_CONTENT";
    public static final String SYNC_ONE_MAIL_CONTENT = "SYNC_ONE_MAIL_CONTENT";
    public static final String SYNC_MAIL_ERROR = "SYNC_MAIL_ERROR";

    private static final String BROADCAST_MAIL_DETAIL_REFRESH = "BROADCAST_MAIL_DETAIL_REFRESH";

    @Override
    public void onEvent(String type, Bean datas) {
        // Every branch reads from this nested bean, not from the outer event.
        Bean data = datas.getBean("datas");
        IMail mailMgr = MailFactory.getMaiMgr();
        // Events that name no folder act on INBOX.
        String folder = data.isNotEmpty("FOLDER_NAME") ? data.getStr("FOLDER_NAME") : "INBOX";
        switch (type) {
            case SYNC_MAIL:
                // fetchMail 保存新邮件后会发出刷新和未读广播
                mailMgr.fetchMail(folder, null);
                break;
            case SYNC_OLD_MAIL:
                mailMgr.syncOldMail(folder, null);
                break;
            case SEND_MAIL_STATUS:
                // A send result without MAIL_ID has no row to update, so nothing is saved or
                // broadcast.
                if (data.isEmpty("MAIL_ID")) return;
                mailMgr.saveMail(data);
                MailUtils.sendDataRefreshBroadcast();
                break;
            case SYNC_MAIL_CONTENT:
            case SYNC_ONE_MAIL_CONTENT:
                // Both content events are handled the same way. The id is final for the callback,
                // which names the mail so that only its detail screen reloads.
                final String mailId = data.getStr("MAIL_ID");
                if (StringUtils.isEmpty(mailId)) return;
                mailMgr.getMailFromRemote(mailId, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        Intent intent = new Intent(BROADCAST_MAIL_DETAIL_REFRESH);
                        intent.putExtra("MAIL_ID", mailId);
                        EchatAppUtil.getAppContext().sendBroadcast(intent);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        EMLog.e(TAG, outBean.getRealErrorMsg());
                    }
                });
                break;
            case SYNC_MAIL_ERROR:
                // 邮件界面按 _TITLE_ 提示，_MSG 为 password_error 时引导重新绑定
                Intent intent = new Intent(MailUtils.BROADCAST_SYNC_MAIL_ERROR);
                // The whole nested bean goes along as JSON, so the receiver can read _TITLE_ and
                // _MSG from it.
                intent.putExtra("data", JsonUtils.toJson(data));
                EchatAppUtil.getAppContext().sendBroadcast(intent);
                break;
        }
    }
}
