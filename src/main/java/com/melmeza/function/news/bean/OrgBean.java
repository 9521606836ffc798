/*
 * Typed read view over an organization record stored in a Bean, with key constants and string
 * getters for the id, name, portal and sub-department count. ID and _PK_ are separate keys read by
 * separate getters, and neither getter falls back to the other.
 */
package com.melmeza.function.news.bean;

import com.melmeza.base.bean.Bean;

public class OrgBean extends Bean {
    public final static String ID = "ID";
    public final static String _PK_ = "_PK_";
    public final static String NAME = "NAME";//名称
    public final static String SUB_COUNT = "SUB_COUNT";//子部门数
    public final static String PORTAL_ID = "PORTAL_ID";//网关ID
    public final static String PORTAL_NAME = "PORTAL_NAME";//网关名称
    
    public OrgBean(){
    	super();
    }

    public OrgBean(Bean bean){
        super(bean);
    }

    public String getId() {
        return getStr(ID);
    }

    public String getPk() {
        return getStr(_PK_);
    }

    public String getName() {
        return getStr(NAME);
    }
    
    public String getPortalId() {
        return getStr(PORTAL_ID);
    }
    
    /**
     * The sub-department count is returned as a string and is not parsed to a number.
     */
    public String getSubCount() {
        return getStr(SUB_COUNT);
    }
    public String getPortalName() {
        return getStr(PORTAL_NAME);
    }
}
