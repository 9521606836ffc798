/*
 * Keeps an in-memory map of beans keyed by each row's primary-key column, filled from the rows a
 * subclass loads. Every accessor first calls _loadDBDatas, which rebuilds the map whenever it is
 * null or empty. The first access therefore triggers loading, and clear() makes the next access
 * reload. The lock is static, so every subclass and instance shares one lock.
 */
package com.melmeza.function.base;

import com.melmeza.base.bean.Bean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DataCacheService<T extends Bean>{
	private static final Object lock = new Object();
	private Map<String,T> allCacheDatas = null;
	
	protected Map<String,T> getAllCacheDatas( ) {
		_loadDBDatas();
		return allCacheDatas;
	}
	
	protected void addCache(String id, T bean) {
		_loadDBDatas();
		// An existing entry is updated in place through copyFrom, so code already holding that
		// cached object sees the new values.
		T dbMessageBoxDB = allCacheDatas.get(id);
		if (dbMessageBoxDB != null) {
			dbMessageBoxDB.copyFrom(bean);
		} else {
			allCacheDatas.put(id, bean);
		}
	}
	protected void removeCache(String id){
		_loadDBDatas();
		allCacheDatas.remove(id);
	} 
	public void clear() {
		synchronized(lock){
			allCacheDatas = null;
		}
	}

	protected T getCache(String sessionId) {
		_loadDBDatas();
		T searchBean = null;
		if(allCacheDatas != null){
			searchBean = allCacheDatas.get(sessionId);
			
		}
		return searchBean;
	}
	
	/**
	 * 载入数据
	 */
	private void _loadDBDatas() {
		// Double-checked. The outer test skips locking once data is present, and the inner test
		// stops a waiting thread from loading again. An empty map counts as not loaded, so
		// removing the last entry causes a reload.
		if (allCacheDatas == null || allCacheDatas.size() == 0) {
			synchronized (lock) {
				if (allCacheDatas == null || allCacheDatas.size() == 0) {
					List<Bean> list = loadDBDatas();
					Map<String,T> cacheDatas = new ConcurrentHashMap<String, T>();
					if (list != null && !list.isEmpty()) {
						for (Bean bean : list) {
							T dbMessageBoxDB = convert(bean);
							cacheDatas.put(bean.getStr(getPrimaryKey()), dbMessageBoxDB);
						}
					}
					allCacheDatas = cacheDatas;
				}
			}
		}
	}
	
	public void reloadDBDatas(){
		Map<String,T> cacheDatas = new ConcurrentHashMap<String, T>();
		List<Bean> list = loadDBDatas();
		if (list != null && !list.isEmpty()) {
			for (Bean bean : list) {
				T dbMessageBoxDB = convert(bean);
				cacheDatas.put(bean.getStr(getPrimaryKey()), dbMessageBoxDB);
			}
		}
		allCacheDatas = cacheDatas;
	}
	

	
	protected abstract T convert(Bean bean);
	protected abstract String getPrimaryKey();
	protected abstract List<Bean> loadDBDatas();
}
