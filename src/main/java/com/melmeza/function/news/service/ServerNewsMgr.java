/*
 * Fetches an app's notice channel list from a remote service and returns it to the caller with
 * renamed fields. The base URL comes from the app's extended config, and the request carries the
 * logged-in user's code. The asynchronous reply is remapped before it reaches the callback, and
 * errors pass straight through.
 */
package com.melmeza.function.news.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;
import java.util.List;

public class ServerNewsMgr {
    public static void getColumnData(EMAppDef appDef, CmdCallback handler) {
        // 配置json -> url
        String url = appDef.getExtConfig().getStr("URL");
        // A missing or empty URL setting falls back to a fixed default server.
        if (StringUtils.isEmpty(url)) {
            url = "http://172.16.8.237:8080/";
        }
        Bean bean = new Bean();
        // Needs an active login, because the user code is read from the current session.
        bean.set("usercode", EMSessionManager.getLoginInfo().getCode());
        ShortConnection.doAct(url + "CC_OPEN_APP_DEF", "getNoticeChnal", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                //将 id:APP_ID title:NAME sort:APP_SORT isadd:1
                //返回
                ArrayList<Bean> channelListNeed = new ArrayList<>();
                List<Bean> channelListSrc = outBean.getDataList();//需要更换key
                // An empty server list gives the caller an empty list, and sort is kept as the
                // returned string.
                for (Bean s : channelListSrc) {
                    Bean bean = new Bean();
                    bean.set("id", s.getStr("APP_ID"));
                    bean.set("title", s.getStr("NAME"));
                    bean.set("sort", s.getStr("APP_SORT"));
                    bean.set("isadd", 1);
                    channelListNeed.add(bean);
                }
                OutBean outBean2 = new OutBean();
                outBean2.setDataList(channelListNeed);
                handler.onSuccess(outBean2);
            }

            @Override
            public void onError(OutBean outBean) {
                // The server's own failure bean is forwarded unchanged.
                handler.onError(outBean);
            }
        });

    }
}
