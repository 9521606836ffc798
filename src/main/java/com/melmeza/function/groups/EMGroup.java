/*
 * Represents a chat group as a Bean whose fields are read and written through the key constants
 * below, with typed getters and setters over them. Members are stored as a JSON array string under
 * MEMBERLIST and parsed lazily into a cached GroupMember list. removeMember edits that cache and
 * writes it back as JSON, and reloadMembers drops the cache so the next read parses the string
 * again. Alert and invite flags treat the value 2 as off, while admin rights and group kind come
 * from comma-separated codes and the MTYPE string.
 */
package com.melmeza.function.groups;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.function.services.GroupMember;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EMGroup extends Bean {
    public static final String GROUP_CODE = "GROUP_CODE";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String IS_PUBLIC = "IS_PUBLIC";
    public static final String ALLOW_INVITES = "ALLOW_INVITES";
    public static final String MEMBERS_ONLY = "MEMBERS_ONLY";
    public static final String S_USER = "S_USER";
    public static final String MEMBERLIST = "MEMBERLIST";

    public static final String REFRESH_CONVERSATION = "_REFRESH_CONVERSATION";
    public static final String MAX_USERS = "MAX_USERS";
    public static final String TOP_CHAT = "TOP_CHAT";
    public static final String GROUP_IMG = "GROUP_IMG";
    public static final String GROUP_SHOW = "GROUP_SHOW";
    public static final String GROUP_TYPE = "GROUP_TYPE";
    public static final String GROUP_SORT = "GROUP_SORT";
    public static final String GROUP_MEMO = "GROUP_MEMO";
    public static final String S_MTIME = "S_MTIME";
    public static final String GU_PUBLISHER = "GU_PUBLISHER";
    public static final String GROUP_TEMP_NAME = "GROUP_TEMP_NAME";
    public static final String EN_NAME = "EN_NAME";
    public static final String ADMINS = "ADMINS";
    /**
     * Stored under the shorter key ANAMES, not under the constant's own name.
     */
    public static final String ADMIN_NAMES = "ANAMES";
    public static final String MTYPE = "MTYPE";
    public static final String GU_ALERT = "GU_ALERT";

    /**
     * Known GROUP_TYPE values, compared against getType.
     */
    public static int GROUP_TYPE_DEPT = 1;
    public static int GROUP_TYPE_CUST = 9;
    public static int GROUP_TYPE_TEMP = 10;

    /**
     * Members parsed from MEMBERLIST. A null or empty list means getMembers must rebuild it from
     * the stored string.
     */
    private List<GroupMember> _members = null;

    public EMGroup(Bean other) {
        super(other);
    }

    public EMGroup(String gid) {
        setCode(gid);
    }

    public void setCode(String gid) {
        set(GROUP_CODE, gid);
    }

    public String getCode() {
        return getStr(GROUP_CODE);
    }

    public String getName() {
        return getStr(GROUP_NAME);
    }

    public void setName(String name) {
        set(GROUP_NAME, name);
    }

    public String getGroupImg() {
        return getStr(GROUP_IMG);
    }

    public void setGroupImg(String groupImg) {
        set(GROUP_IMG, groupImg);
    }

    public int getType() {
        return getInt(GROUP_TYPE);
    }

    /**
     * An empty or missing MTYPE counts as manage type 1.
     */
    public int getManageType() {
        if (StringUtils.isEmpty(getStr(MTYPE))) {
            return 1;
        }
        return getInt(MTYPE);
    }

    public void setMtype(int type) {
        set(MTYPE, type);
    }

    public void setType(int val) {
        set(GROUP_TYPE, val);
    }

    public int getSort() {
        return getInt(GROUP_SORT);
    }

    public void setSort(int val) {
        set(GROUP_SORT, val);
    }

    public boolean isTopCat() {
        return getBoolean(TOP_CHAT);
    }

    public boolean isSaveToContact() {
        return getBoolean(GROUP_SHOW);
    }

    public void setTopChat(boolean val) {
        setBoolean(TOP_CHAT, val);
    }

    public void setSaveToContact(boolean val) {
        setBoolean(GROUP_SHOW, val);
    }

    public String getMemo() {
        return getStr(GROUP_MEMO);
    }

    public void setMemo(String memo) {
        set(GROUP_MEMO, memo);
    }

    /**
     * Serializes the cached member list back to JSON under MEMBERLIST, so the stored string
     * follows edits made to the cache.
     */
    private void updateMembers() {
        List<GroupMember> list = getMembers();

        String[] users = new String[list.size()];
        String[] names = new String[list.size()];
        int index = 0;
        for (GroupMember gm : list) {
            users[index] = gm.getCode();
            names[index] = gm.getName();
        }
        set(MEMBERLIST, JsonUtils.toJson(list));
    }

    public boolean containsMember(String userId) {
        List<GroupMember> list = getMembers();
        for (GroupMember member : list) {
            // Compares each member's USER_CODE value with userId.
            if (member.equals("USER_CODE", userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first member whose code equals user, then rewrites MEMBERLIST. An unknown
     * code leaves the list unchanged but still rewrites it. Breaking right after the removal keeps
     * the loop from indexing past the now shorter list.
     */
    public synchronized void removeMember(String user) {

        List<GroupMember> list = getMembers();

        int count = list.size();
        for (int i = 0; i < count; i++) {
            GroupMember gm = list.get(i);
            if (gm.getCode().equals(user)) {
                list.remove(gm);
                break;
            }
        }

        updateMembers();
    }

    /**
     * Returns the cache only when it holds members, so an empty cache is reparsed on every call.
     * If MEMBERLIST is missing or is not a JSON array, the error is logged and only the members
     * added before the failure are returned, possibly none.
     */
    public synchronized List<GroupMember> getMembers() {
        if (_members == null || _members.size() == 0) {
            _members = new ArrayList<>();
        } else {
            return _members;
        }

        String strUsers = getStr(MEMBERLIST);

        try {
            JSONArray array = new JSONArray(strUsers);
            List<Bean> list = JsonUtils.toBeanList(array);
            for (Bean bean : list) {
                GroupMember member = new GroupMember(bean);
                _members.add(member);
            }
        } catch (Exception e) {
            EMLog.e(getClass().getName(), e.toString());
        } finally {
            if (_members == null) {
                _members = new ArrayList<>();
            }
        }
        return _members;
    }

    /**
     * Clears the cache so the next getMembers call reparses MEMBERLIST, for example after the
     * stored string has been replaced.
     */
    public synchronized void reloadMembers() {
        _members = null;
    }

    public boolean isPublic() {
        return getBoolean(IS_PUBLIC);
    }

    public void setPublic(boolean isPublic) {
        setBoolean(IS_PUBLIC, isPublic);
    }

    /**
     * Any ALLOW_INVITES value other than 2 allows invites.
     */
    public boolean isAllowInvites() {
        return getInt(ALLOW_INVITES) != 2;
    }

    public boolean isMembersOnly() {
        return getBoolean(MEMBERS_ONLY);
    }

    public int getMaxUsers() {
        return getInt(MAX_USERS);
    }

    public void setMaxUsers(int maxUsers) {
        set(MAX_USERS, maxUsers);
    }

    /**
     * Counts through getMembers, so it may trigger a parse of MEMBERLIST.
     */
    public int getAffiliationsCount() {
        return getMembers().size();
    }

    public boolean isMsgBlocked() {
        return false;
    }

    /**
     * GU_ALERT 2 means alerts are off; setMsgBlocked below writes 2 when blocked and 1 otherwise.
     */
    public boolean isMsgAlert() {
        return getInt(GU_ALERT) != 2;
    }

    public void setMsgBlocked(boolean isMsgBlocked) {
        set(GU_ALERT, isMsgBlocked ? 2 : 1);
    }

    @Override
    public String toString() {
        // Joins the name, the English name and the Trans2PinYin.toShouzimu form of the name,
        // separated by two spaces.
        return this.getName() + "  " + getStr(EN_NAME) + "  " + Trans2PinYin.toShouzimu(getName());
    }

    public void copyGroup(EMGroup group) {
        copyFrom(group);
    }


    public String getAdmins() {
        return getStr(ADMINS);
    }

    public String getAdminNames() {
        return getStr(ADMIN_NAMES);
    }

    public void setAdmins(String admins) {
        set(ADMINS, admins);
    }

    /**
     * A group with no ADMINS value treats every user as an admin. Otherwise the list is wrapped in
     * commas so only whole codes match. For example, "a1,a2" becomes ",a1,a2,", where "a1" matches
     * ",a1," but "a" does not.
     */
    public boolean isAdmin(String userId) {
        if (isEmpty(ADMINS)) {
            return true;
        }
        String admins = "," + getAdmins() + ",";
        return admins.indexOf("," + userId + ",") >= 0;
    }

    /**
     * MTYPE "3" marks a system group and "2" an organization group. Both compare the raw string,
     * not getInt.
     */
    public boolean isSystemGroup() {
        return StringUtils.isNotEmpty(getStr(MTYPE)) && getStr(MTYPE).equals("3");
    }

    public boolean isOrganizationGroup() {
        return StringUtils.isNotEmpty(getStr(MTYPE)) && getStr(MTYPE).equals("2");
    }
}
