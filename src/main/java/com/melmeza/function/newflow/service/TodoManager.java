package com.melmeza.function.newflow.service;

import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

public class TodoManager {
    /**
     * <p>功能描述：加载待办任务</p>
     * <p>参数： </p>
     * <ul>
     *      <li>@param cmdCallback</li>
     * </ul>
     */
    public static void getTodoList(int page_num, String page_time, final CmdCallback cmdCallback) {
        getToDoList(1, page_num, page_time, cmdCallback);
    }

    /**
     * <p>功能描述：加载待读任务</p>
     * <p>参数： </p>
     * <ul>
     *      <li>@param cmdCallback</li>
     * </ul>
     */
    public static void getUnReadList(int page_num, String page_time, final CmdCallback cmdCallback) {
        // Catalog 2 selects the to-read list.
        getToDoList(2, page_num, page_time, cmdCallback);
    }


    private static void getToDoList(int todoCatalog, int page_num, String page_time, final CmdCallback cmdCallback) {
        // App codes come from shared storage, defaulting to "oa,x5,x3" when unset, and are sent as
        // whereInfo.appCode.
        String appCpde = SharedKeyValueMgr.getValue("TODO_APP_CODE", "oa,x5,x3");
        Log.e("runtime", "getToDoList: =====" + appCpde);
        String url = ServiceContext.getHttpServer() + "todocenter/api/";
        Bean bean = new Bean();
        Bean reqData = new Bean();
        reqData.set("uid", EMSessionManager.getUserCode());
        reqData.set("todoCatalog", todoCatalog);
        // Page size is fixed at 10; the page number is sent as a string, so 3 becomes "3", and
        // pageTime is passed through unchanged.
        reqData.set("pageInfo", new Bean().set("pageCount", 10).set("newPage", String.valueOf(page_num)).set("pageTime", page_time));
        reqData.set("whereInfo", new Bean().set("appCode", appCpde));
        bean.set("reqData", reqData);
        bean.set("ifId", "getTodoList");
        // orgCode is the ODEPT_CODE of the logged-in user.
        bean.set("orgCode", getOdeptCode());
        ShortConnection.getHtmlFromUrl(url + "getTodoList",
                new Bean().set("data", bean),
                new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        outBean.getData();
                        cmdCallback.onSuccess(outBean);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cmdCallback.onError(outBean);
                    }
                });
    }


    /**
     * <p>功能描述：已办信息</p>
     * <p>参数： </p>
     * <ul>
     *      <li>@param page_num</li>
     *      <li>@param page_time</li>
     *      <li>@param cmdCallback</li>
     * </ul>
     */
    public static void getAlreadyList(int page_num, String page_time, int isStart, final CmdCallback cmdCallback) {
        // Catalog 1 for done items; isStart is passed on and sent with the request.
        getAlreadyList(1, page_num, page_time, isStart, cmdCallback);
    }

    /**
     * <p>功能描述：已读信息</p>
     * <p>参数： </p>
     * <ul>
     *      <li>@param page_num</li>
     *      <li>@param page_time</li>
     *      <li>@param cmdCallback</li>
     * </ul>
     */
    public static void getAlreadyReadList(int page_num, String page_time, final CmdCallback cmdCallback) {
        // Catalog 2 for read items; the 0 passed for isStart is never sent, because isStart is
        // only added for catalog 1.
        getAlreadyList(2, page_num, page_time, 0, cmdCallback);
    }

    private static void getAlreadyList(int todoCatalog, int page_num, String page_time, int isStart, final CmdCallback cmdCallback) {
        String appCpde = SharedKeyValueMgr.getValue("TODO_APP_CODE", "oa,x5,x3");
        Log.e("runtime", "getToDoList: =====" + appCpde);
        String url = ServiceContext.getHttpServer() + "todocenter/api/";
        Bean bean = new Bean();
        Bean reqData = new Bean();
        reqData.set("uid", EMSessionManager.getUserCode());
        reqData.set("todoCatalog", todoCatalog);
        // Only catalog 1 requests carry isStart.
        if (todoCatalog == 1) {
            reqData.set("isStart", isStart);
        }
        // Pages here hold 15 entries, unlike the 10 used for the pending lists.
        reqData.set("pageInfo", new Bean().set("pageCount", 15).set("newPage", "" + page_num).set("pageTime", page_time));
        reqData.set("whereInfo", new Bean().set("appCode", appCpde));
        bean.set("reqData", reqData);
        bean.set("ifId", "getAlreadyList");
        bean.set("orgCode", getOdeptCode());
        ShortConnection.getHtmlFromUrl(url + "getAlreadyList", new Bean().set("data", bean), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean);
            }
        });
    }


    /**
     * 获取提醒信息
     *
     * @param emAppDef
     * @param cmdCallback
     */
    public static void getRemind(EMAppDef emAppDef, final CmdCallback cmdCallback) {
        String url = null;
        // A null emAppDef means the main server root; otherwise the app's URL setting is used. The
        // endpoint name is appended directly, so the base URL needs its own trailing separator.
        if (emAppDef == null) {
            url = ServiceContext.getHttpServer();
        } else {
            url = emAppDef.getExtConfig().getStr("URL");
        }
        Bean bean = new Bean();
        Bean reqData = new Bean();
        reqData.set("uid", EMSessionManager.getUserCode());
        bean.set("reqData", reqData);
        bean.set("ifId", "getRemind");
        // Millisecond timestamp of the request, in the format yyyy-MM-dd HH:mm:ss:SSS.
        bean.set("timeStamp", DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));
        // APP_ID is added only when an app is given and its config holds a non-empty APP_ID.
        if (emAppDef != null && emAppDef.getExtConfig().isNotEmpty("APP_ID")) {
            bean.set("APP_ID", emAppDef.getExtConfig().getStr("APP_ID"));
        }
        ShortConnection.getHtmlFromUrl(url + "getRemind", new Bean().set("data", bean), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean);
            }
        });
    }

    public static void saveRemind(EMAppDef emAppDef, Bean map, final CmdCallback cmdCallback) {
        String url = null;
        if (emAppDef == null) {
            url = ServiceContext.getHttpServer();
        } else {
            url = emAppDef.getExtConfig().getStr("URL");
        }
        Bean bean = new Bean();
        Bean reqData = new Bean();
        reqData.set("uid", EMSessionManager.getUserCode());
        // The caller's map is copied into both reqData and the outer bean. The outer keys set
        // below are written after the copy, so they replace same-named keys from map.
        reqData.copyFrom(map);
        bean.copyFrom(map);
        bean.set("reqData", reqData);
        bean.set("ifId", "saveRemind");
        bean.set("timeStamp", DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));
        if (emAppDef != null && emAppDef.getExtConfig().isNotEmpty("APP_ID")) {
            bean.set("APP_ID", emAppDef.getExtConfig().getStr("APP_ID"));
        }
        ShortConnection.getHtmlFromUrl(url + "saveRemind", new Bean().set("data", bean), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean);
            }
        });
    }

    /**
     * Reads ODEPT_CODE from the current login info.
     */
    private static String getOdeptCode() {
        return EMSessionManager.getLoginInfo().getStr("ODEPT_CODE");
    }

    /**
     * Sends the login's USER_IDCARD and USER_MOBILE with the target URL to the SY_SINGLE_LOGIN
     * singleLongInfo action and passes the response through to callback.
     */
    public static void getUrlFromHr(String todoURL, final CmdCallback callback) {
        UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
        Bean param = new Bean();
        param.put("USER_IDCARD", loginInfo.getStr("USER_IDCARD"));
        param.put("USER_MOBILE", loginInfo.getStr("USER_MOBILE"));
        param.put("GOTO_URL", todoURL);
        ShortConnection.doAct("SY_SINGLE_LOGIN", "singleLongInfo", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                callback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                callback.onError(outBean);
            }
        });
    }


}
