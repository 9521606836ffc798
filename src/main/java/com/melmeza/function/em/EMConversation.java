/*
 * Keeps the memory state of one conversation. Its message list is loaded from EMMessageManager the
 * first time any message method runs, and every access goes through loadMessages under the
 * object's lock. addMessage and removeMessage change the list under that lock, then write through
 * EMMessageManager and the conversation DAO outside it. The type comes from the code through
 * IDUtils. The pin and notify settings are asked of the contact, group or app managers on every
 * call. sendAt collects the @ picks while a message is being written.
 */
package com.melmeza.function.em;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.user.manager.EMorgManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One chat conversation (a user, a group or an app, named by its full id): its messages in time
 * order, the unread count, draft, background and the @ and red-flag marks. The latest messages are
 * read from the database the first time the messages are needed.
 */
public class EMConversation {

    /** Sort value of pinned conversations starts here, so they come before all others. */
    private static final long TOP_CHAT_SORT = Long.MAX_VALUE / 2;
    /**
     * Ascending by time. Long.compare cannot overflow the way subtracting the two times could.
     */
    private static final Comparator<EMMessage> BY_TIME = new Comparator<EMMessage>() {
        @Override
        public int compare(EMMessage m1, EMMessage m2) {
            return Long.compare(m1.getMsgTime(), m2.getMsgTime());
        }
    };

    private String code;
    private String nickname;
    private int unreadMsgCount;
    private String background;
    private String draft;
    private boolean hasAt;
    private boolean redFlag;
    /**
     * lastModified above 0 is what puts the conversation in the manager's lists. getSort also uses
     * it when there is no message.
     */
    private long lastModified;

    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    /**
     * Becomes true once and stays true. clearMessages sets it as well, so a cleared conversation
     * does not read its deleted messages back.
     */
    private boolean messagesLoaded = false;
    /** Members picked with @ for the message being written: user code to name. */
    private final Map<String, String> sendAt = new LinkedHashMap<String, String>();

    public EMConversation(String fullId) {
        this.code = fullId;
    }

    public String getCode() {
        return code;
    }

    public void setFullID(String fullId) {
        this.code = fullId;
    }

    public IDUtils.IDType getType() {
        return IDUtils.getType(code);
    }

    public boolean isGroup() {
        return getType() == IDUtils.IDType.TYPE_GROUP;
    }

    public boolean isUser() {
        return getType() == IDUtils.IDType.TYPE_USER;
    }

    public boolean isApp() {
        return getType() == IDUtils.IDType.TYPE_APP;
    }

