/*
 * Wraps the contact blacklist calls of the CC_CT_CONTACT_BLACKLIST service. Add and remove send
 * the contact id and name, and after the server reports success they mirror the change into the
 * local contact row through OrgAddrDao, writing BLACKLIST "1" or "2" keyed by the contact id,
 * before forwarding to the caller's handler. Query and delete only forward the server result. Each
 * handler passed in is called without a null check, so callers must supply one.
 */
package com.melmeza.function.setting.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.function.dao.OrgAddrDao;

public class UserBlackManager {
    public static final String SERV_ID = "CC_CT_CONTACT_BLACKLIST";

    public static void queryContactBlacklist(ShortConnHandler handler) {
        // An empty bean is sent; the server decides whose blacklist to return.
        ShortConnection.doAct(SERV_ID, "queryContactBlacklist", new Bean(), handler);
    }

    public static void addContactBlacklist(String CONTACT_ID, String CONTACT_NAME, ShortConnHandler handler) {
        Bean bean = new Bean();
        bean.set("CONTACT_ID", CONTACT_ID);
        bean.set("CONTACT_NAME", CONTACT_NAME);

        ShortConnection.doAct(SERV_ID, "addContactBlacklist", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The local row is written before the caller's handler runs, so the caller reads
                // the updated BLACKLIST value; on error nothing local changes.
                Bean bean = new Bean();
                bean.set("ID", CONTACT_ID);
                bean.set("BLACKLIST", "1");
                new OrgAddrDao().save(bean);
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    public static void removeContactBlacklist(String CONTACT_ID, String CONTACT_NAME, ShortConnHandler handler) {
        Bean bean = new Bean();
        bean.set("CONTACT_ID", CONTACT_ID);
        bean.set("CONTACT_NAME", CONTACT_NAME);

        ShortConnection.doAct(SERV_ID, "removeContactBlacklist", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Removing writes "2", the counterpart of the "1" written by addContactBlacklist.
                Bean bean = new Bean();
                bean.set("ID", CONTACT_ID);
                bean.set("BLACKLIST", "2");
                new OrgAddrDao().save(bean);
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    public static void deleteContactBlacklist(String CONTACT_ID, String CONTACT_NAME, ShortConnHandler handler) {
        Bean bean = new Bean();
        bean.set("CONTACT_ID", CONTACT_ID);
        bean.set("CONTACT_NAME", CONTACT_NAME);

        // Unlike add and remove, a successful delete does not touch the local contact row.
        ShortConnection.doAct(SERV_ID, "deleteContactBlacklist", bean, new ShortConnHandler() {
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
}
