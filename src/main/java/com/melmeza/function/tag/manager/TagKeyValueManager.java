/*
 * Reads and writes per-server tag version strings through KeyValueMgr, building each key by
 * appending the server id to a fixed prefix.
 */
package com.melmeza.function.tag.manager;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.KeyValueDao;
import com.melmeza.base.services.KeyValueMgr;

import java.util.List;

public class TagKeyValueManager {

    public static void saveTagMinlles(String servID,String LAST_MODIFIED) {
        KeyValueMgr.saveValue(KeyValueMgr.TAG_VERSION+servID, LAST_MODIFIED);
    }

    public static String getTagMinlles(String servID) {
        return KeyValueMgr.getValue(KeyValueMgr.TAG_VERSION+servID);
    }

    public static String getOldTagMinlles(String servID){
        return KeyValueMgr.getValue(KeyValueMgr.TAG_LASTMODIFIED+servID);
    }

    /**
     * Queries the key-value table directly for a row whose ITEM_KEY is the TAG_LASTMODIFIED prefix
     * plus servID. Only that key is checked, not the TAG_VERSION key that saveTagMinlles writes.
     */
    public static boolean isTagExist(Context ctx,String servID){
        KeyValueDao dao = new KeyValueDao(ctx);
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("ITEM_KEY", KeyValueMgr.TAG_LASTMODIFIED+servID);
        List<Bean> beans = dao.finds(sqlBean);
        if(beans.size()>0){
            return true;
        }
        return false;
    }
}
