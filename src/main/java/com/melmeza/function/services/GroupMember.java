/*
 * Group member record built on EMContact that keeps its fields as keyed entries, read with getStr
 * and written with set, so each getter and setter pair shares one key constant.
 */
package com.melmeza.function.services;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.em.EMContact;

public class GroupMember extends EMContact {

    /**
     * Key names stored in the underlying Bean; NAME and CODE map to USER_NAME and USER_CODE.
     */
    public static final String DEPT_NAME = "DEPT_NAME";
    public static final String USER_POST = "USER_POST";
    public static final String CODE = "USER_CODE";
    public static final String NAME = "USER_NAME";
    public static final String HEADER = "HEADER";
    public static final String NICK_NAME = "NICK_NAME";


    public String getNickName(){
        return getStr(NICK_NAME);
    }
    public void setNickName(String nickName){
        set(NICK_NAME,nickName);
    }

    /**
     * Returns the display name: the nickname when present, otherwise the user name; a null or
     * empty nickname both fall back.
     */
    public String optNickname(){
       return TextUtils.isEmpty(getNickName())?getName():getNickName();
    }

    public GroupMember() {
    }

    public GroupMember(Bean bean) {
        super(bean);
    }

    public String getDeptName() {
        return getStr(DEPT_NAME);
    }

    public void setDeptName(String code) {
        set(DEPT_NAME, code);
    }

    public String getUserPost() {
        return getStr(USER_POST);
    }

    public void setUSER_POST(String code) {
        set(USER_POST, code);
    }

    public String getCode() {
        return getStr(CODE);
    }

    public void setCode(String code) {
        set(CODE, code);
    }

    public String getName() {
        return getStr(NAME);
    }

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
