package com.melmeza.base.bean;

public class JingyinEvent {
    /**
     * Is 0 until setCount is called.
     */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
