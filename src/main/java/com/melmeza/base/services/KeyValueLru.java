/*
 * Keeps one app-wide, in-memory LRU map from arbitrary keys to objects, reached only through
 * static methods.
 */
package com.melmeza.base.services;

import android.support.v4.util.LruCache;

/**
 * KeyValue存储
 *
 *
 */

public class KeyValueLru {

    private static int maxMemory = (int)(Runtime.getRuntime().maxMemory());
    private static int mCacheSize = maxMemory / 100; // 内存的百分之一的空间存储缓存

    /**
     * 对象级缓存
     */
    private static final LruCache<Object, Object> mMemoryCache = new LruCache<Object, Object>(mCacheSize){
        // Every entry counts as 50 units, so capacity is really an entry count: with a 256 MB
        // heap, 268435456/100 = 2684354 units hold about 53687 entries before the least recently
        // used one is evicted.
        protected int sizeOf(Object key, Object value) {
            return 50;
        }
    };

    // 对象级接口
    public static void addObjectValToMemoryCache(Object key, Object val){
        // A value is stored only when the key is absent, so an existing entry is never replaced;
        // remove it first to update it.
        if( getObjectValFromMemCache(key) == null ){
            mMemoryCache.put(key, val);
        }
    }

    public static Object getObjectValFromMemCache(Object key){
        return mMemoryCache.get(key);
    }

    public static void removeCacheFromMemory(Object object) {
        mMemoryCache.remove(object);


    }

    public static void cleanMemoryCCache() {

        mMemoryCache.evictAll();
    }


}
