/*
 * Wraps a second-level flow-centre entry, a Bean passed to the constructor, and exposes its fields
 * by key. The constants are the key names, and each getter returns getStr of one of them,
 * unconverted.
 */
package com.melmeza.function.flowcentre.bean;

import com.melmeza.base.bean.Bean;

/**
 * Description: 流程中台二级数据详情实体<br>
 */
public class FlowCentreDetailBean extends Bean {
    /*详情列表对象ID*/
    public static final String id = "id";
    /*详情对应画面Url*/
    public static final String menuAppUrl = "menuAppUrl";
    /*详情名称*/
    public static final String menuTitle = "menuTitle";
    /*详情排列序号*/
    public static final String order = "order";
    /*拥有者*/
    public static final String menuParent = "menuParent";
    /*详情编码*/
    public static final String menuCode = "menuCode";
    /*详情描述*/
    public static final String menuDesc = "menuDesc";
    /*详情标识*/
    public static final String level = "level";
    /*一级分类flag*/
    public static final String flag = "flag";

    /**
     * Copies the given record through the Bean constructor; no key is checked or required here.
     */
    public FlowCentreDetailBean(Bean bean) {
        super(bean);
    }

    public String getMenuDesc() {
        return getStr(menuDesc);
    }

    /**
     * The app URL is returned as stored, with no prefix added.
     */
    public String getMenuAppUrl() {
        return getStr(menuAppUrl);
    }

    public String getMenuTitle() {
        return getStr(menuTitle);
    }

    public String getLevel() {
        return getStr(level);
    }

    /**
     * The id is read from the "id" key, not from a key named after the menu.
     */
    public String getMenuId() {
        return getStr(id);
    }

    public String getMenuCode() {
        return getStr(menuCode);
    }

    /**
     * menuParent is the same key FlowCentreMgr sends when it requests a second-level list.
     */
    public String getMenuParent() {
        return getStr(menuParent);
    }

    public String getFlag() {
        return getStr(flag);
    }

    /**
     * The order is returned as text, so sorting by it needs a numeric conversion first.
     */
    public String getOrder() {
        return getStr(order);
    }
}
