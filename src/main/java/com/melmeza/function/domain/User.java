/*
 * Wraps a Bean-backed contact, adding an avatar address under HEADER and an unread IM message
 * count under UNREAD_MSG_COUNT, both read and written through the inherited get and set methods.
 */
package com.melmeza.function.domain;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.em.EMContact;

public class User extends EMContact {
    //头像地址
    public static final String HEADER = "HEADER";
    //IM未读消息条数统计
    private static final String UNREAD_MSG_COUNT = "UNREAD_MSG_COUNT";

    public User(Bean bean) {
        super(bean);
    }

    public User() {
    }

    public String getHeader() {
        return getStr(HEADER);
    }

    public void setHeader(String header) {
        set(HEADER, header);
    }

    public int getUnreadMsgCount() {
        return getInt(UNREAD_MSG_COUNT);
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        set(UNREAD_MSG_COUNT, unreadMsgCount);
    }

    @Override
    public int hashCode() {
        // The hash depends only on getCode(), so that value must not be null here.
        return this.getCode().hashCode() * 17;
    }
}
