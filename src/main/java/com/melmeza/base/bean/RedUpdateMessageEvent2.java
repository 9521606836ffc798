/*
 * Holds one id string, null until setId is called, which the poster fills in and the receiver
 * reads.
 */
package com.melmeza.base.bean;

/**
 * EventBus event asking for the unread mark of one conference id to be refreshed.
 */
public class RedUpdateMessageEvent2 {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
