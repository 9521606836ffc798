/*
 * Shared string constants: sample addresses, SMTP host names for several providers, and the field
 * keys used in mail account beans, where LOGIN_NAME holds the mailbox address.
 */
package com.melmeza.function.mail.service;

public class MailConstant {

    public static final String EXAM_QQ_MAIL = "example@qq.com";
    public static final String EXAM_TENCENT_MAIL = "example@company.com";

    public static final String QQ_MAIL = "smtp.qq.com";
    public static final String TENCENT_MAIL = "smtp.exmail.qq.com";
    public static final String SINA_MAIL = "smtp.sina.cn";
    public static final String WANGYI_163_MAIL = "smtp.163.com";
    public static final String WANGYI_126_MAIL = "smtp.126.com";
    //用户代码
    public static final String USER_CODE = "USER_CODE";
    public static final String NAME = "NAME";
    //头像
    public static final String IMG = "IMG";
    //邮箱地址
    public static final String LOGIN_NAME = "LOGIN_NAME";
    public static final String SMTP_HOST = "SMTP_HOST";


    /**
     * MailSettingMgr.deleteAccount sends the binding's UM_ID under this key as the record key.
     */
    public static final String PK = "_PK_";
}
