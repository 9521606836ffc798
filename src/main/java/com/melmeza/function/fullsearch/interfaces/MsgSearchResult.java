/*
 * Presents a message search hit, read from a bean with CHATTER, BODY, count and LOCAL_MESSAGE_ID
 * fields, as a MSG row. The chatter's full id decides between a group icon and a user icon. The
 * name comes from the matching conversation. The content is either the single matched message's
 * digest or a summary count, and hasMore reports which of the two applies.
 */
package com.melmeza.function.fullsearch.interfaces;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.body.RhMessageHelper;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.groups.EMGroup;

public class MsgSearchResult extends Bean implements FullTextSerachInterface {

    /**
     * Holds the parsed BODY digest. It is filled on first use by getBodyTxt.
     */
    String digest;

    public MsgSearchResult(Bean bean) {
        super(bean);
    }

    @Override
    public SearchType getSearchType() {
        return SearchType.MSG;
    }

    public String getChatter() {
        return getStr("CHATTER");
    }

    /**
     * For group chatters the icon comes from the cached group, or an empty string if the group is
     * unknown. Any other chatter type is passed with its own type to getIconUrl.
     */
    @Override
    public String getImageUrl() {
        String chatter = getChatter();
        String code = IDUtils.getId(chatter);
        if (IDUtils.getType(chatter).equals(IDUtils.IDType.TYPE_GROUP)) {
            EMGroup group = EMGroupManager.getGroup(code);
            if (group != null) {
                String uri = ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
                return uri;
            } else {
                return "";
            }
        } else {
            return ImagebaseUtils.getIconUrl(chatter, IDUtils.getType(getStr("CHATTER")));
        }
    }

    @Override
    public String getName() {
        EMConversation conversation = EMConversationManager.getInstance().getConversation(getChatter());
        if (conversation != null) {
            return conversation.getNickname();
        } else {
            return "";
        }
    }

    @Override
    public String getContent() {
        // With count "1" the row shows the message digest. Otherwise it shows the count followed
        // by the Chinese for "related messages", so "3" gives "3条相关消息".
        return getStr("count").equals("1") ? getBodyTxt() : getStr("count") + "条相关消息";
    }

    public boolean hasMore() {
        return !getStr("count").equals("1");
    }

    public String getBodyTxt() {
        // An empty digest counts as missing, so a body whose digest is empty is parsed again on
        // every call.
        if (StringUtils.isEmpty(digest)) {
            digest = RhMessageHelper.strToMessageBody(getStr("BODY")).getDigest();
        }
        return digest;
    }

    @Override
    public String getID() {
        return getId();
    }

    public String getMsgId() {
        return getStr("LOCAL_MESSAGE_ID");
    }
}
