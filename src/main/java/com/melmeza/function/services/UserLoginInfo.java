/*
 * Holds login data for the current user as keyed entries on an EMContact: token, login name, last
 * login time and current email. Only the email is also persisted to KeyValueMgr, and its getter
 * falls back to that stored copy when the in-memory entry is empty.
 */
package com.melmeza.function.services;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMContact;

/**
 * 用户登录相关信息
 */
public class UserLoginInfo extends EMContact {

    public static String TOKEN = "USER_TOKEN";
    public static String LOGIN_NAME = "LOGIN_NAME";
    public static String LAST_LOGIN_TIME = "LAST_LOGIN_NAME";
    public static String USER_CURRENT_EMAIL = "USER_CURRENT_EMAIL";

    public UserLoginInfo() {
    }

    public UserLoginInfo(Bean bean) {
        super(bean);
    }

    public void setToken(String userToken) {
        set(TOKEN, userToken);
    }

    public void setLoginName(String userLoginName) {
        set(LOGIN_NAME, userLoginName);
    }

    public void setLastLoginTime(long lastLoginTime) {
        set(LAST_LOGIN_TIME, lastLoginTime);
    }

    public void setUserCurrentEmail(String userCurrentEmail) {
        set(USER_CURRENT_EMAIL, userCurrentEmail);
    }

    public void saveUserCurrentEmail(String userCurrentEmail) {
        set(USER_CURRENT_EMAIL, userCurrentEmail);
        // Persisting the email lets getUserCurrentEmail recover it in an instance where it was
        // never set.
        KeyValueMgr.saveValue(USER_CURRENT_EMAIL, userCurrentEmail);
        // S_MTIME is dropped from this object after each save.
        remove("S_MTIME");
    }

    public String getToken() {
        return getStr(TOKEN);
    }

    public String getLoginName() {
        return getStr(LOGIN_NAME);
    }

    public long getLastLoginTime() {
        return getLong(LAST_LOGIN_TIME);
    }
    public String getUserCurrentEmail() {
        String userEmail = getStr(USER_CURRENT_EMAIL);
        // Empty covers both an unset value and a blank string, so an email explicitly set to ""
        // still reads the stored copy.
        if (StringUtils.isEmpty(userEmail)) {
            userEmail = KeyValueMgr.getValue(USER_CURRENT_EMAIL);
        }
        return userEmail;
    }
}
