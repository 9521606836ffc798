/*
 * Wraps a first-level flow-centre menu record, a Bean copied in through the constructor. The
 * string constants are the keys its getters pass to getStr.
 */
package com.melmeza.function.flowcentre.bean;

import com.melmeza.base.bean.Bean;

/**
 * Description: 流程中台一级分类bean<br>
 */
public class FlowCentreCategoryBean extends Bean {
    /* 一级分类 对象Id */
    public static final String id = "id";
    /* 一级分类编码 */
    public static final String menuCode = "menuCode";
    /* 一级分类标题 */
    public static final String menuTitle = "menuTitle";
    /* 一级分类描述 */
    public static final String menuDesc = "menuDesc";
    /*一级分类flag*/
    public static final String flag = "flag";
    /*一级分类标识*/
    public static final String level = "level";
    public static final String order = "order";
    /*一级分类菜单数量*/
    public static final String menuCount = "menuCount";

    /**
     * Hands the source record to the Bean copy constructor; the getters read from the fields that
     * call fills.
     */
    public FlowCentreCategoryBean(Bean bean) {
        super(bean);
    }

    public String getMenuTitle() {
        return getStr(menuTitle);
    }

    public String getMenuCount() {
        return getStr(menuCount);
    }

    /**
     * The category's id comes from the plain "id" key, the same key the detail bean reads.
     */
    public String getBigMenuId() {
        return getStr(id);
    }
}
