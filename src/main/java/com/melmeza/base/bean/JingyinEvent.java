package com.melmeza.base.bean;

public class JingyinEvent {
    /**
     * Is 0 until setCount is called; the accessors use the name count.
     */
    private int bean;

    public int getCount() {
        return bean;
    }

    public void setCount(int count) {
        this.bean = count;
    }
}
