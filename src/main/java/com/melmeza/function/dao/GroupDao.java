/*
 * Stores chat groups in the org_groups table and searches them. Saving fills EN_NAME with the full
 * pinyin of GROUP_NAME and removes the old group icon when the image changes, then hands the row
 * to the base save. The base save consults beforeSave, which refuses stale S_MTIME values and
 * announces name changes. Searches run either as a LIKE on GROUP_NAME or as a full-text MATCH
 * against the org_groups_virtual table.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.db.FullSearchInter;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.MatchUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.function.em.EMGroupManagerUtils;

import java.util.List;

public class GroupDao extends BaseDao implements FullSearchInter {
    private static final String GROUP_IMG = "GROUP_IMG";
    private static final String S_MTIME = "S_MTIME";
    private String groStrName = "";

    @Override
    public String getTableName() {
        return "org_groups";
    }


    @Override
    public void save(Bean bean) {
        //保存群组名称时存储群组名称全拼
        if (bean.isNotEmpty("GROUP_NAME")){
            // Pinyin is recomputed on every save that carries a name, so EN_NAME stays in step
            // with GROUP_NAME.
            bean.set("EN_NAME",Trans2PinYin.toQuanpin(bean.getStr("GROUP_NAME")));
        }
        Bean save = find(bean.getStr("GROUP_CODE"));
        // The stored row is read first; if it exists and its GROUP_IMG differs from the incoming
        // one, the old icon is removed before the new row is written.
        if (save!=null&&!bean.getStr(GROUP_IMG).equals(save.getStr(GROUP_IMG))){
            ImagebaseUtils.removeGroupIcon(save.getStr(GROUP_IMG));
            super.save(bean);
        }
        super.save(bean);
    }

    /**
     * Returns true when the group has no stored row or its stored GU_ALERT is empty, and false
     * only when a non-empty GU_ALERT is stored.
     */
    public boolean getGU_ALERT(Bean bean){
        Bean saveBean = find(bean.getStr("GROUP_CODE"));
        if(saveBean != null){
            return saveBean.isEmpty("GU_ALERT");
        }
        return true;
    }

    @Override
    protected boolean beforeSave(Bean saveBean, Bean oldBean) {
        //S_MTIME字段被更新 则同步DB
        if(saveBean.isNotEmpty(S_MTIME)&&oldBean.isNotEmpty(S_MTIME)){
            // Both timestamps are compared as strings: an incoming S_MTIME equal to or sorting
            // before the stored one returns false, e.g. "100" against "100" gives 0, so a repeated
            // or older update is refused; if either side is empty the check is skipped.
            if(saveBean.getStr(S_MTIME).compareTo(oldBean.getStr(S_MTIME)) <= 0){
                return false;
            }
        }
        checkGroupNameChange(saveBean, oldBean);
        return true;
    }

    private void checkGroupNameChange(Bean saveBean, Bean oldBean) {
        // A save without GROUP_NAME leaves the name alone, so no change notice is sent.
        if (saveBean.isEmpty("GROUP_NAME")){
            return;
        }
        if (!saveBean.equals("GROUP_NAME",oldBean.getStr("GROUP_NAME"))){
            // Only a name that differs from the stored one triggers the notice, which carries the
            // stored group code and the new name.
            EMGroupManagerUtils.emitChatNameChange(oldBean.getStr("GROUP_CODE"),saveBean.getStr("GROUP_NAME"));
        }
    }

    @Override
    public List<Bean> searchByLike(String value, int count) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.andLike("GROUP_NAME",value);
        // A count of zero or less leaves the result unbounded.
        if (count>0){
            sqlBean.limit(count);
        }
        return finds(sqlBean);
    }

    @Override
    public List<Bean> finds(SqlBean sb) {
        return super.finds(sb);
    }

    @Override
    public List<Bean> searchByMatch(String key, int count) {
        StringBuilder builder = new StringBuilder();
        // The outer query returns full rows whose primary key appears among the full-text hits of
        // the virtual table; the tokenized key gets a trailing * so it works as a prefix search.
        builder.append("SELECT * FROM ").append(getTableName()).append(" WHERE ").append(getTblDefine().getPK()).append(" IN (");
        builder.append("SELECT ").append(getTblDefine().getPK()).append(" FROM ").append(getTableName()+"_virtual").append(" WHERE ")
                .append(getTableName()+"_virtual").append(" MATCH '"+ escapeQuote(MatchUtils.tokenizeBySmart(key)) +"*'");
        // The limit sits inside the subquery, so it caps the matched keys; count 3 ends the text
        // with "limit 3)", and count 0 adds no limit.
        if(count != 0){
            builder.append(" limit ").append(count).append(")");
        }else{
            builder.append(")");
        }
        List<Bean> beans = rawQueryForResult(builder);
        return beans;
    }

    // doubles single quotes so the text stays inside its SQL literal
    private static String escapeQuote(String text) {
        if (text == null) {
            return null;
        }
        // Null passes through unchanged; e.g. O'Neil becomes O''Neil.
        return text.replace("'", "''");
    }


}
