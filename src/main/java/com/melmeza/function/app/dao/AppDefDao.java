/*
 * Stores app definitions in a local table and offers two searches: a LIKE filter over name,
 * description, department and user columns, and a full-text query against a companion _virtual
 * table. Before each save, a rename is reported through AppDefMgr, and two helpers delete rows by
 * access type.
 */
package com.melmeza.function.app.dao;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.db.FullSearchInter;
import com.melmeza.base.utils.MatchUtils;
import com.melmeza.function.app.service.AppDefMgr;

import java.util.List;

/**
 * 应用定义dao
 */
public class AppDefDao extends BaseDao implements FullSearchInter {
	private static final String TABLE_NAME = "CC_OPEN_APP_DEF";

	public AppDefDao(Context context) {
	}

	public AppDefDao() {
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected boolean beforeSave(Bean saveBean, Bean oldBean) {
		this.checkAppNameChange(saveBean, oldBean);
		return true;
	}

	/**
	 * Returns early when the saved bean carries no NAME or the name equals the old one, so only a
	 * real rename emits a notice with the old and new names.
	 */
	private void checkAppNameChange(Bean saveBean, Bean oldBean) {
		if (saveBean.isEmpty("NAME")) {
			return;
		}

		if (saveBean.equals("NAME", oldBean.getStr("NAME"))) {
			return;
		}

		AppDefMgr.emitChatNameChange(oldBean.getStr("NAME"), saveBean.getStr("NAME"));
	}

	@Override
	public List<Bean> searchByLike(String key, int limt) {
		SqlBean sqlBean = new SqlBean();
		sqlBean.andLike("NAME", key).orLike("APP_DESC", key).orLike("DEPT_NAME", key).orLike("USER_NAME", key);
		if (limt > 0) {
			sqlBean.limit(limt);
		}
		return finds(sqlBean);
	}

	@Override
	public List<Bean> searchByMatch(String key, int limt) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ");
		sb.append(getTableName());
		sb.append(" WHERE ");
		sb.append(getTblDefine().getPK());
		sb.append(" IN (");
		sb.append("SELECT ");
		sb.append(getTblDefine().getPK());
		sb.append(" FROM ");
		// The query takes the form SELECT * FROM table WHERE pk IN (SELECT pk FROM table_virtual
		// WHERE table_virtual MATCH 'tokens*'), and the trailing asterisk makes the last token a
		// prefix match.
		sb.append(getTableName() + "_virtual");
		sb.append(" WHERE ");
		sb.append(getTableName() + "_virtual");
		// 单引号转义，避免破坏SQL字符串
		sb.append(" MATCH '" + String.valueOf(MatchUtils.tokenizeBySmart(key)).replace("'", "''") + "*'");

		// A limit of 0 leaves the subquery unbounded. Any other value goes inside the parentheses
		// and caps the matched keys, so limt 20 ends the SQL with "limit 20)".
		if (limt == 0) {
			sb.append(")");
		} else {
			sb.append(" limit ");
			sb.append(limt);
			sb.append(")");
		}
		return rawQueryForResult(sb);
	}

	public void deleteAll(String flag){
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("ACCESS_TYPE",flag);
		delete(sqlBean);
	}
	/**
	 * Deletes the rows of the given access type whose APP_ID is not in Array, which keeps only the
	 * listed apps of that type.
	 */
	public void delNotIn(String flag, Object[] Array){
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("ACCESS_TYPE",flag);
		sqlBean.andNotIn("APP_ID",Array);
		delete(sqlBean);
	}
}
