/*
 * Stores user_good_friends rows. save upper-cases USER_SHORT_NAME, and beforeSave rejects a write
 * whose S_MTIME is not newer than the stored one.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

public class UserDao extends BaseDao {

	public String getTableName() {
		return "user_good_friends";
	}
	
	private static final String S_MTIME = "S_MTIME";

	@Override
	public void save(Bean b) {
		if(b.isNotEmpty("USER_SHORT_NAME")){
			b.set("USER_SHORT_NAME", b.getStr("USER_SHORT_NAME").toUpperCase());
		}
		super.save(b);
	}

	protected boolean beforeSave(Bean saveObj, Bean oldObj) {
		//待保存数据的修改时间不晚于已有数据时不保存
		if (saveObj.isNotEmpty(S_MTIME)&&oldObj.isNotEmpty(S_MTIME)&&saveObj.getStr(S_MTIME).compareTo(oldObj.getStr(S_MTIME)) <=0) return false;
		return true;
	}

	/**
	 * 获取好友请求未读数量
	 */
	public int getacceptCount() {
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("UF_FLAG", 3);
		return count(sqlBean);
	}
	public void deleteByCode(String code){
		SqlBean parmBean=new SqlBean();
		parmBean.and("FRIEND_USER_CODE", code);
		super.delete(parmBean);
	}
}
