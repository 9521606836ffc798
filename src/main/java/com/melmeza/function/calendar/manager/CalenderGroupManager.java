/*
 * Builds a group calendar request and sends it as the "findGroup" action of "CC_OPEN_CAL" through
 * ShortConnection, with the result going to the caller's handler.
 */
package com.melmeza.function.calendar.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;

public class CalenderGroupManager {

    public final static String gt = "gt";
    public final static String lt = "lt";

    public static void findGroupDetail(String date, String tagId, String operator, int day, Boolean first_load, ShortConnHandler handler) {
        Bean bean = new Bean();
        bean.set("DATE", date);  //区间的第一天
        bean.set("DAYS", day);       //时间区间范围
        bean.set("OPERATOR", operator);    //gt 向后  lt 向前
        bean.set("TAG_ID", tagId);  //切换时间tag
        // Boolean is sent as 1 or 0; passing null throws when the value is unboxed.
        bean.set("FIRST_LOAD", (first_load ? 1 : 0));
        ShortConnection.doAct("CC_OPEN_CAL", "findGroup", bean, handler);
    }
}
