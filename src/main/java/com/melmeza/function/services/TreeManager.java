/*
 * Requests the SY_ORG_DEPT dictionary from the SY_COMM_INFO service, optionally under a parent id,
 * and hands the raw OutBean to a Handler.
 */
package com.melmeza.function.services;

import android.os.Handler;
import android.os.Message;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;

public class TreeManager {
    private static String Tag = "TreeManager";
    public static void getAddData(final Handler handler, String id) {
        Bean param = new Bean();
        param.put("DICT_ID", "SY_ORG_DEPT");
        // A null or empty id sends no PID at all.
        if (StringUtils.isNotEmpty(id)){
            param.put("PID",id);
        }

        ShortConnection.doAct("SY_COMM_INFO", "dict", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Only obj is set on the message; what stays 0.
                Message message = new Message();
                message.obj = outBean;
                handler.sendMessage(message);
            }

            @Override
            public void onError(OutBean outBean) {
                // Failures are only logged; the handler receives no message.
                EMLog.i(Tag , outBean.getRealErrorMsg());
            }
        });
    }
}
