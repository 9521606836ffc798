/*
 * Keeps organisation address records in a cache keyed by ID and filled from the address DAO's
 * common list, and returns them as EMOrgAddress wrappers. A lookup tries the cache first, then the
 * logged-in user's own login info, then the database, and finally an empty record, so callers
 * always get an object. An update writes the merged record back to the database.
 */
package com.melmeza.function.user.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.function.base.DataCacheService;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织信息
 * 
 */
public class EMorgManager extends DataCacheService{
	private static EMorgManager _instance = new EMorgManager();
	public static EMorgManager instance(){
		return _instance;
	}
	@Override
	protected EMOrgAddress convert(Bean bean) {
		return new EMOrgAddress(bean);
	}
	@Override
	protected String getPrimaryKey() {
		return "ID";
	}
	@Override
	protected List<Bean> loadDBDatas() {
		OrgAddrDao dao = new OrgAddrDao();
		return dao.findCommon();
	}

	/**
	 * 获取全部组织地址
	 * @return
	 */
	public List<EMOrgAddress> getList(){
		// Each call builds fresh wrappers over the cached beans, so the list follows the order of
		// the cache map's values.
		List<EMOrgAddress> result = new ArrayList<EMOrgAddress>();
		for(Object app : getAllCacheDatas().values()){
			result.add(new EMOrgAddress((Bean)app));
		}
		return result;
	}

	/**
	 * 获取组织对象
	 * @param orgId
	 * @return
	 */
	public EMOrgAddress getEmOrgAddress(String orgId){
		Bean bean = getCache(orgId);
		if(null == bean){//如果是用户自身，特殊处理
			// Only the current user's own code is handled this way. NAME is copied from USER_NAME
			// so readers find the name under the same key as other records.
			if(IDUtils.getId(orgId).equals(EMSessionManager.getUserCode())){
				bean = EMSessionManager.getLoginInfo();
				bean.set("NAME", bean.getStr("USER_NAME"));//将USER_NAME转成name
			}
		}
		if(null == bean){
			bean = new OrgAddrDao().find(orgId) ;
			if(null == bean){
				bean = new Bean();
			}
		}
		return new EMOrgAddress(bean);
	}

	/**
	 * 更新组织内存对象并保存
	 * @param orgId
	 * @param newbean
	 */
	public void updateEmOrgAddress(String orgId,Bean newbean){
		Bean bean = getCache(orgId);
		if (bean == null) { // a colleague who is not a common contact is kept in the database only
			bean = getEmOrgAddress(orgId);
		}
		bean.copyFrom(newbean);
		// The save goes to the database whether the record came from the cache or from the
		// fallback lookup.
		new OrgAddrDao().save(bean);
	}
}
