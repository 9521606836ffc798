/*
 * Saves a favorite record to the local FavoritesDao and then to the server's CC_COMM_FAVORITES
 * service, and separately pushes tag additions and removals for a saved favorite. The public sava
 * entry routes by TYPE. Images and files may first be uploaded through ShortConnection.uploadFile
 * so that CONTENT holds a server id rather than a local reference. Every path except a failed file
 * upload ends in batchSavaData, which fills missing metadata, stores the record with HAS_SYNC "2",
 * and then, unless the image is still local, posts it and re-stores the server copy with HAS_SYNC
 * "1". All methods are static, and results reach the caller only through the optional
 * ShortConnHandler.
 */
package com.melmeza.function.favorite.service;

import android.net.Uri;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.dao.FavoritesDao;
import com.melmeza.function.favorite.manager.FavoritesManager;
import com.melmeza.function.favorite.manager.FavoritesTagManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavDataService {
    public FavDataService() {
    }
    /**
     * Entry point: reads TYPE and sends "img" records through the image upload, "file" records
     * through the file upload, and any other type straight to batchSavaData. The read value is
     * compared with equals, so TYPE must be present and non-null.
     */
    public static void sava(final Bean favortesbean,final ShortConnHandler handler) {
        final String type = favortesbean.getStr("TYPE");
        if (type.equals("img")){
            dealWithPic(favortesbean,handler);
        }else if(type.equals("file")){
            doWithFile(favortesbean,handler);
        }else {
            batchSavaData(favortesbean, handler);
        }
    }

    /**
     * Makes sure a file favorite's CONTENT carries a server file id before saving. The favorite
     * bean is changed in place, and the handler is passed through unchanged.
     */
    private static void doWithFile(final Bean favortesbean, final ShortConnHandler handler) {
        final Bean content = favortesbean.getBean("CONTENT");
        String fileid;
        // A remoteUrl entry wins over fileId whenever the key is present, even if its value is
        // empty; in that case the upload branch below runs.
        if (content.contains("remoteUrl")){
            fileid =content.getStr("remoteUrl");
        }else{
            fileid = content.getStr("fileId");
        }
        if (StringUtils.isEmpty(fileid)){
            String localurl = content.getStr("localPath");
            Map<Object, Object> map = new HashMap<>();
            ShortConnection.uploadFile(localurl, map, new HttpPostProgressHandler() {
                @Override
                public void onProgress(long pct) {

                }

                @Override
                public void onSuccess(OutBean outBean) {
                    List<Bean> beanList = outBean.getDataList();
                    String fileid;
                    // Each returned row writes its FILE_ID into content, and CONTENT is replaced
                    // by the content's string form; with several rows, the last row's id remains.
                    for(Bean bean : beanList){
                        fileid = bean.getStr("FILE_ID");
                        content.set("fileId",fileid);
                        favortesbean.set("CONTENT",content.toString());
                    }
                    // Saving continues only after a successful upload, so the stored record refers
                    // to the uploaded file.
                    batchSavaData(favortesbean, handler);
                }
                // On upload error nothing is saved and handler receives the error.
                @Override
                public void onError(OutBean outBean) {
                    EMLog.e("sendMessage",outBean.getRealErrorMsg());
                    if (handler != null) {
                        handler.onError(outBean);
                    }
                }
            });
        }else{
            batchSavaData(favortesbean, handler);
        }
    }

    /**
     * Handles image favorites: an img value starting with "file" is treated as a local URI, its
     * path is uploaded, and the first returned id replaces img.
     */
    private static void dealWithPic(final Bean favortesbean, final ShortConnHandler handler) {
        final Bean content = favortesbean.getBean("CONTENT");
        String img = content.getStr("img");
        if (img.startsWith("file")) {
            Uri uri = Uri.parse(content.getStr("img"));
            ShortConnection.uploadFile(uri.getPath(), null, new HttpPostProgressHandler() {
                @Override
                public void onProgress(long pct) {

                }

                @Override
                public void onSuccess(OutBean outBean) {
                    List<Bean> beanList = outBean.getDataList();
                    // If the upload result is empty, img keeps its local URI, so batchSavaData
                    // stores the record locally and sends nothing to the server.
                    if (beanList.size() > 0) {
                        Bean uploadData = beanList.get(0);
                        String id = uploadData.getId();
                        content.set("img", id);
                        favortesbean.set("CONTENT", content.toString());
                    }
                    batchSavaData(favortesbean, handler);
                }

                @Override
                public void onError(OutBean outBean) {
                    // An upload failure still saves, but img remains a local URI, so the record
                    // only reaches the local store and the handler gets no callback.
                    batchSavaData(favortesbean, handler);
                }
            });
        } else {
            batchSavaData(favortesbean, handler);
        }
    }

    /**
     * Fills defaults, writes the record locally, then posts it to the server. The local write
     * always comes before any network call, so the favorite exists on the device even if the
     * request fails.
     */
    private static void batchSavaData(final Bean favortesbean, final ShortConnHandler handler) {
        // CLIENT_ID, CREATE_TIME and LAST_MODIFIED are filled only when empty, using the current
        // time in milliseconds, so a re-saved record keeps its existing values. OWNER and
        // OWNER_NAME are overwritten on every call.
        if(favortesbean.isEmpty("CLIENT_ID")) {
            favortesbean.set("CLIENT_ID", System.currentTimeMillis());
        }
        if(favortesbean.isEmpty("CREATE_TIME")) {
            favortesbean.set("CREATE_TIME", System.currentTimeMillis());
        }
        favortesbean.set("OWNER", EMSessionManager.getLoginInfo().getCode());
        if(favortesbean.isEmpty("TIME")) {
            // TIME uses hyphens between hour, minute and second as well as between the date parts.
            SimpleDateFormat sdfTwo = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            Date date = new Date();
            String da = sdfTwo.format(date);
            favortesbean.set("TIME",da);
        }

        final FavoritesDao favoritesDao = new FavoritesDao();
        if(favortesbean.isEmpty("LAST_MODIFIED")) {
            favortesbean.set("LAST_MODIFIED", System.currentTimeMillis());
        }
        favortesbean.set("OWNER_NAME",FavoritesManager.getOwnerName());
        // The local copy is stored with HAS_SYNC "2"; only a successful server save below replaces
        // it with the server's record marked "1".
        favortesbean.set("HAS_SYNC","2");
        favoritesDao.save(favortesbean);
        Bean content = favortesbean.getBean("CONTENT");
        // Stops after the local save while the image is still a local file URI, as left by a
        // failed or empty image upload; the handler receives no callback.
        if (content.getStr("img").startsWith("file")) {
            return;
        }

        ShortConnection.doAct("CC_COMM_FAVORITES", "save", favortesbean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                FavoritesDao dao = new FavoritesDao();
                // The server's returned _DATA_ bean, not the local one, is stored as the synced
                // copy.
                Bean bean = outBean.getBean("_DATA_");
                bean.set("HAS_SYNC", "1");
                dao.save(bean);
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

    /**
     * Sends tag changes for the favorite identified by CLIENT_ID. addStr and deleteStr are
     * comma-separated tag lists, applied locally through the feak calls before the request and
     * through addTags/delTags after it succeeds.
     */
    public static void saveToNet(final String addStr, final String CLIENT_ID, final String deleteStr, final ShortConnHandler handler) {
        FavoritesDao favoritesDao = new FavoritesDao();
        Bean params = new Bean();
        params.put("ADD_TAGS",addStr);
        // The server ID is looked up from the local favorite record by CLIENT_ID.
        params.put("ID",favoritesDao.getID(CLIENT_ID));
        params.put("REMOVE_TAGS",deleteStr);

        // Nothing is sent and no tags change when both tag lists are empty.
        if(params.isEmpty("ADD_TAGS") && params.isEmpty("REMOVE_TAGS")){
            return;
        }

        if (StringUtils.isNotEmpty(addStr)) {
            String[] split = addStr.split(",");
            for (String s1 : split) {
                FavoritesTagManager.feakaddTags(CLIENT_ID, EMSessionManager.getUserCode(), s1);
            }
        }
        if (StringUtils.isNotEmpty(deleteStr)) {
            String[] split = deleteStr.split(",");
            for (String s1 : split) {
                FavoritesTagManager.feakDelTags(CLIENT_ID, s1);
            }
        }


        ShortConnection.doAct("CC_COMM_FAVORITES", "save", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                if (StringUtils.isNotEmpty(addStr)) {
                    String[] split = addStr.split(",");
                    for (String s1 : split) {
                        // The owner for added tags comes from the server response, not from the
                        // session user code used in the earlier local call.
                        FavoritesTagManager.addTags(CLIENT_ID, outBean.getBean("_DATA_").getStr("OWNER"), s1);
                    }
                }
                if (StringUtils.isNotEmpty(deleteStr)) {
                    String[] split = deleteStr.split(",");
                    for (String s1 : split) {
                        FavoritesTagManager.delTags(CLIENT_ID, s1);
                    }
                }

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
