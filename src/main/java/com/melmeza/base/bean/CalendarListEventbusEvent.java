/*
 * Event object carrying one Bean; it stays null until setBean is called.
 */
package com.melmeza.base.bean;

public class CalendarListEventbusEvent {
    private Bean bean;

    public Bean getBean() {
        return bean;
    }

    public void setBean(Bean bean) {
        this.bean = bean;
    }
}
