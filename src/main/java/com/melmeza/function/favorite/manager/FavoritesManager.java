/*
 * Keeps a local favorites store in step with the "CC_COMM_FAVORITES" server service, in both
 * directions. initFavorites pulls a full list and initIncrement pulls changes newer than the
 * timestamp kept under "last_fav"; both write rows and tag links locally through the DAOs and
 * FavoritesTagManager, then push local work with syncLocalData. The push runs in three chained
 * phases: pending deletions through batchDel, then rows with no server ID through
 * FavDataService.sava, then rows flagged by getPendingAction through saveContentName and
 * FavDataService.saveToNet. Each of the first two phases counts finished requests in a static
 * counter and starts the next phase when that count reaches its list size. A row's HAS_SYNC is "2"
 * while a content change waits for upload and "1" after the server accepts it.
 */
package com.melmeza.function.favorite.manager;

import android.os.Handler;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.dao.UserDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.dao.FavoritesDao;
import com.melmeza.function.favorite.dao.FavoritesTagDao;
import com.melmeza.function.favorite.dao.FavoritesTagRelationDao;
import com.melmeza.function.favorite.service.FavDataService;

import java.util.ArrayList;
import java.util.List;

public class FavoritesManager {

    /**
     * Number of add-phase uploads that have answered so far; reset at the start of
     * sycnLocalAddData and shared by every call, since it is static.
     */
    private static int addSyncDoneCount = 0;
    public static int favSyncCount = 0;
    public static int delSyncDoneCount = 0;
    /**
     * Holds the last result of getConUserName, which returns this field.
     */
    private static String userName = "";

