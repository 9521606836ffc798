/*
 * Sends "CC_OPEN_CAL" actions for sharing, blacklist and agents through ShortConnection.doAct and
 * relays each result in one of three ways. Methods taking a CmdCallback or a ShortConnHandler
 * forward onSuccess and onError unchanged. Methods taking an Android Handler turn the outcome into
 * a Message whose what is success or error, carrying the OutBean in obj except on pullUserToBlack
 * and recoverBlackUser success. The Bean overload of getAuthToMe also stores each returned row
 * through OrgAddrDao before notifying its handler.
 */
package com.melmeza.function.calendar.manager;

import android.os.Handler;
import android.os.Message;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.function.dao.OrgAddrDao;

import java.util.List;

@SuppressWarnings("all")
public class ShareManager {
    /**
     * Message.what codes for the Handler-based methods; receivers should switch on these values.
     */
    public final static int start = 0;
    public final static int success = 1;
    public final static int error = 2;
    /**
     * Values for the OPERATOR request field, with gt paging forward and lt paging backward in
     * time.
     */
    public final static String gt = "gt";
    public final static String lt = "lt";

    /**
     * The caller's bean is sent as-is, and the outcome reaches cmdCallback with no change. The
     * saveAuth and agent methods below follow the same pattern.
     */
    public static void getAuthSetting(Bean bean, CmdCallback cmdCallback) {
        ShortConnection.doAct("CC_OPEN_CAL", "getAuthSetting", bean, new ShortConnHandler() {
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

    public static void saveAuth(Bean bean, CmdCallback cmdCallback) {
        ShortConnection.doAct("CC_OPEN_CAL", "saveAuth", bean, new ShortConnHandler() {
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

    public static void getAuthToMe(Bean bean, ShortConnHandler handler) {
        // Each returned row is edited in place before saving: FROM_PERSON becomes ID,
        // FROM_PERSON__NAME becomes NAME, and S_MTIME is removed. The loop variable shadows the
        // request parameter, so the request bean itself is untouched. All rows are saved before
        // handler.onSuccess runs, and on error nothing is stored.
        ShortConnection.doAct("CC_OPEN_CAL", "getAuthToMe", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> beanlist = outBean.getDataList();
                OrgAddrDao dao = new OrgAddrDao();
                for (Bean bean : beanlist) {
                    bean.set("ID", bean.getStr("FROM_PERSON"));
                    bean.set("NAME", bean.getStr("FROM_PERSON__NAME"));
                    bean.remove("S_MTIME");
                    dao.save(bean);
                }
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    /**
     * Builds the request from its parameters. FIRST_LOAD is sent as the int given, whereas
     * CalenderGroupManager converts a Boolean to 1 or 0.
     */
    public static void getCalListByPage(String USER_CODE, String DATE, int DAYS, String OPERATOR, int FIRST_LOAD, ShortConnHandler handler) {
        Bean bean = new Bean();
        bean.set("USER_CODE", USER_CODE);  //目标用户账号
        bean.set("DATE", DATE);  //区间的第一天
        bean.set("DAYS", DAYS);       //时间区间范围
        bean.set("OPERATOR", OPERATOR);    //gt 向后  lt 向前
        bean.set("FIRST_LOAD", FIRST_LOAD);
        ShortConnection.doAct("CC_OPEN_CAL", "getCalListByPage", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    public static void getBlackList(Bean bean, ShortConnHandler handler) {
        ShortConnection.doAct("CC_OPEN_CAL", "getBlackList", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    //加入黑名单
    public static void pullUserToBlack(Bean bean, Handler handler) {
        // Edits the caller's bean: USER_CODE is overwritten with FROM_PERSON, so the bean must
        // carry FROM_PERSON or an empty code is sent.
        bean.set("USER_CODE", bean.getStr("FROM_PERSON"));
        ShortConnection.doAct("CC_OPEN_CAL", "pullUserToBlack", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Success sends a bare message with no payload. Error attaches the OutBean so the
                // Handler can read the failure details.
                handler.sendEmptyMessage(success);
            }

            @Override
            public void onError(OutBean outBean) {
                Message message = new Message();
                message.what = error;
                message.obj = outBean;
                // Handler.sendMessage queues the message on the Handler's own thread, so the
                // Handler the caller passes in decides which thread handles the result.
                handler.sendMessage(message);
            }
        });
    }

    //移出黑名单
    public static void recoverBlackUser(String userId, Handler handler) {
        Bean bean = new Bean();
        bean.set("USER_CODE", userId);
        ShortConnection.doAct("CC_OPEN_CAL", "recoverBlackUser", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.sendEmptyMessage(success);
            }

            @Override
            public void onError(OutBean outBean) {
                Message message = new Message();
                message.what = error;
                message.obj = outBean;
                handler.sendMessage(message);
            }
        });
    }

    //获取目标用户分享给我的人员信息
    public static void getAuthToMe(String userId, Handler handler) {
        Bean bean = new Bean();
        bean.set("USER_CODE", userId);
        ShortConnection.doAct("CC_OPEN_CAL", "getAuthToMe", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Message message = new Message();
                message.what = success;
                message.obj = outBean;
                handler.sendMessage(message);
            }

            @Override
            public void onError(OutBean outBean) {
                Message message = new Message();
                message.what = error;
                message.obj = outBean;
                handler.sendMessage(message);
            }
        });
    }

    public static void getAgentsForMe(Bean bean, CmdCallback cmdCallback) {
        ShortConnection.doAct("CC_OPEN_CAL", "getAgentsForMe", bean, new ShortConnHandler() {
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

    public static void getAgentIsMe(Bean bean, CmdCallback cmdCallback) {
        ShortConnection.doAct("CC_OPEN_CAL", "getAgentIsMe", bean, new ShortConnHandler() {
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

    public static void addAgents(Bean bean, CmdCallback cmdCallback) {
        ShortConnection.doAct("CC_OPEN_CAL", "addAgents", bean, new ShortConnHandler() {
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

    public static void cancelAgents(String deletePersion, CmdCallback cmdCallback) {
        Bean bean = new Bean();
        // deletePersion is sent under the key DELETE_PERSONs, spelled exactly as written.
        bean.set("DELETE_PERSONs", deletePersion);

        ShortConnection.doAct("CC_OPEN_CAL", "cancelAgents", bean, new ShortConnHandler() {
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
}
