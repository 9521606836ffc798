/*
 * Handles tag operations: deleting a tag locally, sending add and delete requests to the server,
 * and pulling a sync list that rebuilds the local tag tables. On success, getTagsData clears both
 * local tables, replays the returned records, stores the returned VERSION under the server id
 * through TagKeyValueManager, and only then hands the response to the caller's handler.
 */
package com.melmeza.function.tag.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.dao.UserTagsDao;
import com.melmeza.function.dao.UserTagsRelationDao;

import java.util.ArrayList;
import java.util.List;

public class TagManager {

    /**
     * groupId is used as the tag id in both steps: the tag row is removed, then every relation row
     * that points at it.
     */
    public static void deleteThis(String groupId) {
        UserTagsDao tagdd = new UserTagsDao();
        UserTagsRelationDao dd =  new UserTagsRelationDao();
        tagdd.delete(groupId);
        dd.deleteByTagId(groupId);
    }

    /**
     * Sends inparam unchanged to editTag of CC_COMM_TAGS and leaves the result to the given
     * handler; nothing local changes here.
     */
    public static void addTag(Bean inparam, ShortConnHandler shortConnHandler){
        String servId = "CC_COMM_TAGS";
        String func = "editTag";

        ShortConnection.doAct(servId,func,inparam,shortConnHandler);
    }


    /**
     * @Description: 同步最新的版本
     */
    public static void getTagsData(String serverId, ShortConnHandler handler) {
        String serviceId = "CC_TAG_ENTITY";
        String funcId = "querySync";
        Bean inmap = new Bean();
        inmap.set("SERV_ID",serverId);
        // The wrapping handler writes everything locally before calling the caller's handler, so
        // the tables and version are already stored when handler.onSuccess runs.
        ShortConnection.doAct(serviceId, funcId, inmap, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> list = outBean.getDataList();
                List<Bean> commonTagsList = new ArrayList<>();
                List<Bean> privateTagsList = new ArrayList<>();
                UserTagsDao dd = new UserTagsDao();
                UserTagsRelationDao ddr =  new UserTagsRelationDao();
                // Both tables are emptied before the loop, so each sync response is treated as the
                // whole data set. On error nothing is cleared.
                dd.clear();
                ddr.clear();
                for (Bean data : list) {
                    String SERV_ID = data.getStr("SERV_ID");
                    String action = data.getStr("ACTION");
                    Bean dataInfo = JsonUtils.toBean(data.getStr("DATA"));
                    // Tag records are buffered and their ACTION is not read. Relation records are
                    // applied at once. Records with any other SERV_ID are skipped.
                    if (SERV_ID.equals("CC_COMM_TAGS")){
                        // Only the string "1" counts as public; any other value goes to the
                        // private list.
                        if (dataInfo.getStr("IS_PUBLIC").equals("1")){
                            commonTagsList.add(dataInfo);
                        }else {
                            privateTagsList.add(dataInfo);
                        }
                        //保存数据
                    }else if (SERV_ID.equals("CC_COMM_TAGS_REFERENCE")) {
                        //根据ACTION 判断增删
                        if (action.equals("ADD")) {
                            ddr.save(dataInfo);
                        } else if (action.equals("DELETE")) {
                            // Removes the relation that matches both TAG_ID and USER_CODE. ACTION
                            // values other than ADD and DELETE are ignored.
                            ddr.deleteByCodeTagId(dataInfo.getStr("TAG_ID"),dataInfo.getStr("USER_CODE"));
                        }
                    }

                }
                // Appending the private list after the public one saves public tags first.
                commonTagsList.addAll(privateTagsList);
                for (Bean bean : commonTagsList) {
                    dd.save(bean);
                }
                // Stored under this serverId, so getTagMinlles returns it later.
                String LAST_MODIFIED = outBean.getStr("VERSION");
                TagKeyValueManager.saveTagMinlles(serverId, LAST_MODIFIED);
                if(handler!=null){
                    handler.onSuccess(outBean);
                }

            }

            @Override
            public void onError(OutBean outBean) {
                if(handler!=null){
                    handler.onError(outBean);
                }
            }
        });
    }

    /**
     * Sends only TAG_ID. Unlike deleteThis, this leaves the local tables untouched.
     */
    public static void deleteTag(String tagId, ShortConnHandler handler) {
        String serviceId = "CC_COMM_TAGS";
        String funcId = "deleteTag";
        Bean inParam =new Bean();
        inParam.put("TAG_ID",tagId);
        ShortConnection.doAct(serviceId,funcId,inParam,handler);

    }
}
