/*
 * Process-wide static key-value store. saveKV replaces any earlier value for a key, getKV returns
 * null for absent keys, and clearMap empties everything.
 */
package com.melmeza.base.bean;

import java.util.HashMap;
import java.util.Map;

public class RemoteDestroyMsg {
  public   static Map  mMap=new HashMap();

    public  static void clearMap(){
        mMap.clear();
    }

    public static void saveKV(String key,Object object){
        mMap.put(key,object);
    }

    public static Object getKV(String key){
        return mMap.get(key);
    }

}
