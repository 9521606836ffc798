/*
 * Serializable bean for one app category, its display name and its id, both strings, read and
 * written through plain getters and setters.
 */
package com.melmeza.cochat.shopcenter.entity;

import java.io.Serializable;

public class ApplyTypeEntity implements Serializable {

    /**
     * 应用分类的名称
     */
    private String TYPE_NAME;
    /**
     * 应用分类的id
     */
    private String ID;

    public String getTYPE_NAME() {
        return TYPE_NAME;
    }

    public void setTYPE_NAME(String TYPE_NAME) {
        this.TYPE_NAME = TYPE_NAME;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }
}
