/*
 * Bean subtype whose constants name conference property keys. Its three constructors forward to
 * Bean's no-arg, id and property-map constructors without adding fields or logic.
 */
package com.melmeza.base.bean;

import java.util.Map;

public class ConferenceBean extends Bean {
    public static final String CONFERENCE_ID = "CONFERENCE_ID";//存会议记录ID
    public static final String LOCAL_START_TIME = "LOCAL_START_TIME";//存会议开始时间
    public static final String LOCAL_END_TIME = "LOCAL_END_TIME";//存储结束时间
    public static final String LOCAL_FINISHED = "LOCAL_FINISHED";//存会议是否已经结束
    public static final String CONFERENCE_TYPE = "CONFERENCE_TYPE";//存会议类型


    public ConferenceBean(){

    }

    public ConferenceBean(String id) {
        super(id);
    }

    public ConferenceBean(Map<Object, Object> props) {
        super(props);
    }
}
