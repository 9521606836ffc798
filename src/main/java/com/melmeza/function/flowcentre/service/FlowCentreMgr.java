/*
 * Static service for the flow-centre screens, sending four requests to one base URL and handing
 * each reply straight to the caller's CmdCallback. Each request wraps its parameters in a
 * "reqData" bean inside a "data" bean and appends an endpoint name to the shared base. setUrl must
 * therefore run before any request, because every call reads eAppUrl at the moment it is made. The
 * base URL and app id are static state shared across the whole process.
 */
package com.melmeza.function.flowcentre.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;

/**
 * Description: 流程中台事务处理Service<br>
 */
public class FlowCentreMgr {
    public static final String FLOW_CENTRE_ID = "@APP_ID@";
    public static final String FLOW_CENTRE_BEAN = "FLOW_CENTRE_BEAN";
    /**
     * The endpoint name is appended with no separator, so this must already end with one; while it
     * is still empty, the request URL is just the endpoint name.
     */
    private static String eAppUrl = "";
    /**
     * Only set and read here, and kept for other callers.
     */
    private static String appId = "";

    /**
     * 传递数据
     */
    public static void setAppId(String data) {
        appId = data;
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * 设置地址头
     */
    public static void setUrl(String mUrl) {
        eAppUrl = mUrl;
    }

    public static String getUrl() {
        return eAppUrl;
    }

    /**
     * 请求一级目录列表数据
     */
    public static void getFlowCategoryList(final CmdCallback cmdCallback) {
        Bean bean = new Bean();
        Bean bean1 = new Bean();
        // An empty menuParent asks for top-level menus. It is set both inside reqData and at the
        // top of data.
        bean1.set("menuParent", "");
        bean.set("reqData", bean1);
        bean.set("menuParent", "");
        // The reply OutBean is passed through unchanged. Errors go to onError, and no result is
        // cached.
        ShortConnection.getHtmlFromUrl(eAppUrl + "getMenu", new Bean().set("data", bean), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                cmdCallback.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                cmdCallback.onError(bean);
            }
        });
    }

    /**
     * 请求二级目录列表数据
     */
    public static void getFlowCategoryDetailList(String mId, final CmdCallback cmdCallback) {
        Bean bean = new Bean();
        Bean bean1 = new Bean();
        // The same getMenu call as the first-level list, but with the parent id, so it returns the
        // children of that menu.
        bean1.set("menuParent", mId);
        bean.set("reqData", bean1);
        bean.set("menuParent", mId);
        ShortConnection.getHtmlFromUrl(eAppUrl + "getMenu", new Bean().set("data", bean), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                cmdCallback.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                cmdCallback.onError(bean);
            }
        });
    }

    /**
     * 获取 待办/在办 数量
     */
    public static void getCommFlow(String userCode, final CmdCallback cmdCallback) {
        Bean bean = new Bean();
        Bean bean1 = new Bean();
        // Only reqData carries userCode here, with no top-level copy.
        bean1.set("userCode", userCode);
        bean.set("reqData", bean1);
        ShortConnection.getHtmlFromUrl(eAppUrl + "getCommFlow", new Bean().set("data", bean), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                cmdCallback.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                cmdCallback.onError(bean);
            }
        });
    }

    /**
     * 按ID删除流程数据
     */
    public static void delCommFlow(String id, final CmdCallback cmdCallback) {
        Bean bean = new Bean();
        Bean bean1 = new Bean();
        // The key is uppercase "ID", unlike the camelCase keys in the other requests.
        bean1.set("ID", id);
        bean.set("reqData", bean1);
        ShortConnection.getHtmlFromUrl(eAppUrl + "delCommFlow", new Bean().set("data", bean), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                cmdCallback.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                cmdCallback.onError(bean);
            }
        });
    }

    /**
     * "45" becomes "45%", "45%" is left as it is, and input that StringUtils.isNotEmpty rejects
     * becomes "0%".
     */
    public static String getRatio(String number) {
        if (StringUtils.isNotEmpty(number)) {
            if (number.contains("%")) {
                return number;
            } else {
                return number + "%";
            }
        } else {
            return "0%";
        }
    }
}
