/*
 * Wrapper around a single Bean, null until set, with an EVENT_TAG key constant.
 */
package com.melmeza.base.bean;

public class EventbusBean {
    public static final String EVENT_TAG="EVENT_TAG";
    private Bean bean;
    public Bean getBean() {
        return bean;
    }
    public void setBean(Bean bean) {
        this.bean = bean;
    }
}
