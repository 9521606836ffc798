package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessageManager;

import java.util.ArrayList;
import java.util.List;

public class ConversationDao extends BaseDao {

    public final static String TABLE_NAME = "user_conversation";
    public final static String TASK_CONVERSATION = "TASK_CONVERSATION";
    public final static String APP_CAL = "CALENDAR";
    public static final String APP_SUB_CHATTER = "APP_SUB_CHATTER";


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    /**
     * Stores the conversation with LAST_MODIFIED set to now, which moves it to the top of
     * getConversationList. Chatters whose app code is CALENDAR are skipped and never stored.
     */
    public void saveConversation(EMConversation conversation) {

        String chatter = conversation.getCode();
        String appid = IDUtils.getId(chatter);
        EMAppDef emAppDef = AppDefMgr.instance().getApp(appid);
        // A null app definition does not stop the save. Only the CALENDAR app is filtered out.
        if(null != emAppDef && emAppDef.getCode().equals(APP_CAL)){
            return;
        }
        long last_modified = System.currentTimeMillis();
        Bean saveBean = valueOf(conversation);
        saveBean.put("LAST_MODIFIED", last_modified);
        super.save(saveBean);
    }

    /**会话页更新*/
    public void updateConversation(EMConversation conversation) {

        String chatter = conversation.getCode();

        //过滤掉我的日程
        String appid = IDUtils.getId(chatter);
        EMAppDef emAppDef = AppDefMgr.instance().getApp(appid);
        if(null != emAppDef && emAppDef.getCode().equals(APP_CAL)){
            return;
        }
        // Unlike saveConversation, this only rewrites a row that already exists. An unknown
        // chatter is ignored rather than inserted.
        Bean bean = super.find(conversation.getCode());
        if(bean == null){
            return ;
        }
        long last_modified = System.currentTimeMillis();
        Bean saveBean = valueOf(conversation);
        saveBean.put("LAST_MODIFIED", last_modified);
        super.save(saveBean);
    }

    /**
     * Returns null when find yields nothing or an empty bean.
     */
    public EMConversation getConversation(String chatter) {
        Bean bean = super.find(chatter);
        EMConversation conversation = valueOf(bean);
        return conversation;
    }

    public void deleteConversation(String chatter) {
        super.delete(chatter);
        // The conversation row and its stored messages are removed together.
        EMMessageManager.getInstance().deleteAllMessage(chatter);
    }

    /**处理同一个应用会话数据*/
    public void updateA_app(String a_app, String app_id){
        SqlBean sqlBean = new SqlBean();
        sqlBean.andLike("CHATTER", app_id.substring(5));
        List<Bean> allConversationData = super.finds(sqlBean);
        for (Bean bean : allConversationData){
            String chatter = bean.getStr("CHATTER");
            String str = chatter.substring(a_app.length());
            String newChatter = chatter.replace(str,app_id);
            bean.set("CHATTER",newChatter);
            // Rows are keyed by CHATTER, so the old row is deleted before the bean is saved under
            // the new chatter.
            this.delete(chatter);
            this.save(bean);
        }
    }

    public List<EMConversation> getConversationList() {
        List<EMConversation> conversationList = new ArrayList<EMConversation>();
        SqlBean queryBean = new SqlBean();
        // Newest first, using the LAST_MODIFIED stamp that every save writes.
        queryBean.orders("LAST_MODIFIED DESC");
        List<Bean> list = super.finds(queryBean);
        for (Bean bean : list) {
            conversationList.add(valueOf(bean));
        }
        return conversationList;

    }

    /**
     * Synchronized so that two increments on this DAO cannot both read the same count and drop
     * one. The save also refreshes LAST_MODIFIED.
     */
    public synchronized void incrementUnreadMsgCount(String chatter, int count) {
        EMConversation conversation = getConversation(chatter);
        int unreadMsgCount = conversation.getUnreadMsgCount() + count;
        conversation.setUnreadMsgCount(unreadMsgCount);
        saveConversation(conversation);
    }

    private Bean valueOf(EMConversation conversation) {
        Bean saveBean = new Bean();
        saveBean.put("CHATTER", conversation.getCode());
        saveBean.put("CHATTER_NAME", conversation.getNickname());
        saveBean.put("UNREAD_COUNT", conversation.getUnreadMsgCount());
        saveBean.put("CHATTER_BACKGROUND", conversation.getBackground());
        saveBean.put("CHATTER_DRAFT", conversation.getDraft());
        saveBean.put("AT", conversation.isHasAt());
        // An @ mention always forces redFlag on, whatever hasRedFlag() returns.
        saveBean.put("redFlag",conversation.hasRedFlag());
        if (conversation.isHasAt()){
            saveBean.put("redFlag",true);
        }
        return saveBean;
    }

    private EMConversation valueOf(Bean bean) {
        EMConversation conversation = null;
        if (null != bean && !bean.isEmpty()) {
            String chatter = bean.getStr("CHATTER");//key
            int count = bean.get("UNREAD_COUNT", 0);
            String background = bean.getStr("CHATTER_BACKGROUND");
            String draft = bean.getStr("CHATTER_DRAFT");
            boolean hasAt = bean.getBoolean("AT");
            conversation = new EMConversation(chatter);
            // LAST_MODIFIED holds epoch milliseconds from System.currentTimeMillis(). It is parsed
            // back from its string form.
            conversation.setLastModified(Long.valueOf(bean.getStr("LAST_MODIFIED")));
            conversation.setUnreadMsgCount(count);
            conversation.setBackground(background);
            conversation.setNickname(bean.getStr("CHATTER_NAME"));
            conversation.setDraft(draft);
            conversation.setRedFlag(bean.getBoolean("redFlag"));
            // The rule from the write side applies again on read: AT implies redFlag.
            if (hasAt){
                conversation.setRedFlag(hasAt);
            }
        }
        return conversation;
    }

}
