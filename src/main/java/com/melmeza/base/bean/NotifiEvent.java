package com.melmeza.base.bean;

public class NotifiEvent {
    /**
     * getCount and setCount read and write this Bean.
     */
    private Bean bean;

    public Bean getCount() {
        return bean;
    }

    public void setCount(Bean count) {
        this.bean = count;
    }
}
