/*
 * Maintains user_tags_relation rows, each linking a TAG_ID and a USER_CODE under a SERV_ID.
 * Lookups match SERV_ID and TAG_ID together. Deletes remove every row for one tag and user, a
 * whole tag, or a whole user. The Context constructor ignores its argument.
 */
package com.melmeza.function.dao;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class UserTagsRelationDao extends BaseDao {
	private static final String TABLE_NAME = "user_tags_relation";

	public String getTableName() {
		return TABLE_NAME;
	}

	public UserTagsRelationDao(Context c) {

	}
	public UserTagsRelationDao() {

	}
	
	

	public List<Bean> findReferece(String servId,String tagId){
		SqlBean sqlBean=new SqlBean();
		sqlBean.and("SERV_ID", servId);
		sqlBean.and("TAG_ID", tagId);
		List<Bean> list=finds(sqlBean);
		return list;
	}
	
	public void deleteByCodeTagId(String tagId,String code){
		SqlBean parmBean=new SqlBean();
		parmBean.and("TAG_ID", tagId);
		parmBean.and("USER_CODE", code);
		super.delete(parmBean);
	}
	
	/**
	 * Removes only the links; the user_tags row for the tag stays.
	 */
	public void deleteByTagId(String tagId){
		SqlBean parmBean=new SqlBean();
		parmBean.and("TAG_ID", tagId);
		super.delete(parmBean);
	}
	
	public void deleteByCode(String code){
		SqlBean parmBean=new SqlBean();
		parmBean.and("USER_CODE", code);
		super.delete(parmBean);
	}
}
