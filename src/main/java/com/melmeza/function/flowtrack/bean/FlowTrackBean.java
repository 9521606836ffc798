/*
 * Wraps one step of a flow's track, a Bean passed to the constructor. It has two groups of fields,
 * who sent the step and when, and who handled it and how. Each getter returns getStr of one key
 * constant, unconverted.
 */
package com.melmeza.function.flowtrack.bean;

import com.melmeza.base.bean.Bean;

/**
 * Description: 流程轨迹列表Bean<br>
 */
public class FlowTrackBean extends Bean {
    /*唯一标识*/
    public static final String WF_ID = "wfNId";
    /*关联审核流*/
    public static final String CODE_NUM = "CODE_NUM";
    /*是否已读：有:已读,无:未读*/
    public static final String YES_NO = "YES_NO";
    /*节点名称*/
    public static final String NODE_NAME = "nodeName";
    /*跳转至*/
    public static final String SEND_USER_NAME = "sendUserName";
    /*跳转时间*/
    public static final String SEND_TIME = "sendTime";
    /*跳转人id*/
    public static final String SEND_USER_CODE = "sendUserCode";
    /*部门名称*/
    public static final String SEND_DEPT_NAME = "sendDeptName";
    /*部门code*/
    public static final String SEND_DEPT_CODE = "sendDeptCode";
    /*耗时时间*/
    public static final String DURATION = "duration";
    /*处理意见*/
    public static final String MIND_CONTENT = "mindContent";
    /*跳转人职务*/
    public static final String SEND_USER_POST = "sendUserPost";
    /*已办人*/
    public static final String DONE_USER_NAME = "doneUserName";
    /*已办人code*/
    public static final String DONE_USER_CODE = "doneUserCode";
    /*已办人所在部门*/
    public static final String DONE_DEPT_NAME = "doneDeptName";
    /*已办时间*/
    public static final String DONE_TIME = "doneTime";
    /*已办人职位*/
    public static final String DONE_USER_POST = "doneUserPost";
    /*已办类型*/
    public static final String DONE_TYPE = "doneType";
    /*已办人部门ID*/
    public static final String DONE_DEPT_CODE = "doneDeptCode";


    /**
     * Copies the given record through the Bean copy constructor.
     */
    public FlowTrackBean(Bean bean) {
        super(bean);
    }

    /**
     * The key is "wfNId", so data stored under any other id key reads as missing here.
     */
    public String getWfId() {
        return getStr(WF_ID);
    }

    /**
     * CODE_NUM and YES_NO use uppercase keys, while the rest use camelCase server names.
     */
    public String getCodeNum() {
        return getStr(CODE_NUM);
    }

    /**
     * The stored value tells whether the step has been read, and is returned unparsed.
     */
    public String getYesNo() {
        return getStr(YES_NO);
    }

    public String getNodeName() {
        return getStr(NODE_NAME);
    }

    public String getSendUserName() {
        return getStr(SEND_USER_NAME);
    }

    /**
     * The send time is returned as the raw string, not a Date.
     */
    public String getSendTime() {
        return getStr(SEND_TIME);
    }

    public String getSendUserCode() {
        return getStr(SEND_USER_CODE);
    }

    public String getSendUserPost() {
        return getStr(SEND_USER_POST);
    }

    public String getSendDeptCode() {
        return getStr(SEND_DEPT_CODE);
    }

    /**
     * Duration is text, so any arithmetic needs parsing first.
     */
    public String getDuration() {
        return getStr(DURATION);
    }

    /**
     * The handling opinion is returned as stored.
     */
    public String getMindContent() {
        return getStr(MIND_CONTENT);
    }

    public String getSendDeptName() {
        return getStr(SEND_DEPT_NAME);
    }

    /**
     * The done fields describe who handled the step, apart from the sender fields above.
     */
    public String getDoneUserCode() {
        return getStr(DONE_USER_CODE);
    }

    public String getDoneUserName() {
        return getStr(DONE_USER_NAME);
    }

    public String getDoneUserPost() {
        return getStr(DONE_USER_POST);
    }

    public String getDoneDeptCode() {
        return getStr(DONE_DEPT_CODE);
    }

    /**
     * The done time is a raw string, like the send time.
     */
    public String getDoneTime() {
        return getStr(DONE_TIME);
    }

    /**
     * The done type is read from the same key as FlowTrackConstant.DONE_TYPE, which lists codes 0
     * to 4.
     */
    public String getDoneType() {
        return getStr(DONE_TYPE);
    }

    public String getDoneDeptName() {
        return getStr(DONE_DEPT_NAME);
    }
}
