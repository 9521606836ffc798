package com.melmeza.function.flowcentre.bean;

/**
 * Keys and status values for the flow centre. FINISH, START and PASS are lower-case status values,
 * while the other constants are upper-case field keys.
 */
public class FlowCenterConstant {

    /*--------首页 审核流 问题清单----------*/
    /*用户code*/
    public static final String USER_CODE = "USER_CODE";
    /*租户code*/
    public static final String CMPY_CODE = "CMPY_CODE";
    /*应用标识*/
    public static final String APP_CODE = "APP_CODE";
    /*标识*/
    public static final String ID = "ID";
    /*审批后去除此数据*/
    public static final String FINISH = "finish";
    /*待审批的数据*/
    public static final String START = "start";
    /*通过审核的数据*/
    public static final String PASS = "pass";

    /* 流程中台 一级列表 栏目名称字段 */
    public static final String MENU_TITLE = "MENU_TITLE";
    /* 流程中台 一级列表 栏目ID */
    public static final String MENU_ID = "MENU_ID";
    /* 流程中台 一级列表 栏目code */
    public static final String MENU_CODE = "MENU_CODE";
    /* 流程中台 一级列表 栏目描述 */
    public static final String MENU_DESC = "MENU_DESC";
    /*流程中台 二级列表*/
    public static final String MENU_APP_URL = "MENU_APP_URL";//打开流程的地址
}
