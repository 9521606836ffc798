/*
 * Reloads one group from the server when its reload event arrives. On success it broadcasts the
 * group code so that open group screens can refresh. The broadcast is sent only after the reload
 * succeeds, so receivers read fresh data. A failure is only logged.
 */
package com.melmeza.function.eventlistener.listener;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.em.EMGroupManager;

/**
 * 群组刷新通知：datas 的 DATA_ID 为群编码，从服务器重新取该群后通知群详情刷新
 */
public class GroupReloadListener extends AbstractRhEventListener {

    private static final String BROADCAST_RELOAD_GROUP = "BROADCAST_RELOAD_GROUP";

    @Override
    public void onEvent(Bean datas) {
        if (datas == null || datas.isEmpty("DATA_ID")) return;
        // Final so that both callback branches can use the code after the asynchronous reload.
        final String groupCode = datas.getStr("DATA_ID");
        EMGroupManager.reloadGroupFromServer(groupCode, null, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_RELOAD_GROUP);
                // Receivers use GROUP_CODE to ignore reloads of groups they are not showing.
                intent.putExtra("GROUP_CODE", groupCode);
                EchatAppUtil.getAppContext().sendBroadcast(intent);
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e(logTag, "reload group " + groupCode + " failed");
            }
        });
    }
}
