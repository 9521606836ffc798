/*
 * Fetches all app categories from the server and stores them in the local category table before
 * passing the response on to the caller.
 */
package com.melmeza.function.app.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.function.app.dao.AppCategoryDao;

import java.util.List;

/**
 * 应用分类
 *
 */
public class AppCategoryMgr {

    public final static String SERV_ID = "CC_OPEN_APP_CATEGORY";

    public static void getAppCategoryRemote(final ShortConnHandler handler) {
        // Calls the service's finds action with no parameters. The caller's handler is optional
        // and is null-checked before each use.
        ShortConnection.doAct(AppCategoryMgr.SERV_ID, "finds", null, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> categoryList = outBean.getDataList();
                // The save runs before the caller is notified, so the caller's onSuccess sees the
                // refreshed table. On error, the table is left untouched.
                AppCategoryDao.newInstance().batchSaveEfficient(categoryList);
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }
}
