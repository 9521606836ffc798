/*
 * Typed read view over a gateway-related Bean record, pairing column-name constants with getters.
 * Every field is read as a string except PORTAL_FLAG, which goes through getInt.
 */
package com.melmeza.function.news.bean;

import com.melmeza.base.bean.Bean;

public class GatewayBean extends Bean {

    public final static String _PK_ = "_PK_";
    public final static String PORTAL_ID = "PORTAL_ID";//网关ID
    public final static String PORTAL_ORG = "PORTAL_ORG";//所属组织
    public final static String DEPT_NAME = "DEPT_NAME";//部门名称
    public final static String NAME = "NAME";;//用户姓名
    public final static String PORTAL_FLAG = "PORTAL_FLAG";;//内网标识

    public GatewayBean(){
        super();
    }

    public GatewayBean(Bean bean){
        super(bean);
    }

    public String getPk() {
        return getStr(_PK_);
    }
    public String getPortalId() {
        return getStr(PORTAL_ID);
    }
    public String getPortalOrg() {
        return getStr(PORTAL_ORG);
    }
    public String getDeptName() {
        return getStr(DEPT_NAME);
    }
    public String getName() {
        return getStr(NAME);
    }
    /**
     * This is the only numeric field in this class, so callers compare the flag as an int rather
     * than as text; the conversion itself is done by Bean.getInt.
     */
    public int getPortalFlag() {
        return getInt(PORTAL_FLAG);
    }
}
