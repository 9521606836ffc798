/*
 * Runs two kinds of text search over the FULL_SEARCH_TEST table. One is a LIKE query across the
 * name, title and content columns, built through SqlBean. The other is a raw SQL full-text MATCH
 * against a companion table named after the base table plus "_virtual", whose matching primary
 * keys pick the full rows. Both take a result cap and return rows as Bean lists through BaseDao.
 */
package com.melmeza.function.fullsearchtest;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.db.FullSearchInter;
import com.melmeza.base.utils.MatchUtils;

import java.util.List;

public class FullSearchTestDao extends BaseDao implements FullSearchInter {

    public static final String TABLE_NAME = "FULL_SEARCH_TEST";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static FullSearchTestDao newInstance() {
        return new FullSearchTestDao();
    }

    @Override
    public List<Bean> searchByLike(String key, int num) {
        SqlBean sqlBean = new SqlBean();
        // Chains one LIKE condition per column, with the later two joined by OR, so the key is
        // tested against name, title and content.
        sqlBean.andLike("name", key).orLike("title", key).orLike("content", key);
        // A num of zero or below adds no limit, so every matching row is returned.
        if (num > 0) {
            sqlBean.limit(num);
        }
        return finds(sqlBean);
    }

    @Override
    public List<Bean> searchByMatch(String value, int count) {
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
        // The MATCH text is tokenized first, and the trailing * appended below asks SQLite
        // full-text search to treat the last token as a prefix.
        sb.append(" WHERE ");
        sb.append(getTableName() + "_virtual");
        // single quotes are doubled so the search text stays inside the SQL string literal
        sb.append(" MATCH '" + String.valueOf(MatchUtils.tokenizeBySmart(value)).replace("'", "''") + "*'");

        // The limit sits inside the IN subquery, so it caps the keys taken from the virtual table.
        // For example, count 20 ends the SQL with "*' limit 20)", while a count of zero just
        // closes the parenthesis.
        if (count != 0) {
            sb.append(" limit ");
            sb.append(count);
            sb.append(")");
        } else {
            sb.append(")");
        }
        return rawQueryForResult(sb);
    }

}
