/*
 * Wraps one person's entry in the pie-chart detail, a Bean passed to the constructor, with one
 * string getter per key constant.
 */
package com.melmeza.function.flowtrack.bean;

import com.melmeza.base.bean.Bean;

/**
 * Description: 饼图展 具体个人时间Bean类(详细信息)<br>
 */
public class PieCakeDetailBean extends Bean {
    /*部门名称*/
    public static final String DEPT_NAME = "deptName";
    /*职务*/
    public static final String USER_POST = "userPost";
    /*姓名*/
    public static final String USER_NAME = "userName";
    /*UserId*/
    public static final String USER_ID = "userId";
    /*耗时*/
    public static final String SPEND_MIN = "spendMin";

    /**
     * Copies the given record through the Bean constructor.
     */
    public PieCakeDetailBean(Bean bean) {
        super(bean);
    }

    public String getDeptName() {
        return getStr(DEPT_NAME);
    }

    public String getUserPost() {
        return getStr(USER_POST);
    }

    public String getUserName() {
        return getStr(USER_NAME);
    }

    public String getUserId() {
        return getStr(USER_ID);
    }

    /**
     * Returns spendMin as text, the same key FlowTrackConstant.SPEND_MIN names.
     */
    public String getSpendMin() {
        return getStr(SPEND_MIN);
    }
}
