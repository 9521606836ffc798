package com.melmeza.base.bean;

public class DataSynEvent {
    /**
     * The accessors named count read and write this room id.
     */
    private String roomId;

    public String getCount() {
        return roomId;
    }

    public void setCount(String count) {
        this.roomId = count;
    }
}
