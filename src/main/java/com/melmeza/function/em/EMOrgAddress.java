/*
 * A Bean-backed record for a user, group or app address, whose fields are kept under the string
 * keys declared here. The accessors read and write those bean fields, with a few fallbacks.
 * getOrgAddId uses the bean's own id when ID is empty and writes that id back into ID. getNick
 * falls back to NAME when NICK_NAME is empty. EMMessage keeps one of these for each of its sender
 * and receiver.
 */
package com.melmeza.function.em;

import com.melmeza.base.bean.Bean;

import java.io.Serializable;

public class EMOrgAddress extends Bean implements Serializable {

	public static final String ID = "ID";
    public static final String OTYPE = "OTYPE";
    public static final String CONTACT_ID = "CONTACT_ID";
    public static final String NICK_NAME = "NICK_NAME";
    public static final String FLAG = "FLAG";
    public static final String EMAIL = "EMAIL";
    public static final String SEC_FLAG = "SEC_FLAG";

    public static final String PID = "PID";
    public static final String NAME = "NAME";
    public static final String ENAME = "ENAME";
    public static final String SNAME = "SNAME";
    public static final String SEX = "SEX";

    public static final String SSIC_ID = "SSIC_ID";
    public static final String DEPT_CODE = "DEPT_CODE";
    public static final String DEPT_NAME = "DEPT_NAME";
    public static final String HEADER = "HEADER";

    public static final String POST = "POST";
    public static final String SORT = "SORT";
    public static final String PERMISSION_CODE = "PERMISSION_CODE";
    public static final String OADDR = "OADDR";
    public static final String OROME = "OROME";
    public static final String OPHONE = "OPHONE";
    public static final String ODEPT = "ODEPT";

    public static final String CATEGORY_TYPE = "CATEGORY_TYPE";
    public static final String DEPT_TYPE = "DEPT_TYPE";
    public static final String S_MTIME = "S_MTIME";
    public static final String IS_ATTENTION_FLAG = "IS_ATTENTION_FLAG";
    public static final String USER_POST_NAME = "USER_POST_NAME";
    public static final String TOP_CHAT = "TOP_CHAT";
    public static final String HIDE_MY_MSG = "HIDE_MY_MSG";
    private static final String MOBILE = "MOBILE";
    public static final String NEW_MSG_NOTIFY = "NEW_MSG_NOTIFY";
    public static final String STARRED = "STARRED_FRIEND";
    public static final String BLACKLIST = "BLACKLIST";
    public static final String UF_FLAG = "UF_FLAG";
    public EMOrgAddress() {
        super();
    }
    public EMOrgAddress(Bean src) {
        super(src);
    }
    public EMOrgAddress(String id) {
        super(id);
    }

    public String getOrgAddId() {
        String itemId = getStr(ID);
        // A null or empty ID falls back to the bean id, which is copied into ID so later reads
        // take the first branch.
        if (itemId != null && itemId.length() != 0) {
            return itemId;
        } else {
            itemId = getId();
            setOrgAddId(itemId);
            return itemId;
        }
    }

    public boolean isNewMsgNotify() {
        int newMsgNotify = getInt(NEW_MSG_NOTIFY);
        // Only the value 2 turns notifications off; every other value reads as on.
        if (newMsgNotify == 2) {
            return false;
        } else {
            return true;
        }
    }

    public void setOrgAddId(String id) {
        set(ID, id);
    }

    public void setName(String string) {
        set(NAME, string);
    }

    public String getName() {
        return getStr(NAME);
    }

    public void setNick(String string) {
        set(NICK_NAME, string);
    }

    public String getNick() {
        if (isNotEmpty(NICK_NAME)) {
            return getStr(NICK_NAME);
        } else {
            return getName();
        }
    }
    
    public String getIconId() {
        // Uses the bean id, not the ID field that getOrgAddId reads first.
        return getId();
    }

    public int getSex() {
        return getInt(SEX);
    }

    public String getDeptCode() {
        return getStr(DEPT_CODE);
    }

    public String getDeptName() {
        return getStr(DEPT_NAME);
    }

    public String getPost() {
        return getStr(POST);
    }

    public String getUserPostName() {
        return getStr(USER_POST_NAME);
    }

    public String getSort() {
        return getStr(SORT);
    }

    private static final String ORGI_USER_CODE = "ORGI_USER_CODE";

    public String getMobile() {
        return getStr(MOBILE);
    }

    public String getOfficePhone() {
        return getStr(OPHONE);
    }

    public String getPermissionCode() {
        return getStr(PERMISSION_CODE);
    }

    public String getEmail(){
        return getStr(EMAIL);
    }
    
    public void setEmail(String mail){
        set(EMAIL,mail);
    }


    public String getBLACKLIST(){
        return getStr(BLACKLIST);
    }

    public Boolean isBlackList(){
        // Only the exact string "1" counts as blacklisted; null or any other value gives false.
        return "1".equals(getBLACKLIST());
    }

    public void setBLACKLIST(String black){
        set(BLACKLIST,black);
    }

    public boolean isTopChat() {
        return getBoolean(TOP_CHAT);
    }

    public void setTopChat(boolean val) {
        setBoolean(TOP_CHAT, val);
    }

    public String getHeader() {
        return getStr(HEADER);
    }

    public String getOtype(){
        return getStr(OTYPE);
    }

    public String getUF_FLAG(){
        return getStr(UF_FLAG);
    }

    public String getOrgiUserCode(){
        return getStr(ORGI_USER_CODE);
    }
}
