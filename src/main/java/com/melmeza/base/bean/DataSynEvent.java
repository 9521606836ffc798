/*
 * Event holding a room id string, null until setRoomId is called.
 */
package com.melmeza.base.bean;

public class DataSynEvent {
    private String roomId;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
