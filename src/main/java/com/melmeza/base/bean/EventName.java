/*
 * Event-name constant whose string value equals its own identifier.
 */
package com.melmeza.base.bean;

public class EventName {
    //现在只有一种
    public static final String EVENT_SystemEventListener = "EVENT_SystemEventListener";
}
