/*
 * Flattens one to-do record Bean into public fields for display and picks the shown time by read
 * state.
 */
package com.melmeza.function.readknow;

import com.melmeza.base.bean.Bean;

public class ReadKnowBean {
    public String deptName;
    public String url;
    public String type;
    public String title;
    public String time;
    public String appName;
    public String appCode;
    public String sendDeptName;
    public String sendUserName;
    public String todoId;
    //是否已读
    public Boolean isRead;
    public String todoDoneTime;

    public ReadKnowBean(Bean bean, Boolean isRead) {
        this.deptName = bean.getStr("doneDeptName");
        this.url = bean.getStr("todoAppUrl");
        this.type = bean.getStr("todoAlias");
        this.title = bean.getStr("todoTitle");
        if (isRead) {
            this.time = bean.getStr("todoDoneTime");
        }else {
            this.time = bean.getStr("todoSendTime");
        }
        this.appName = bean.getStr("appName");
        this.appCode = bean.getStr("appCode");
        this.sendUserName = bean.getStr("sendUserName");
        this.sendDeptName = bean.getStr("sendDeptName");
        this.todoId = bean.getStr("todoId");
        this.isRead = isRead;
    }
}
