/*
 * Data access for the org_address_list table. Its rows are split by OTYPE, and the person queries
 * use OTYPE '3'. The overridden finds re-sorts every list it returns by SORT, highest first, so an
 * order set in a SqlBean only decides ties. Full-text lookups use the "_virtual" companion table
 * with MATCH, and text spliced into hand-built clauses first passes through escapeSql. A person is
 * removed softly: del sets UF_FLAG to "2", and the contact-list queries keep only rows with
 * UF_FLAG '1' whose BLACKLIST is not '1'.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.db.FullSearchInter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.MatchUtils;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrgAddrDao extends BaseDao implements FullSearchInter{
    @Override
    public String getTableName() {
        return "org_address_list";
    }

    /**
     * 判断邮箱是否存在
     */
    public static Bean IsExist(String mail){
        // Returns the first row whose EMAIL matches through andLike, or null; since finds sorts,
        // "first" means the highest SORT.
        SqlBean sqlbean = new SqlBean();
        sqlbean.andLike("EMAIL",mail);
        OrgAddrDao dao = new OrgAddrDao();
        List<Bean> beans = dao.finds(sqlbean);
        if(beans.size() > 0){
            return beans.get(0);
        }
        return null;
    }

    @Override
    public List<Bean> Match(String value, int count) {
        SqlBean sqlBean = new SqlBean();
        // Matches the smart-tokenized value against the virtual table, with a trailing * for
        // prefix matching; escapeSql keeps a quote such as O'Neil inside the literal.
        sqlBean.getWhere().append(" and ").append(getTableName() + "_virtual").append(" MATCH '" + escapeSql(MatchUtils.tokenizeBySmart(value)) + "*'");
        // A count of zero or less leaves the result unlimited.
        if (count > 0)
            sqlBean.limit(count);
        sqlBean.and("UF_FLAG", "1");
        sqlBean.and("OTYPE", "3");
        sqlBean.andNot("BLACKLIST", "1");
        List<Bean> list = match(sqlBean);
        return list;
    }

    /**
     * 根据关键字模糊搜索
     */
    @Override
    public List<Bean> searchByLike(String key, int num) {
        SqlBean sqlBean = new SqlBean();
        if (num > 0)
            sqlBean.limit(num);
        // Only quotes are doubled, so % and _ in the key still act as LIKE wildcards, and a null
        // key is concatenated as the text null.
        String safeKey = escapeSql(key);
        sqlBean.set("_WHERE_", "and UF_FLAG = '1' and OTYPE = '3' and BLACKLIST <> '1' and ( NAME like '%" + safeKey + "%' or DEPT_NAME like '%" + safeKey + "%' or MOBILE like '%" + safeKey + "%' " + "or POST like '%" + safeKey + "%')");
        return finds(sqlBean);
    }

    @Override
    public List<Bean> searchByMatch(String value, int count) {
        // The virtual table does the matching and filtering, and the base table supplies full rows
        // by primary key, so the virtual table must also carry UF_FLAG, OTYPE and BLACKLIST.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(getTableName());
        sb.append(" WHERE ");
        sb.append(getTblDefine().getPK());
        sb.append(" IN (");
        sb.append("SELECT ");
        sb.append(getTblDefine().getPK());
        sb.append(" FROM ");
        sb.append(getTableName() + "_virtual");
        sb.append(" WHERE ");
        sb.append(getTableName() + "_virtual");
        sb.append(" MATCH '" + escapeSql(MatchUtils.tokenizeBySmart(value)) + "*'");
        sb.append(" and UF_FLAG = '1'");
        sb.append(" and OTYPE = '3'");
        sb.append(" and BLACKLIST <> '1'");
        // The limit sits inside the subquery, so it caps the matched keys; with count 10, at most
        // 10 rows return.
        if (count > 0) {
            sb.append(" limit ");
            sb.append(count);
        }
        sb.append(")");
        List<Bean> list = rawQueryForResult(sb);
        return list;
    }

    @Override
    public Bean find(String key) {
        return super.find(key);
    }

    /**
     * Looks the row up by primary key with no flag filter, so a soft-deleted or blacklisted row is
     * still returned.
     */
    public static Bean get(String userCode) {
        OrgAddrDao dao = new OrgAddrDao();
        Bean deptObj = dao.find(userCode);
        return deptObj;
    }

    // 查询未同步完的人员数据
    public static List<Bean> getHaveNOAdressData(){
        // Takes the first page of 100 rows; if that page is empty, the same filter runs again
        // unpaged and its rows are appended.
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("OTYPE", "3");
        sqlBean.and("SEC_FLAG",  "2");
        sqlBean.limit(100);
        sqlBean.page(1);
        List<Bean> list = dao.finds(sqlBean);
        if(list.size() == 0){
            SqlBean sqlBean2 = new SqlBean();
            sqlBean2.and("OTYPE", "3");
            sqlBean2.and("SEC_FLAG",  "2");
            list.addAll(dao.finds(sqlBean2));
        }
        return list;
    }

    // 获取被关注的人员列表
    public static List<Bean> findAttentions() {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("IS_ATTENTION_FLAG", "1");

        sqlBean.and("DATA_SOURCE", "expand");
        List<Bean> list = dao.finds(sqlBean);
        return list;
    }

    @Override
    public void save(Bean b) {
        super.save(b);
    }
    @Override
    protected boolean beforeSave(Bean saveObj, Bean oldObj) {
        // IS_NEED_SYNC defaults to 2 only when the caller left it empty.
        if (saveObj.isEmpty("IS_NEED_SYNC"))
            saveObj.set("IS_NEED_SYNC", 2);

        String ID = getTblDefine().getPK();
        // Both cached icon URLs derive from the primary key, not the image source, so without this
        // eviction the old picture would keep being served after the avatar changes.
        if (!oldObj.getStr("USER_IMG_SRC").equals(saveObj.getStr("USER_IMG_SRC"))) { // 更换头像
            ImageLoaderService.getInstance().removeImage(ImagebaseUtils.getUserBigIconUrl(saveObj.getStr(ID)), ImageLoaderParam.getIconImageParam());
            ImageLoaderService.getInstance().removeImage(ImagebaseUtils.getUserIconUrl(saveObj.getStr(ID)), ImageLoaderParam.getIconImageParam());
        }
        return super.beforeSave(saveObj, oldObj);
    }

    // 条件查询，通讯录显示的人员
    public List<Bean> findCommon() {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();

        sqlBean.and("UF_FLAG", "1");
        sqlBean.and("OTYPE", "3");
        sqlBean.andNot("BLACKLIST", "1");

        return dao.finds(sqlBean);
    }

    public static List<Bean> findChildAttentions(String parentId) {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        // Takes only the direct children by PID; a null result becomes an empty list.
        sqlBean.and("PID", parentId);
        List<Bean> organizations = dao.finds(sqlBean);
        if(organizations == null) {
            organizations = new ArrayList<Bean>();
        }
        return organizations;
    }

    // 条件查询，单条数据
    public Bean findByID(String userCode) {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        // Uses the findCommon filter plus the ID, so a soft-deleted or blacklisted user gives
        // null.
        sqlBean.and("UF_FLAG", "1");
        sqlBean.and("OTYPE", "3");
        sqlBean.and("ID", userCode);  // id [USER_CODE]
        sqlBean.andNot("BLACKLIST", "1");

        List<Bean> beanList = dao.finds(sqlBean);
        if (beanList.size() > 0){
            return beanList.get(0);
        }
        return null;
    }

    public boolean hasContact(String userCode) {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", "1");
        sqlBean.and("OTYPE", "3");
        sqlBean.and("ID", userCode);  // id [USER_CODE]
        // Selects only ID. Unlike findByID there is no BLACKLIST filter, so a blacklisted user
        // still counts.
        sqlBean.selects("ID");

        List<Bean> beanList = dao.finds(sqlBean);
        return beanList.size() > 0;
    }

    // 本地搜索
    public List<Bean> findLocal(String findStr) {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        // Without % wildcards, the patterns match whole values; UF_FLAG <> '3' admits soft-deleted
        // rows with UF_FLAG '2'.
        String safeStr = escapeSql(findStr);
        sqlBean.set("_WHERE_", "and UF_FLAG <> '3' and OTYPE = '3' and ( NAME like '" + safeStr + "' or ENAME like '" + safeStr + "' or EMAIL like '" +
                safeStr + "' or DEPT_NAME like '" + safeStr + "')");
        sqlBean.limit(100).orders("SORT").page(1);
        List<Bean> list = dao.finds(sqlBean);
        // A non-empty first page makes the same query run again, and that second list is returned.
        if (list != null && list.size() != 0){
            return dao.finds(sqlBean);
        }
        // If the exact search finds nothing, this OTYPE 3 search via andLike/orLike runs with no
        // limit and no UF_FLAG filter.
        SqlBean sql = new SqlBean();
        sql.and("OTYPE", "3");
        sql.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME", findStr);
        return dao.finds(sql);
    }

    // 关键词搜索
    public List<Bean> search(String findStr) {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();

        sqlBean.and("OTYPE", "3");
        sqlBean.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME", findStr);
        sqlBean.desc("SORT");
        sqlBean.limit(100);
        sqlBean.page(1);

        List<Bean> list = dao.finds(sqlBean);
        if (list != null && list.size() != 0){
            return dao.finds(sqlBean);
        }
        SqlBean sql = new SqlBean();
        sql.and("OTYPE", "3");
        sql.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME", findStr);
        return dao.finds(sql);
    }

    public void sort(List<Bean> list) {
        if(list != null) {
            // With SORT 5 and 2, compare(row 2, row 5) returns 3, so the 5 row goes first;
            // Collections.sort is stable, so ties keep database order.
            Collections.sort(list,new Comparator<Bean>() {
                @Override
                public int compare(Bean left, Bean right) {
                    return right.getInt("SORT") - left.getInt("SORT");
                }
            });
        }
    }

    @Override
    public List<Bean> finds(SqlBean where) {
        List<Bean> list = super.finds(where);
        sort(list);
        return list;
    }


    /**
     * Nothing happens for an unknown id. Otherwise the row stays but drops out of each query
     * requiring UF_FLAG '1'.
     */
    public void del(String id) {
        OrgAddrDao dao = new OrgAddrDao();
        Bean delBean = dao.find(id);
        if(delBean != null) {
            delBean.set("UF_FLAG", "2");
            dao.save(delBean);
        }
    }

    public String getUfFlag(String id) {
        OrgAddrDao dao = new OrgAddrDao();
        Bean delBean = dao.find(id);
        if(delBean != null) {
            return delBean.getStr("UF_FLAG");
        }
        return null;
    }

    /**
     * Removes every row of this ODEPT that is not active, then every OTYPE 2 row of it regardless
     * of flag.
     */
    public void delData(String id){
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("ODEPT",id);
        sqlBean.andNot("UF_FLAG","1");
        dao.delete(sqlBean);
        SqlBean sql = new SqlBean();
        sql.and("ODEPT",id);
        sql.and("OTYPE",2);
        dao.delete(sql);
    }

    /**
     * The logged-in user's ODEPT_CODE serves as a primary key in this same table.
     */
    public static Bean findMeODept() {
        OrgAddrDao dao = new OrgAddrDao();
        String odept = EMSessionManager.getLoginInfo().getStr("ODEPT_CODE");
        return dao.find(odept);
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeSql(String value) {
        // O'Neil becomes O''Neil, which SQL reads back as one quote; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

}
