/*
 * Describes one group member as an EMContact whose code, name and department are read from member
 * keys such as USER_CODE, USER_NAME and DEPT_NAME. It also carries a nickname, header and post.
 * The Bean constructor wraps existing member data, and optNickname supplies the name to show.
 */
package com.melmeza.function.groups;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.em.EMContact;

public class GroupMember extends EMContact {

    public static final String CODE = "USER_CODE";
    public static final String NAME = "USER_NAME";
    public static final String HEADER = "HEADER";
    public static final String NICK_NAME = "NICK_NAME";
    public static final String DEPT_NAME = "DEPT_NAME";
    public static final String USER_POST = "USER_POST";

    public String getNickName() {
        return getStr(NICK_NAME);
    }

    public void setNickName(String nickName) {
        set(NICK_NAME, nickName);
    }

    /**
     * An empty or missing nickname falls back to getName, so a member without one shows USER_NAME.
     */
    public String optNickname() {
        if (TextUtils.isEmpty(getNickName())) {
            return getName();
        } else {
            return getNickName();
        }

    }

    public GroupMember() {
    }

    public GroupMember(Bean bean) {
        super(bean);
    }

    /**
     * Department is read from DEPT_NAME. With the code and name overrides below, the inherited
     * contact accessors use this class's member keys.
     */
    @Override
    public String getDeptName() {
        return getStr(DEPT_NAME);
    }

    public void setDeptName(String code) {
        set(DEPT_NAME, code);
    }

    public String getUserPost() {
        return getStr(USER_POST);
    }

    /**
     * Writes USER_POST, which getUserPost reads back.
     */
    public void setUSER_POST(String code) {
        set(USER_POST, code);
    }

    @Override
    public String getCode() {
        return getStr(CODE);
    }

    @Override
    public void setCode(String code) {
        set(CODE, code);
    }

    @Override
    public String getName() {
        return getStr(NAME);
    }

    @Override
    public void setName(String name) {
        set(NAME, name);
    }

    public String getHeader() {
        return getStr(HEADER);
    }

    public void setHeader(String header) {
        set(HEADER, header);
    }
}
