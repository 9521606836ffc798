/*
 * Sends remote search requests over short connections to the CC_OPEN_SEARCH service: keyword
 * suggestions, the list of searchable services, and paged queries. Each method builds a request
 * Bean and calls one action. It then passes the server's success or error response unchanged to
 * the given CmdCallback. Nothing is shared between calls apart from the two constants.
 */
package com.melmeza.cochat.souyisou.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;

/**
 * desc   : opensearch远程搜索
 */
public class RemoteSearchManager {

    private static final String CC_OPEN_SEARCH = "CC_OPEN_SEARCH";
    /**
     * Page size sent as SHOWNUM with every query.
     */
    private static final int SHOW_NUM = 20;

    public static void getDataTips(String keywords, String tag, final CmdCallback cmdCallback) {
        Bean bean = new Bean();
        bean.set("TYPE", tag);
        bean.set("SUGGEST", keywords);//设置搜索关键字
        ShortConnection.doAct(CC_OPEN_SEARCH, "suggest", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean resp) {
                cmdCallback.onSuccess(resp);
            }

            @Override
            public void onError(OutBean resp) {
                cmdCallback.onError(resp);
            }
        });
    }

    public static void getALLServices(final CmdCallback cmdCallback) {
        ShortConnection.doAct(CC_OPEN_SEARCH, "getAllService", new Bean(), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean resp) {
                cmdCallback.onSuccess(resp);
            }

            @Override
            public void onError(OutBean resp) {
                cmdCallback.onError(resp);
            }
        });
    }


    /**
     * PAGE_NUM is sent as NOWPAGE, and SHOWNUM is fixed at SHOW_NUM. So PAGE_NUM 2 asks the query
     * action for page 2 with 20 items per page.
     */
    public static void getSearchData(String serId, String keywords, int PAGE_NUM, final CmdCallback cmdCallback) {
        Bean param = new Bean();
        param.set("KEYWORDS", keywords);
        param.set("SERVICE_NAME", serId);
        // Turns off highlighting of matches in the request.
        param.set("HEIGHT_LIGHT", false);
        Bean pageBean = new Bean();
        pageBean.put("NOWPAGE", PAGE_NUM);
        pageBean.put("SHOWNUM", SHOW_NUM);
        param.put("_PAGE_", pageBean);
        ShortConnection.doAct(CC_OPEN_SEARCH, "query", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean resp) {
                cmdCallback.onSuccess(resp);
            }

            @Override
            public void onError(OutBean resp) {
                cmdCallback.onError(resp);
            }
        });
    }
}
