/*
 * Exposes group chat actions to the web page: creating a group, adding and removing members,
 * saving admins and dissolving a group. Each method checks required fields with assertNotEmpty. It
 * then hands the work to EMGroupManager or to a server call and answers the Cordova callback from
 * the async result. Members are passed as one comma separated userCodes string. Success and
 * failure both go through callbackContext.success with different text, so the page must inspect
 * the value.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.groups.EMGroup;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.CallbackContext;

public class GroupPlugin extends BasePluginImpl {
    public static GroupPlugin instance;
    private static Object lock = new Object();
    /**
     * Double checked lazy creation under lock; the first check skips locking once the instance
     * exists.
     */
    public static GroupPlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new GroupPlugin();
        }
        return instance;
    }

    /**
     * 创建群
     */
    public void group_create(final Context mContext, Bean bean, final CallbackContext callbackContext) {
        assertNotEmpty(bean,"userCodes");
        assertNotEmpty(bean,"groupName");
        assertNotEmpty(bean,"desc");
        // Split on commas; for example "u1,u2" gives two codes and is rejected below with only a
        // log entry, so the page's callback is never answered.
        String[] chatId = bean.getStr("userCodes").split(",");
        if (chatId.length < 3){
            EMLog.i("error","用户不能少于三人");
            return;
        }
        createGroupAndName(bean,callbackContext);
    }

    public static void createGroupAndName(final Bean bean,final CallbackContext callbackContext) {
        Bean inBean = new Bean();
        inBean.set("userCodes", bean.getStr("userCodes"));
        inBean.set("GROUP_NAME", bean.getStr("groupName"));
        inBean.set("GROUP_MEMO", bean.getStr("desc"));
        // The server creates the group from the member codes, name and memo, and the returned data
        // builds the local EMGroup.
        ShortConnection.doAct("CC_ORG_GROUP", "createJsGroup",inBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outRet) {
                Bean mData = (Bean) outRet.getData();
                EMGroup group = new EMGroup(mData);
                //本地保存
                EMGroupManager.saveToLocal(group);
                EMGroupManager.getAllCachedGroups().put(group.getCode(), group);
                callbackContext.success(group.getCode());
                //服务器保存群名称
                EMGroupManager.saveNameToRemote(group.getCode(), bean.getStr("groupName"),null);
            }

            @Override
            public void onError(OutBean outRet) {
                EMLog.i("error","创建群组失败");
            }
        });
    }

    /**
     * 添加群成员
     */
    public void group_addUsers(final Context mContext, Bean bean, final CallbackContext callbackContext) {

        assertNotEmpty(bean,"groupId");
        assertNotEmpty(bean,"userCodes");
        final ArrayList<String> chtIdArray = new ArrayList<>();
        Collections.addAll(chtIdArray,bean.getStr("userCodes").split(","));
        EMGroupManager.addMembers(bean.getStr("groupId"), chtIdArray, new ArrayList<>(), new CmdCallback() {
            @Override
            public void onSuccess(OutBean outRet) {
                callbackContext.success("true");
            }

            @Override
            public void onError(OutBean outRet) {
                callbackContext.success("false");
            }
        });
    }

    public void group_removeUsers(final Context mContext, Bean bean, final CallbackContext callbackContext) {

        assertNotEmpty(bean,"groupId");
        assertNotEmpty(bean,"userCodes");
        // Unlike addMembers, removeMembers takes the raw comma separated string rather than a
        // list.
        EMGroupManager.removeMembers(bean.getStr("groupId"), bean.getStr("userCodes"), new CmdCallback() {
            @Override
            public void onSuccess(OutBean outRet) {
                callbackContext.success("true");
            }

            @Override
            public void onError(OutBean outRet) {
                callbackContext.success("false");
            }
        });
    }

    public void saveAdminsToRemote(final Context mContext, Bean bean, final CallbackContext callbackContext) {

        assertNotEmpty(bean,"groupId");
        assertNotEmpty(bean,"userCodes");
        // No callback is passed here, and callbackContext is never answered.
        EMGroupManager.saveAdminsToRemote(bean.getStr("groupId"), bean.getStr("userCodes"));
    }

    /**
     * 解散群
     */
    public void group_del(final Context mContext, Bean bean, final CallbackContext callbackContext) {
        assertNotEmpty(bean,"groupId");
        EMGroupManager.quitAndDeleteGroup(bean.getStr("groupId"), new CmdCallback() {
            @Override
            public void onSuccess(OutBean outRet) {
                callbackContext.success("删除成功");

            }

            @Override
            public void onError(OutBean outRet) {
                callbackContext.success("删除失败");

            }
        });
    }
}
