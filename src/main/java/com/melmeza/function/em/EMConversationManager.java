/*
 * Keeps one shared set of conversation objects, cached from ConversationDao. getConversation fills
 * it one at a time and loadAllConversations in bulk. A message goes from addMessage to
 * getConversation to EMConversation.addMessage, which stores both the message and the
 * conversation; for SUB apps the combined entry is also flagged. The list getters filter listed()
 * (stored or with a message, calendar app left out) into the chat, info and SUB groups, and add
 * the work-circle and SUB entries, which are built on each call. clear empties the memory copies
 * at logout.
 */
package com.melmeza.function.em;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.function.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dao.ConversationDao;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.jobTask.services.TaskService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The conversations of the logged-in user, by full id, backed by user_conversation. Messages come
 * in through addMessage (received from the long connection, or sent here). The lists split them:
 * chat (users, groups, the work-circle entry) and info (apps); apps of ACCESS_TYPE SUB are kept
 * apart and shown as the one "APP_SUB_CHATTER" entry.
 */
public class EMConversationManager {

    private static final String TASK_APP_CODE = "TASK";

    private static EMConversationManager instance = new EMConversationManager();

    /**
     * Hashtable makes each single call synchronized. Check-then-put sequences are also wrapped in
     * synchronized (conversations) so they run as one step.
     */
    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final ConversationDao dao = new ConversationDao();

    private EMConversationManager() {
    }

    public static EMConversationManager getInstance() {
        return instance;
    }

    public ConversationDao getDao() {
        return dao;
    }

    /** Reads the stored conversations; those already in memory are kept as they are. */
    public void loadAllConversations() {
        for (EMConversation conversation : dao.getConversationList()) {
            synchronized (conversations) {
                // Conversations already in memory are kept so that objects already handed out stay
                // the ones in the map and their memory state is not replaced by the stored row.
                if (!conversations.containsKey(conversation.getCode())) {
                    conversations.put(conversation.getCode(), conversation);
                }
            }
        }
    }

    /**
     * The conversation with this full id: the one in memory, else the stored one, else a new empty
     * one (it shows in the lists once it has been stored or has a message).
     */
    public EMConversation getConversation(String fullId) {
        synchronized (conversations) {
            EMConversation conversation = conversations.get(fullId);
            if (conversation == null) {
                conversation = dao.getConversation(fullId);
                if (conversation == null) {
                    conversation = new EMConversation(fullId);
                }
                // Even a new empty conversation is put in the map, so every later call returns the
                // same object. It stays out of the lists until its lastModified is above 0.
                conversations.put(fullId, conversation);
            }
            return conversation;
        }
    }

    /** A message received from someone else: stored, and counted as unread. */
    public void addMessage(EMMessage message) {
        // Sends no broadcast.
        addMessage(message, true, false);
    }

    /**
     * Adds the message to its conversation (message.getConversationChatter()) and stores both.
     * sendBroadcast sends the new-message broadcast that refreshes the screens.
     */
    public void addMessage(EMMessage message, boolean unreadCountIncrease, boolean sendBroadcast) {
        EMConversation conversation = getConversation(message.getConversationChatter());
        conversation.addMessage(message, unreadCountIncrease);
        // A counted message from a SUB app turns on the red flag of the combined entry and updates
        // its time. Messages added without counting leave the entry as it is.
        if (unreadCountIncrease && isSub(conversation)) {
            EMConversation subChatter = getSubChatter();
            subChatter.setRedFlag(true);
            subChatter.setLastModified(System.currentTimeMillis());
            // Stored, so the entry and its flag are read back by getConversation and
            // loadAllConversations.
            dao.saveConversation(subChatter);
        }
        if (sendBroadcast) {
            EMNotifyHelper.sendNotifyBroadcast(message);
        }
    }

    /** Deletes the messages of the conversation; the conversation stays, with nothing unread. */
    public void clearConversation(String fullId) {
        EMMessageManager.getInstance().deleteAllMessage(fullId);
        // Uses get, not getConversation, so a conversation not in memory is neither read nor
        // created. Only its stored messages are deleted.
        EMConversation conversation = conversations.get(fullId);
        if (conversation != null) {
            conversation.clearMessages();
            conversation.setUnreadMsgCount(0);
            dao.updateConversation(conversation);
        }
    }

    /** Deletes the conversation and its messages. */
    public void deleteConversation(String fullId) {
        conversations.remove(fullId);
        dao.deleteConversation(fullId);
    }

    public void deleteConversation(String fullId, boolean isGroup) {
        deleteConversation(fullId);
    }

    /** Forgets the conversations held in memory (logout); the stored ones stay. */
    public void clear() {
        conversations.clear();
    }

    // ---------------------------------------------------------------- lists

