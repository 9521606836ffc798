/*
 * Reads and writes rows of the user_protal_channel table through BaseDao. Each query is a SqlBean
 * of equality conditions run with finds. The single-row lookups return the first match, or null
 * when nothing matches, so their callers must check for null.
 */
package com.melmeza.function.news.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.function.news.bean.NewsConstant;

import java.util.List;

public class ProtalChannelDao extends BaseDao{
	@Override
	public String getTableName() {
		return "user_protal_channel";
	}

	/**
	 * Passes the list straight to BaseDao.batchSave with no extra handling.
	 */
	public void batchSaveEfficient(List<Bean> beans) {
		super.batchSave(beans);
	}

	public List<Bean> findChannel(String portalId) {
		SqlBean sql= new SqlBean();
		sql.and("PORTAL_ID", portalId);
		// Only rows with ISADD equal to 1 are returned, sorted by SORT ascending.
		sql.and("ISADD",1);
		sql.asc("SORT");
		return super.finds(sql);
	}

	public List<Bean> findNotChannel(String portalId) {
		SqlBean sql= new SqlBean();
		sql.and("DATA_TYPE", "channel");
		sql.and("PORTAL_ID", portalId);
		// Selects rows with ISADD equal to 2 and DATA_TYPE "channel". No sort order is given, so
		// the rows come back in database order.
		sql.and("ISADD",2);
		return super.finds(sql);
	}

	public Bean findNewTab(String channelId) {
		SqlBean sql= new SqlBean();
		sql.and("CHANNEL_ID", channelId);
		List<Bean> list=super.finds(sql);
		// When several rows share the channel id, only the first of the unordered result is
		// returned.
		if (list.size()>0){
			return list.get(0);
		}
		return null;

	}

	public Bean findTypeData(String channelId, String homedata) {
		SqlBean sql2= new SqlBean();
		sql2.and("CHANNEL_ID", channelId);
		sql2.and("DATA_TYPE", homedata);
		List<Bean> data2=super.finds(sql2);
		if (data2.size()>0){
			return data2.get(0);
		}
		return null;
	}

	public Bean findHomeData2(String portalId) {
		SqlBean sql1= new SqlBean();
		// Matches the literal value "COMMEND_CODE" in the CHANNEL_CODE column.
		sql1.and("CHANNEL_CODE", NewsConstant.COMMEND_CODE);
		sql1.and("PORTAL_ID", portalId);
		List<Bean> data1=super.finds(sql1);
		if (data1.size()>0){
			return data1.get(0);
		}
		return null;
	}

	public Bean findHomeData(String portalId,String channelId) {
		SqlBean sql= new SqlBean();
		sql.and("CHANNEL_ID", channelId);
		sql.and("PORTAL_ID", portalId);
		List<Bean> list=super.finds(sql);
		if (list.size()>0){
			return list.get(0);
		}
		return null;

	}

	public Bean findTopData(String portalId) {
		SqlBean sql2= new SqlBean();
		sql2.and("CHANNEL_CODE", NewsConstant.TT);
		sql2.and("PORTAL_ID", portalId);
		List<Bean> data3=super.finds(sql2);
		if (data3.size()>0){
			return data3.get(0);
		}
		return null;
	}

	/**
	 * Deletes all rows whose PORTAL_ID equals portalId, regardless of channel, data type or ISADD.
	 */
	public void delbyportalId(String portalId) {
		SqlBean sql= new SqlBean();
		sql.and("PORTAL_ID",portalId);

		super.delete(sql);

	}
}