    /**
     * Asks for at most 10 changes newer than the stored "last_fav" time; each item carries ACTION
     * (ADD, MODIFIED or DELETE), the server DATA_ID and a DATA bean. An empty reply goes straight
     * to the local push without calling cmdCallback.
     */
    public static void initIncrement(final CmdCallback cmdCallback) {
        Bean param = new Bean();
        param.set("START_TIME", KeyValueMgr.getValue("last_fav"));
        param.set("COUNT", 10);
        ShortConnection.doAct("CC_COMM_FAVORITES", "getIncrements", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Filled with local tag names for each MODIFIED item that has ADD_TAGS, and never
                // cleared between items, so names can repeat; the contains checks below still give
                // the right answer.
                List<String> addNameStr = new ArrayList<>();
                List<Bean> favbeanlist = outBean.getDataList();
                if (favbeanlist.size() == 0) {
                    syncLocalData();
                    return;
                }
                for (Bean fav : favbeanlist) {
                    String dataId = fav.getStr("DATA_ID");
                    Bean data = fav.getBean("DATA");
                    if (fav.equals("ACTION", "ADD")) {
                        data.isNotEmpty("CONTENT");
                    }
                    if (fav.equals("ACTION", "MODIFIED")) {
                        // ADD_TAGS is a comma-separated list of names. Only names missing from the
                        // local tag table are linked, and only when DATA has a CLIENT_ID; for
                        // example "work,home" with "work" already stored links just "home".
                        if (StringUtils.isNotEmpty(data.getStr("ADD_TAGS"))) {//获取新增标签
                            FavoritesTagDao tagDao = new FavoritesTagDao();
                            List<Bean> allName = tagDao.findAll();
                            for (Bean bean : allName) {
                                addNameStr.add(bean.getStr("NAME"));
                            }
                            if (data.getStr("ADD_TAGS").indexOf(",") > -1) {
                                String[] splitTags = data.getStr("ADD_TAGS").split(",");
                                for (String sTags : splitTags) {
                                    if (!addNameStr.contains(sTags)) {
                                        if (StringUtils.isNotEmpty(data.getStr("CLIENT_ID"))) {
                                            FavoritesTagManager.addTags(data.getStr("CLIENT_ID"), data.getStr("OWNER"), sTags);
                                        }
                                    }
                                }
                            } else {
                                if (!addNameStr.contains(data.getStr("ADD_TAGS"))) {
                                    if (StringUtils.isNotEmpty(data.getStr("CLIENT_ID"))) {
                                        FavoritesTagManager.addTags(data.getStr("CLIENT_ID"), data.getStr("OWNER"), data.getStr("ADD_TAGS"));
                                    }
                                }
                            }
                        }

                        data.isNotEmpty("CONTENT");
                        // REMOVE_TAGS works the same way but unlinks each name from the local row
                        // found by mapping the server DATA_ID to its CLIENT_ID.
                        if (data.isNotEmpty("REMOVE_TAGS")) {
                            FavoritesDao dao = new FavoritesDao();
                            if (data.getStr("REMOVE_TAGS").indexOf(",") > -1) {
                                String[] split = data.getStr("REMOVE_TAGS").split(",");
                                for (String s : split) {
                                    FavoritesTagManager.delTags(dao.getClientId(dataId), s);
                                }
                            } else {
                                FavoritesTagManager.delTags(dao.getClientId(dataId), data.getStr("REMOVE_TAGS"));
                            }
                        }
                    }

                    // For DELETE, DATA's _PK_ is the server ID that delete maps back to the local
                    // row.
                    if (fav.getStr("ACTION").equals("DELETE")) {
                        delete(data.getStr("_PK_"));
                    }
                }
                // The LAST_MODIFIED of the last item in the reply becomes the START_TIME of the
                // next call.
                String lastModified = favbeanlist.get(favbeanlist.size() - 1).getStr("LAST_MODIFIED");
                KeyValueMgr.saveValue("last_fav", lastModified);
                // The caller is told of success before the local push starts, and the push's
                // outcome is never reported to it.
                cmdCallback.onSuccess(outBean);
                syncLocalData();

            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean);
            }
        });

    }

    /**
     * First push phase: every row the DAO reports as pending deletion goes through batchDel, and
     * when the last one calls back the add phase starts. For example, with 3 rows the third
     * onSuccess calls sycnLocalAddData.
     */
    private static void syncLocalData() {
        final FavoritesDao favoritesDao = new FavoritesDao();
        final List<Bean> delAll = favoritesDao.findDelAll();
        delSyncDoneCount = 0;
        // With no rows the loop below starts no request, so no callback could ever start the next
        // phase; it is started here instead.
        if (delAll.size() == 0) {
            sycnLocalAddData();
        }
        for (Bean bean1 : delAll) {
            batchDel(bean1.getStr("CLIENT_ID"), new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    delSyncDoneCount++;
                    if (delSyncDoneCount == delAll.size()) {
                        sycnLocalAddData();
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    delSyncDoneCount++;
                    if (delSyncDoneCount == delAll.size()) {
                        sycnLocalAddData();
                    }
                }
            });
        }

    }

    /**
     * Second push phase: rows with no server ID are uploaded one request each, and the update
     * phase starts once every request has answered, on success or on error.
     */
    private static void sycnLocalAddData() {
        final FavoritesDao favoritesDao = new FavoritesDao();
        final List<Bean> data = favoritesDao.findIdIsNull();
        addSyncDoneCount = 0;
        if (data.size() == 0) {
            sycnLocalUpadteData();
        }
        for (Bean bean : data) {
            // These are local bookkeeping columns; they are removed before the bean is handed to
            // the upload.
            bean.remove("_PK_");
            bean.remove("UF_FLAG");
            bean.remove("HAS_SYNC");
            FavDataService.sava(bean, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    addSyncDoneCount++;
                    if (addSyncDoneCount == data.size()) {
                        sycnLocalUpadteData();
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    addSyncDoneCount++;
                    if (addSyncDoneCount == data.size()) {
                        sycnLocalUpadteData();
                    }
                }
            });
        }
    }

    /**
     * Returns 0 when nothing is pending, 1 when the content waits for upload (HAS_SYNC "2"), 2
     * when a tag link has a pending action, and 3 when both hold. For example, HAS_SYNC "2" plus a
     * pending tag first gives 1, then 3.
     */
    public static int getPendingAction(Bean bean) {
        boolean hasLabAct;
        int hasAction = 0;
        FavoritesTagRelationDao tagRelationDao = new FavoritesTagRelationDao();
        if (bean.getStr("HAS_SYNC").equals("2")) {
            hasAction = 1;
        }
        hasLabAct = tagRelationDao.findHasActivon(bean.getStr("CLIENT_ID"));
        if (hasLabAct) {
            if (hasAction == 1) {
                hasAction = 3;
            } else {
                hasAction = 2;
            }
        }
        return hasAction;
    }

    /**
     * Last push phase: walks every local row and sends what getPendingAction reports. Callbacks
     * are null, so nothing waits on these requests and no counter ends the chain.
     */
    private static void sycnLocalUpadteData() {
        final FavoritesDao favoritesDao = new FavoritesDao();
        FavoritesTagRelationDao tagRelationDao = new FavoritesTagRelationDao();
        List<Bean> all = favoritesDao.finds(null);
        for (Bean bean : all) {
            int action = getPendingAction(bean);
            switch (action) {
                case 1:
                    saveContentName(bean, null);
                    break;
                case 2:
                    // Both strings come from the relation table and go to saveToNet as the added
                    // and removed tags for this CLIENT_ID.
                    String addedTags = tagRelationDao.findTagActionIs1(bean.getStr("CLIENT_ID"));
                    String removedTags = tagRelationDao.findTagActionIs2(bean.getStr("CLIENT_ID"));
                    FavDataService.saveToNet(addedTags, bean.getStr("CLIENT_ID"), removedTags, null);
                    break;
                // Both kinds of change: the content goes first, then the tag changes.
                case 3:
                    saveContentName(bean, null);
                    String addedTags1 = tagRelationDao.findTagActionIs1(bean.getStr("CLIENT_ID"));
                    String removedTags1 = tagRelationDao.findTagActionIs2(bean.getStr("CLIENT_ID"));
                    FavDataService.saveToNet(addedTags1, bean.getStr("CLIENT_ID"), removedTags1, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes the local copy of a favorite deleted on the server, then its tag links; a tag whose
     * only link is to this favorite is deleted with it, while a tag also linked to another
     * favorite is kept.
     */
    public static void delete(String ID) {
        FavoritesDao favoritesDao = new FavoritesDao();
        FavoritesTagDao favoritesTagDao = new FavoritesTagDao();
        FavoritesTagRelationDao tagRelationDao = new FavoritesTagRelationDao();
        // ID is the server's _PK_; the local table is keyed by CLIENT_ID.
        String localId = favoritesDao.getClientId(ID);
        // The row is read before it is deleted so its CLIENT_ID is still known for the tag cleanup
        // that follows.
        Bean dataBean = favoritesDao.find(localId);
        favoritesDao.delete(localId);//删除favorites表中的数据
        if (dataBean != null) {
            String CLIENT_ID = dataBean.getStr("CLIENT_ID");
            List<Bean> list = tagRelationDao.findRelationByFavoriteId(CLIENT_ID);
            for (Bean bean : list) {
                List<Bean> findByFavoriteTagId = tagRelationDao.findByFavoriteTagId(bean.getStr("FAVORITES_TAG_ID"));
                if (findByFavoriteTagId.size() == 1) {//如果只有一条，让该条的标签一起删了
                    favoritesTagDao.delete(bean.getStr("FAVORITES_TAG_ID"));
                }
                tagRelationDao.deleteByFavoriteTagId(bean.getStr("FAVORITES_TAG_ID"),CLIENT_ID);
            }
        }

    }

    /**
     * Marks the row HAS_SYNC "2" and saves it before any request, so a change that never reaches
     * the server stays pending for getPendingAction. A row without a server ID stops here and
     * keeps that mark; rows with no ID are the ones the add phase uploads.
     */
    public static void saveContentName(Bean favbean, final CmdCallback cmdCallback) {
        Bean param = new Bean();
        param.set("ID", favbean.getStr("ID"));
        param.set("TYPE", favbean.getStr("TYPE"));
        // CONTENT is a nested bean and is sent as its string form.
        param.set("CONTENT", favbean.getBean("CONTENT").toString());
        FavoritesDao dao = new FavoritesDao();
        favbean.set("HAS_SYNC", "2");
        dao.save(favbean);
        if (param.isEmpty("ID")) {
            return;
        }
        ShortConnection.doAct("CC_COMM_FAVORITES", "save", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                // Only a server-accepted save clears the pending mark.
                favbean.set("HAS_SYNC", "1");
                dao.save(favbean);
                if (cmdCallback != null) {
                    cmdCallback.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                //保存失败。
                if (cmdCallback != null) {
                    cmdCallback.onSuccess(outBean);
                }
            }
        });
    }

    /**
     * Pulls up to 100 favorites. The local push is started before the server rows are written.
     * Only entries with non-empty CONTENT are saved, each with its TAGS linked. An empty list
     * returns without calling cmdCallback.
     */
    public static void initFavorites(final CmdCallback cmdCallback) {
        Bean param = new Bean();
        param.set("COUNT", 100);
        ShortConnection.doAct("CC_COMM_FAVORITES", "getMyFavarites", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                syncLocalData();
                FavoritesDao favoritesDao = new FavoritesDao();
                List<Bean> favlist = outBean.getDataList();
                if (favlist.size() == 0)
                    return;
                for (Bean fav : favlist) {
                    if (StringUtils.isNotEmpty(fav.getStr("CONTENT").toString())) {
                        favoritesDao.save(fav);
                        if (StringUtils.isNotEmpty(fav.getStr("TAGS"))) {
                            List<String> list = fav.getList("TAGS");
                            for (String tag : list) {
                                FavoritesTagManager.addTags(fav.getStr("CLIENT_ID"), fav.getStr("OWNER"), tag);
                            }
                        }
                    }
                }
                // Unlike initIncrement, this takes the first item's LAST_MODIFIED as the next
                // incremental start time.
                String lastModified = favlist.get(0).getStr("LAST_MODIFIED");
                KeyValueMgr.saveValue("last_fav", lastModified);
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean);
            }
        });
    }

    /**
     * The row is marked deleted and its tag links dropped at once. A row that never got a server
     * ID is removed outright. Otherwise the handler gets message 1 before the server replies, and
     * again after a successful delete removes the row, so it can receive message 1 twice.
     */
    public static void delThisFavorite(final String CLIENT_ID, final Handler handler) {//删除收藏时的逻辑
        final FavoritesDao favoritesDao = new FavoritesDao();
        favoritesDao.fakedeleteByClientId(CLIENT_ID);
        FavoritesTagManager.deltag(CLIENT_ID);
        // No server ID means the server never had this favorite, so no request is needed.
        if (StringUtils.isEmpty(favoritesDao.find(CLIENT_ID).getStr("ID"))) {//是不是ID为空
            favoritesDao.deleteByClientId(CLIENT_ID);
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
            return;
        }

        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
        Bean param = new Bean();
        // The delete request is keyed by the server ID looked up from the CLIENT_ID.
        param.put("_PK_",favoritesDao.getID(CLIENT_ID));
        ShortConnection.doAct("CC_COMM_FAVORITES", "delete", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                favoritesDao.deleteByClientId(CLIENT_ID);
                FavoritesTagManager.deltag(CLIENT_ID);//删除收藏清空标签。
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }

    /**
     * Same steps as delThisFavorite, but completion is reported as onSuccess with an empty
     * OutBean. On a failed request it only logs, and hanlder is not called.
     */
    public static void batchDel(String CLIENT_ID, final ShortConnHandler hanlder) {//删除收藏时的逻辑
        final FavoritesDao favoritesDao = new FavoritesDao();
        favoritesDao.fakedeleteByClientId(CLIENT_ID);
        FavoritesTagManager.deltag(CLIENT_ID);
        if (StringUtils.isEmpty(favoritesDao.find(CLIENT_ID).getStr("ID"))) {//是不是ID为空
            favoritesDao.deleteByClientId(CLIENT_ID);
            if (hanlder != null) {
                hanlder.onSuccess(new OutBean());
            }
            return;
        }
        Bean param = new Bean();
        param.put("_PK_",favoritesDao.getID(CLIENT_ID));
        ShortConnection.doAct("CC_COMM_FAVORITES", "delete", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                FavoritesDao favoritesDao = new FavoritesDao();
                favoritesDao.deleteByClientId(CLIENT_ID);

                FavoritesTagManager.deltag(CLIENT_ID);//删除收藏清空标签。
                if (hanlder != null) {
                    hanlder.onSuccess(new OutBean());
                }

            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    public static String getOwnerName() {
        return EMSessionManager.getLoginInfo().getName();
    }

    /**
     * Looks the code up in the org address table first, then the user table. The result lands in a
     * static field, which an exception clears to an empty name.
     */
    public static String getConUserName(String code) {
        try {
            String userCode = IDUtils.getId(code);
            //查找本地表。
            Bean bean = OrgAddrDao.get(userCode);
            if (bean != null) {
                userName = bean.getStr("NAME");
            } else {
                UserDao userDao = new UserDao();
                userName = userDao.find(userCode).getStr("USER_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
            userName = "";
        }

        return userName;
    }
}
