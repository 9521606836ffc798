/*
 * Adds or removes an organization from the followed list on the server through the
 * CC_ORG_ADDRESS_EXPAND service, then mirrors the change into local DAOs and reports back through
 * a Handler. The first two methods send start before the request. On success they then send a
 * message with what 3 and an id/name Bean, and on error they send filed_end. The overload that
 * takes an adapter sends no start, and on success it does its work on the activity's UI thread.
 */
package com.melmeza.function.services;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.dao.OrgAddressAttentionOrgDao;

import java.util.List;

public class CompanyFavoritesManager {
    /**
     * Handler message codes: start (0) is sent before a request and filed_end (2) after a failure;
     * success uses the literal 3.
     */
    public static final int start = 0;
    public static final int filed_end = 2;
    public static void addFavorites(final String id, final String name, final Handler handler){
        handler.sendEmptyMessage(start);
        Bean param = new Bean();
        param.put("ORG_ID",id);
        param.put("ORG_NAME",name);

        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "saveAttentionOrg", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                EMLog.i("outbean",outBean.toString());
                OrgAddressAttentionOrgDao orgAddressAttentionOrgDao = new OrgAddressAttentionOrgDao();
                List<Bean> list_fav =  outBean.getDataList();
                // Only four fields of each returned entry are copied (lastModifyTime, ID, NAME and
                // S_MTIME); any other keys in the response are dropped.
                for (Bean fav:list_fav){
                    Bean bean = new Bean();
                    bean.set("lastModifyTime", fav.getStr("lastModifyTime"));
                    bean.set("ID", fav.getStr("ID"));
                    bean.set("NAME", fav.getStr("NAME"));
                    bean.set("S_MTIME", fav.getStr("S_MTIME"));
                    orgAddressAttentionOrgDao.save(bean);
                }
                // The success message carries the id and name passed in, not values taken from the
                // response.
                Message message =new Message();
                Bean bean = new  Bean();
                bean.set("id",id);
                bean.set("name",name);
                message.obj=bean;
                message.what=3;
                handler.sendMessage(message);

            }

            @Override
            public void onError(OutBean outBean) {
                // A toast is shown and filed_end is sent; nothing is written locally.
                ToastUtils.shortMsg("操作失败");
                handler.sendEmptyMessage(filed_end);
            }
        });
}

    public static void removeFavorites(final String id, final String name, final Handler handler){
        handler.sendEmptyMessage(start);
        Bean param = new Bean();
        param.put("ORG_ID",id);
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "deleteAttentionOrg", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The row is removed from both the attention-org table and the org address table,
                // keyed by the same id.
                OrgAddressAttentionOrgDao orgAddressAttentionOrgDao = new OrgAddressAttentionOrgDao();
                orgAddressAttentionOrgDao.delete(id);

                OrgAddrDao dao = new OrgAddrDao();
                dao.delData(id);

                Message message =new Message();
                Bean bean = new  Bean();
                bean.set("id",id);
                bean.set("name",name);
                message.obj=bean;
                message.what=3;
                handler.sendMessage(message);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.sendEmptyMessage(filed_end);
                EMLog.i("error",outBean.getRealErrorMsg());
                ToastUtils.shortMsg("操作失败");
            }
        });

    }

    /**
     * context must be an Activity, since it is cast to post the success work to its UI thread;
     * failures send no message and show no toast.
     */
    public static void removeFavorites(final Context context, final ArrayAdapter adadper, final String id, final Bean bean, final Handler handler){
        Bean param = new Bean();
        param.put("ORG_ID",id);
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "deleteAttentionOrg", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is notified before the local rows are deleted.
                        adadper.notifyDataSetChanged();
                        OrgAddressAttentionOrgDao orgAddressAttentionOrgDao = new OrgAddressAttentionOrgDao();
                        orgAddressAttentionOrgDao.delete(id);
                        OrgAddrDao dao = new OrgAddrDao();
                        dao.delData(id);
                        // what is never set, so it stays 0, and obj is the caller's bean as passed
                        // in.
                        Message message =new Message();
                        message.obj=bean;
                        handler.sendMessage(message);
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }
}
