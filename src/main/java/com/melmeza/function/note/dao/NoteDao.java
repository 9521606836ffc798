package com.melmeza.function.note.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.note.manager.NoteMgr;

import java.util.List;

/**
 * Reads and writes rows of CC_OPEN_NOTE.
 */
public class NoteDao extends BaseDao {

	public static final String TABLE_NAME = "CC_OPEN_NOTE";
	
	public static NoteDao newInstance() {
		return new NoteDao();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public Bean getBeanById(String id) {
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("NOTE_ID", id);
		List<Bean> beans = finds(sqlBean);
		// Fails when no row has this id, because the first element is taken without a size check.
		return beans.get(0);
	}

	@Override
	public void save(Bean saveBean) {
		//当内容为空的时候，就去掉这个字段，保存的时候就不更新内容字段了。
		if(saveBean.contains(NoteMgr.NOTE_CONTENT) && StringUtils.isEmpty(saveBean.getStr(NoteMgr.NOTE_CONTENT))){
			saveBean.remove(NoteMgr.NOTE_CONTENT);
		}
		
		super.save(saveBean); //注意此处继承自BaseDao
		
	}

}
