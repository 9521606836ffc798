/*
 * Presents a group as a GROUP search row. The icon comes from the group's image field, and the
 * content line shows the group conversation's latest message.
 */
package com.melmeza.function.fullsearch.interfaces;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.dao.ConversationDao;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.utils.CommonUtils;

public class GroupSearchResult extends EMGroup implements FullTextSerachInterface {

    public GroupSearchResult(Bean bean) {
        super(bean);
    }

    @Override
    public SearchType getSearchType() {
        return SearchType.GROUP;
    }

    @Override
    public String getImageUrl() {
        return ImagebaseUtils.getGroupIconUrl(getGroupImg());
    }

    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * Each call opens a new ConversationDao and looks up the conversation by the group's full id.
     * It returns an empty string, not null, when the group has no local conversation.
     */
    @Override
    public String getContent() {
        ConversationDao conversationDao = new ConversationDao();
        EMConversation conversation = conversationDao.getConversation(IDUtils.getFullId(getID(), IDUtils.IDType.TYPE_GROUP));
        if (conversation != null) {
            return CommonUtils.getLastMessage(conversation);
        } else {
            return "";
        }
    }

    @Override
    public String getID() {
        return getId();
    }

}
