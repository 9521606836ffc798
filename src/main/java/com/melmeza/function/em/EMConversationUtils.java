/*
 * Builds the message tab's conversation list by merging the manager's chat and info maps and
 * ordering them by sort key. It also picks each row's long-press menu in two steps: itemType turns
 * a conversation and its app into ITEM_* bits, then setItemsType turns those bits into menu
 * entries. All state lives in EMConversationManager; this class only reads from it and passes
 * conversation codes back to it.
 */
package com.melmeza.function.em;

import android.app.Activity;

import com.melmeza.function.R;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dao.ConversationDao;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation list of the message tab and the long-press menu of its rows.
 */
public class EMConversationUtils {

    /** Bits of itemType: the conversation has unread messages. */
    private static final int ITEM_UNREAD = 1;
    /** The conversation is an app the user follows (AU_FLAG 1). */
    private static final int ITEM_APP_FOLLOWED = 2;
    /** The sub-app or work-circle entry, which stands for other conversations. */
    private static final int ITEM_ENTRY = 4;

    /** Every conversation of the chat and info lists, highest getSort() (pinned, newest) first. */
    public static List<EMConversation> loadConversationsWithRecentChat() {
        EMConversationManager manager = EMConversationManager.getInstance();
        List<EMConversation> list = new ArrayList<EMConversation>(manager.getConversationsForChat().values());
        list.addAll(manager.getConversationsForInfo().values());
        // Each getSort() is read once before sorting, so every conversation keeps one fixed key
        // for the whole sort and the comparator stays consistent.
        final Map<EMConversation, Long> sorts = new HashMap<EMConversation, Long>();
        for (EMConversation conversation : list) {
            sorts.put(conversation, conversation.getSort());
        }
        // Collections.sort is stable, so conversations with equal keys keep their merge order,
        // with chat entries ahead of info entries.
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation c1, EMConversation c2) {
                // The arguments are swapped to get descending order: with keys 9 and 5, the 9
                // comes first.
                return Long.compare(sorts.get(c2), sorts.get(c1));
            }
        });
        return list;
    }

    /** Deletes the messages of every conversation (including the sub apps); the rows stay. */
    public static void clearConversation() {
        EMConversationManager manager = EMConversationManager.getInstance();
        List<EMConversation> all = loadConversationsWithRecentChat();
        // Sub-app conversations are not in the chat or info maps, so they are added here to be
        // emptied as well.
        all.addAll(manager.getSubConversations().values());
        for (EMConversation conversation : all) {
            manager.clearConversation(conversation.getCode());
        }
    }

    public static void deleteConversation(EMConversation conversation) {
        EMConversationManager.getInstance().deleteConversation(conversation.getCode(), conversation.isGroup());
    }

    /** Which long-press menu the row gets: ITEM_* bits. app is the row's app, or null. */
    public static int itemType(EMConversation conversation, EMAppDef app) {
        String code = conversation.getCode();
        // The two entry rows only report their unread state; ITEM_ENTRY later keeps the delete
        // item off their menu.
        if (ConversationDao.APP_SUB_CHATTER.equals(code) || ConversationDao.TASK_CONVERSATION.equals(code)) {
            return ITEM_ENTRY | (conversation.getUnreadMsgCount() > 0 ? ITEM_UNREAD : 0);
        }
        int type = conversation.getUnreadMsgCount() > 0 ? ITEM_UNREAD : 0;
        // The followed bit needs an app conversation, a non-null app and an AU_FLAG of 1; when app
        // is null the bit stays off.
        if (conversation.isApp() && app != null && app.equals("AU_FLAG", "1")) {
            type |= ITEM_APP_FOLLOWED;
        }
        return type;
    }

    /**
     * Adds the menu items of the type to items: mark read or unread, unfollow a followed app (its
     * row then leaves the list), delete (not for the entries that stand for other conversations).
     */
    public static List<CommonMenuItem> setItemsType(int type, Activity activity, List<CommonMenuItem> items) {
        // The first item toggles on ITEM_UNREAD. An entry row with 3 unread has type 5 (4|1) and
        // gets only mark read. A followed app with nothing unread has type 2 and gets mark unread,
        // unfollow and delete.
        items.add(CommonMenuItem.create("READ_MESSAGE", activity.getString(
                (type & ITEM_UNREAD) != 0 ? R.string.fn_chat_mark_read : R.string.fn_chat_mark_unread)));
        if ((type & ITEM_APP_FOLLOWED) != 0) {
            items.add(CommonMenuItem.create("GUANZHU_MESSAGE", activity.getString(R.string.fn_chat_unfollow_app)));
        }
        if ((type & ITEM_ENTRY) == 0) {
            items.add(CommonMenuItem.create("DELETE_MESSAGE", activity.getString(R.string.fn_chat_delete_conversation)));
        }
        return items;
    }
}
