/*
 * Gives typed access to the fields of a Bean under the keys below, which RedFlagEventMgr also uses
 * for the stored row and the broadcast extras. hasRedFlag reads any value other than 1 as off.
 */
package com.melmeza.function.dis;

import com.melmeza.base.bean.Bean;

/**
 * Badge state of one app (row of red_flag_event): its unread count, whether its red dot is on
 * (RED_FLAG 1 on, 2 off) and the category of the screen that shows it.
 */
public class EMRedFlagEvent extends Bean {

    private static final long serialVersionUID = 1L;

    public static final String APP_CODE = "APP_CODE";
    public static final String UNREAD = "UNREAD";
    public static final String RED_FLAG = "RED_FLAG";
    public static final String CATEGORY = "CATEGORY";

    public EMRedFlagEvent() {
    }

    public EMRedFlagEvent(Bean bean) {
        super(bean);
    }

    public void setAppCode(String appCode) {
        set(APP_CODE, appCode);
    }

    public int getUnread() {
        return getInt(UNREAD);
    }

    public void setUnread(int unread) {
        set(UNREAD, unread);
    }

    public boolean hasRedFlag() {
        return getInt(RED_FLAG) == 1;
    }

    public String getCategory() {
        return getStr(CATEGORY);
    }
}
