/*
 * Carries one Bean as an EventBus message; BaseNewsFragment subscribes to this type on the main
 * thread.
 */
package com.melmeza.cochat.inforportal.bean;

import com.melmeza.base.bean.Bean;

/**
 * @description: 新鲜事EventBus
 */
public class NewsEventBean {

    public static final String EVENT_TAG = "EVENT_TAG";
    private Bean bean;

    public Bean getBean() {
        return bean;
    }

    public void setBean(Bean bean) {
        this.bean = bean;
    }
}