    /** Users, groups, and the work-circle entry when the work circle has been used. */
    public Hashtable<String, EMConversation> getConversationsForChat() {
        Hashtable<String, EMConversation> result = new Hashtable<String, EMConversation>();
        // Keyed by code, so each conversation appears once.
        for (EMConversation conversation : listed()) {
            if (conversation.isUser() || conversation.isGroup()) {
                result.put(conversation.getCode(), conversation);
            }
        }
        // The entry is added only when the stored value is exactly "true". It does not go through
        // listed(), so it shows even when its lastModified is 0.
        if ("true".equals(KeyValueMgr.getValue(TaskService.TASK_CHAT_SHOW_FLAG))) {
            EMConversation task = getTaskConversation();
            result.put(task.getCode(), task);
        }
        return result;
    }

    /** App conversations, with the SUB apps folded into the "APP_SUB_CHATTER" entry. */
    public Hashtable<String, EMConversation> getConversationsForInfo() {
        Hashtable<String, EMConversation> result = new Hashtable<String, EMConversation>();
        for (EMConversation conversation : listed()) {
            if (conversation.isApp() && !isSub(conversation)) {
                result.put(conversation.getCode(), conversation);
            }
        }
        // The combined entry shows only while at least one SUB app conversation is listed.
        // getSubChatter gives it a time if it has none.
        if (!getSubConversations().isEmpty()) {
            EMConversation subChatter = getSubChatter();
            result.put(subChatter.getCode(), subChatter);
        }
        return result;
    }

    /** Conversations of the apps whose ACCESS_TYPE is SUB. */
    public Hashtable<String, EMConversation> getSubConversations() {
        Hashtable<String, EMConversation> result = new Hashtable<String, EMConversation>();
        for (EMConversation conversation : listed()) {
            if (isSub(conversation)) {
                result.put(conversation.getCode(), conversation);
            }
        }
        return result;
    }

    /** The SUB apps have been looked at: the red flag of their entry goes off. */
    public void clearSubConversations() {
        // Uses get, so no entry is created just to be cleared.
        EMConversation subChatter = conversations.get(ConversationDao.APP_SUB_CHATTER);
        if (subChatter != null) {
            subChatter.setRedFlag(false);
            dao.updateConversation(subChatter);
        }
    }

    /**
     * Conversations that belong in the lists: stored or given a message (both set the last
     * change), except those of the calendar app, which are never stored.
     */
    private List<EMConversation> listed() {
        List<EMConversation> result = new ArrayList<EMConversation>();
        // Iterates over a copy, so conversations added meanwhile by other threads cannot break the
        // loop during the app lookups.
        for (EMConversation conversation : new ArrayList<EMConversation>(conversations.values())) {
            if (conversation.getLastModified() <= 0) {
                continue;
            }
            if (conversation.isApp()) {
                EMAppDef app = AppDefMgr.instance().getApp(IDUtils.getId(conversation.getCode()), false);
                if (app != null && ConversationDao.APP_CAL.equals(app.getCode())) {
                    continue;
                }
            }
            result.add(conversation);
        }
        return result;
    }

    private boolean isSub(EMConversation conversation) {
        if (!conversation.isApp()) {
            return false;
        }
        EMAppDef app = AppDefMgr.instance().getApp(IDUtils.getId(conversation.getCode()), false);
        // An app that cannot be found counts as not SUB, so its conversation goes to the info
        // list.
        return app != null && app.isSub();
    }

    private EMConversation getSubChatter() {
        EMConversation subChatter = getConversation(ConversationDao.APP_SUB_CHATTER);
        // The name is set from the string resources on every call and is not stored.
        subChatter.setNickname(EchatAppUtil.getAppContext().getString(R.string.fn_chat_app_sub_chatter));
        // Only when the entry has no time yet, it takes the newest lastModified of the SUB
        // conversations: 500 and 900 give 900. A time set later, by this code or by addMessage, is
        // kept.
        if (subChatter.getLastModified() <= 0) {
            long last = 0;
            for (EMConversation sub : getSubConversations().values()) {
                last = Math.max(last, sub.getLastModified());
            }
            subChatter.setLastModified(last);
        }
        return subChatter;
    }

    /** The work-circle entry, showing the badge of the TASK app. */
    private EMConversation getTaskConversation() {
        EMConversation task = getConversation(ConversationDao.TASK_CONVERSATION);
        task.setNickname(EchatAppUtil.getAppContext().getString(R.string.fn_chat_task_conversation));
        // The count, flag and time are copied from the TASK badge on every call. Without a stored
        // event, the entry keeps whatever values it already has.
        EMRedFlagEvent event = RedFlagEventMgr.instance().find(TASK_APP_CODE);
        if (event != null) {
            task.setUnreadMsgCount(event.getUnread());
            task.setRedFlag(event.hasRedFlag());
            task.setLastModified(event.getLong("TIME"));
        }
        return task;
    }
}
