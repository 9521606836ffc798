/*
 * Carries one Bean through get and set; it is null until set.
 */
package com.melmeza.base.bean;

public class NotifiEvent {
    private Bean bean;

    public Bean getBean() {
        return bean;
    }

    public void setBean(Bean bean) {
        this.bean = bean;
    }
}
