/*
 * Typed read view over a Bean record: the constructors either start empty or wrap an existing
 * Bean, and each getter reads one string field by the key constant declared beside it.
 */
package com.melmeza.function.news.bean;

import com.melmeza.base.bean.Bean;

public class CommonBean extends Bean {

    public final static String _PK_ = "_PK_";
    public final static String PORTAL_ID = "PORTAL_ID";//网关ID
    public final static String PORTAL_ORG = "PORTAL_ORG";//所属组织
    public final static String PORTAL_NAME = "PORTAL_NAME";//网关名称

    public CommonBean(){
        super();
    }

    public CommonBean(Bean bean){
        super(bean);
    }

    /**
     * _PK_ is read like any other column key, with no conversion.
     */
    public String getPk() {
        return getStr(_PK_);
    }
    public String getPortalId() {
        return getStr(PORTAL_ID);
    }
    public String getPortalOrg() {
        return getStr(PORTAL_ORG);
    }
    public String getPortalName() {
        return getStr(PORTAL_NAME);
    }
}
