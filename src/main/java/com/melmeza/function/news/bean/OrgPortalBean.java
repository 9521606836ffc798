/*
 * Read view over an organization-portal row held in a Bean; the only constructor wraps an existing
 * Bean. Constants name twelve columns, but only ID, NAME and SORT have getters.
 */
package com.melmeza.function.news.bean;

import com.melmeza.base.bean.Bean;

public class OrgPortalBean extends Bean {
    public final static String id = "ID";
    public final static String name = "NAME";
    /**
     * _ROWNUM_ and ROWNUM_ are two distinct keys, and neither has a getter.
     */
    public final static String _rownum_ = "_ROWNUM_";
    public final static String rownum_ = "ROWNUM_";
    public final static String dept_type = "DEPT_TYPE";
    public final static String otype = "OTYPE";
    public final static String odept = "ODEPT";
    public final static String pid = "PID";
    public final static String s_mtime = "S_MTIME";
    public final static String pk = "_PK_";
    public final static String sort = "SORT";
    public final static String cpath = "CPATH";


    public OrgPortalBean(Bean bean) {
        super(bean);
    }
    /**
     * SORT comes back as a string, so any numeric ordering must parse it first.
     */
    public String getSort() {
        return getStr(sort);
    }
    public String getName() {
        return getStr(name);
    }
    public String getId() {
        return getStr(id);
    }
}