    /** The name set on the conversation, else the name of the user, group or app looked up again. */
    public String getNickname() {
        if (StringUtils.isEmpty(nickname)) {
            return EMMessageUtils.getNickname(code);
        }
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    // ---------------------------------------------------------------- messages

    private synchronized void loadMessages() {
        // Only the first call reads the database. After that, messages enter only through
        // addMessage and removeMessage, which keep this list current.
        if (!messagesLoaded) {
            messagesLoaded = true;
            for (EMMessage message : EMMessageManager.getInstance().getMessageList(code)) {
                bind(message);
                messages.add(message);
            }
        }
    }

    private void bind(EMMessage message) {
        if (message.getBody() != null) {
            // Links the message body back to this conversation. A message without a body is added
            // as it is.
            message.getBody().setConversation(this);
        }
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            // A null msgId never matches, so a message without an id is always added as new.
            if (msgId != null && msgId.equals(messages.get(i).getMsgId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the message in time order and stores it with the conversation. A message with the id of
     * one already here (the server's copy of a sent message, a recalled message) replaces it and
     * counts as nothing new. A new message raises the unread count when unreadCountIncrease is set,
     * and marks the conversation when it @s the current user.
     */
    public void addMessage(EMMessage message, boolean unreadCountIncrease) {
        synchronized (this) {
            // Loading first matters. If the list were still unloaded, the message saved below
            // would come back from the database on the later load and appear twice.
            loadMessages();
            bind(message);
            int index = indexOf(message.getMsgId());
            if (index >= 0) {
                messages.set(index, message);
            } else {
                int pos = messages.size();
                // Scans back from the end, so a message newer than all the others needs no step.
                // With times 10, 20 and 30 and a new message at 25, pos moves from 3 to 2 and the
                // list becomes 10, 20, 25, 30. With equal times the new message goes after the
                // existing one.
                while (pos > 0 && messages.get(pos - 1).getMsgTime() > message.getMsgTime()) {
                    pos--;
                }
                messages.add(pos, message);
                // Only a message new to the list raises the count. A replacement does not, even
                // when unreadCountIncrease is set.
                if (unreadCountIncrease) {
                    unreadMsgCount++;
                    if (isAtMe(message)) {
                        hasAt = true;
                    }
                }
            }
            // Set on replacements too, which moves the conversation in the list order when no
            // message time decides it.
            lastModified = System.currentTimeMillis();
        }
        // The writes happen after the lock is released, so threads reading the messages do not
        // wait on the database.
        EMMessageManager.getInstance().saveMessage(message);
        EMConversationManager.getInstance().getDao().saveConversation(this);
    }

    private boolean isAtMe(EMMessage message) {
        String atInfo = message.getAtInfo();
        if (StringUtils.isEmpty(atInfo)) {
            return false;
        }
        String me = EMSessionManager.getUserCode();
        // atInfo is a comma-separated list of user codes, and each one is trimmed, so "u1, u2"
        // matches u2.
        for (String code : atInfo.split(",")) {
            if (code.trim().equals(me)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the message from the conversation and deletes it with its files. */
    public void removeMessage(String msgId) {
        synchronized (this) {
            loadMessages();
            int index = indexOf(msgId);
            if (index >= 0) {
                // An unknown id leaves the memory list as it is, but the stored message is still
                // deleted below.
                messages.remove(index);
            }
        }
        EMMessageManager.getInstance().deleteMessage(msgId);
    }

    /** Drops the messages held in memory (the caller deletes the stored ones). */
    synchronized void clearMessages() {
        messages.clear();
        messagesLoaded = true;
    }

    /** The messages in time order; the list itself, not a copy. */
    public synchronized List<EMMessage> getAllMessages() {
        loadMessages();
        // addMessage and removeMessage change this list under this object's lock, so iterating it
        // without holding the lock can throw ConcurrentModificationException.
        return messages;
    }

    public synchronized EMMessage getMessage(int position) {
        loadMessages();
        // Throws IndexOutOfBoundsException outside 0 to getMsgCount() - 1.
        return messages.get(position);
    }

    public synchronized int getMsgCount() {
        loadMessages();
        return messages.size();
    }

    public synchronized EMMessage getLastMessage() {
        loadMessages();
        if (messages.isEmpty()) {
            return null;
        }
        return messages.get(messages.size() - 1);
    }

    public boolean hasMsg() {
        return getLastMessage() != null;
    }

    /** Puts the messages back in time order, e.g. after a sent message got the server's time. */
    public synchronized void sort() {
        // Collections.sort is stable, so messages with equal times keep their order.
        Collections.sort(messages, BY_TIME);
    }

    // ---------------------------------------------------------------- unread, marks

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    /** Marks the conversation read: no unread messages, no @ mark, its messages stored as read. */
    public void resetUnreadMsgCount() {
        unreadMsgCount = 0;
        hasAt = false;
        synchronized (this) {
            // Covers only the loaded messages. When none have been loaded the loop does nothing,
            // and the database call below marks the stored ones.
            for (EMMessage message : messages) {
                message.setRead(true);
            }
        }
        EMMessageManager.getInstance().setMessageIsRead(code, true);
        EMConversationManager.getInstance().getDao().updateConversation(this);
    }

    public boolean isHasAt() {
        return hasAt;
    }

    public boolean hasRedFlag() {
        return redFlag;
    }

    public void setRedFlag(boolean redFlag) {
        this.redFlag = redFlag;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Order of the conversation lists, highest first: pinned conversations, then by the time of
     * the last message (the last change when there is none).
     */
    public long getSort() {
        // getLastMessage loads the messages from the database on its first call, so sorting the
        // lists loads every conversation. TOP_CHAT_SORT + time cannot overflow for any time below
        // TOP_CHAT_SORT. A pinned conversation with time 1000 gets TOP_CHAT_SORT + 1000, which is
        // higher than any unpinned one.
        EMMessage last = getLastMessage();
        long time = last != null ? last.getMsgTime() : lastModified;
        return isTopChat() ? TOP_CHAT_SORT + time : time;
    }

    /** Pinned by the user, as set on the contact, group or app. */
    public boolean isTopChat() {
        // The managers are asked on every call, so a change of pin shows in the next sort.
        String id = IDUtils.getId(code);
        if (isUser()) {
            return EMorgManager.instance().getEmOrgAddress(id).isTopChat();
        } else if (isGroup()) {
            return EMGroupManager.getGroup(id).isTopCat();
        } else if (isApp()) {
            EMAppDef app = AppDefMgr.instance().getApp(id, false);
            return app != null && app.isTopChat();
        }
        return false;
    }

    /** Whether new messages alert; switched off (2) on the contact, group or app. */
    public boolean isNewMsgNotify() {
        String id = IDUtils.getId(code);
        if (isUser()) {
            return EMorgManager.instance().getEmOrgAddress(id).isNewMsgNotify();
        } else if (isGroup()) {
            return EMGroupManager.getGroup(id).isMsgAlert();
        } else if (isApp()) {
            EMAppDef app = AppDefMgr.instance().getApp(id, false);
            // An app that cannot be found counts as notifying, and only the value 2 silences it.
            return app == null || app.getInt(EMAppDef.NEW_MSG_NOTIFY) != 2;
        }
        return true;
    }

    /** Drops the cached icon of the group, so the list loads it again; a group without a picture has none. */
    public void clearGroupImag() {
        if (isGroup()) {
            EMGroup group = EMGroupManager.getGroup(IDUtils.getId(code));
            // No URL for the group picture means nothing is removed from the image cache.
            String icon = ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
            if (icon != null) {
                ImageLoaderService.getInstance().removeImage(icon, ImageLoaderParam.getIconImageParam());
            }
        }
    }

    // ---------------------------------------------------------------- @ members

    /** Remembers a member picked with @ for the message being written. */
    public void addSendAt(String userCode, String name) {
        // Picking the same code again replaces its name. The LinkedHashMap keeps the order of
        // picking for getSendAtListStr.
        sendAt.put(userCode, name);
    }

    /** The codes, comma separated, of the picked members whose "@name" is still in the text. */
    public String getSendAtListStr(String text) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sendAt.entrySet()) {
            // A substring test. With picks u1 to "Alpha" and u2 to "Beta" and the text "hi @Beta",
            // the result is "u2". Once "@Alpha" is deleted from the text, u1 is left out. A name
            // that begins another picked name also matches that name's text.
            if (text.contains("@" + entry.getValue())) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(entry.getKey());
            }
        }
        return sb.toString();
    }

    public void clearSendAt() {
        sendAt.clear();
    }
}
