/*
 * Reads and updates group membership rows in user_group_memberlist, where an active member has
 * S_FLAG 1. Lookups use either SqlBean conditions or raw SQL built from quote-escaped values.
 * updateMember marks whole groups inactive by setting S_FLAG to '2'. findMeBean ties the lookup to
 * the signed-in user taken from EMSessionManager.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.groups.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberDao extends BaseDao{
    @Override
    public String getTableName() {
        return  "user_group_memberlist";
    }

    /**
     * Returns the first row matching both the group and the user, or null when none match.
     */
    public Bean findOneBean(String groupCode,String userCode){
        SqlBean sb = new SqlBean();
        sb.and("GROUP_CODE",groupCode);
        sb.and("USER_CODE",userCode);
        List<Bean> list = super.finds(sb);
        if(list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    public List<GroupMember> findAllMember(String groupCode){
        List<GroupMember> groupMemberArrayList = new ArrayList<>();
        SqlBean sb = new SqlBean();
        // Rows are sorted by GU_ADMIN first, then by S_ATIME among equal GU_ADMIN values, both
        // ascending.
        sb.asc("GU_ADMIN");
        sb.asc("S_ATIME");
        sb.and("GROUP_CODE",groupCode);
        // Only members with S_FLAG 1 are returned; an empty query result yields an empty list,
        // never null.
        sb.and("S_FLAG",Integer.valueOf(1));
        List<Bean> beanArrayList = super.finds(sb);
        if (beanArrayList.size()>0){
            for(Bean bean:beanArrayList)
                groupMemberArrayList.add(new GroupMember(bean));
        }
        return  groupMemberArrayList;
    }

    public Bean findMeBean( String groupCode) {
        StringBuilder sql = new StringBuilder();
        // Both values are escaped and wrapped in single quotes, giving e.g. GROUP_CODE ='g1' and
        // USER_CODE ='u1'; the first row is returned, or null when there is none.
        sql.append("SELECT * FROM ").append(getTableName()).append(" WHERE ").append(" GROUP_CODE ").append(" ='" + escapeQuote(groupCode)).append("'").append(" and USER_CODE ").append(" ='" + escapeQuote(EMSessionManager.getUserCode())).append("'");
        List<Bean> list = super.rawQueryForResult(sql);
        if(list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    public List<Bean> findAll(String groupCode) {

        StringBuilder sql = new StringBuilder();
        // Unlike findAllMember, this returns raw beans of active members with no ordering.
        sql.append("SELECT * FROM ").append(getTableName()).append(" WHERE ").append(" GROUP_CODE ").append(" ='" + escapeQuote(groupCode)).append("'").append(" and S_FLAG = '1' ");
        return super.rawQueryForResult(sql);
    }

    public void updateMember(String strs) {
        // Null or empty input does nothing.
        if(StringUtils.isEmpty(strs)){
            return;
        }
        //写sql语句
        StringBuilder sql = new StringBuilder();
        if(strs.contains(",")){//存在多个codes
            // With commas the string goes into IN ( ... ) as given, so each code must already be a
            // quoted SQL literal, e.g. 'g1','g2'; a single code is escaped and quoted here
            // instead.
            sql.append("update ").append(getTableName()).append(" set ").append("S_FLAG").append(" = '2' ").append(" WHERE ").append(" GROUP_CODE ").append("  IN ( ").append(strs).append(" )");
        }else{
            sql.append("update ").append(getTableName()).append(" set ").append("S_FLAG").append(" = '2' ").append(" WHERE ").append(" GROUP_CODE ").append(" ='" + escapeQuote(strs)).append("'");
        }

        //执行sql语句
        super.execSQL(sql);
    }

    // doubles single quotes so the text stays inside its SQL literal
    private static String escapeQuote(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("'", "''");
    }

}
