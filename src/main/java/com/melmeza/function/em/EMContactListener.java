package com.melmeza.function.em;

import com.melmeza.function.domain.User;

import java.util.List;

/**
 * Contact event callbacks. Deletions report plain user codes, while additions deliver full User
 * objects.
 */
public interface EMContactListener {
    /**
     * 好友请求被同意时回调此方法
     * @param username
     */
    void onContactAgreed(String username);
    /**
     * 被删除时回调此方法
     * @param contacts
     */
    void onContactDeleted(List<String> contacts);
    /**
     * 收到好友邀请
     * @param username
     * @param reason
     */
    void onContactInvited(String username,String reason);
    /**
     * 增加了联系人时回调此方法
     * @param contacts
     */
    void onContactAdded(List<User> contacts);
    /**
     * 好友请求被拒绝
     * @param username
     */
    void onContactRefused(String username);
}
