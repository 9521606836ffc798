/*
 * Static helpers for the to-do flow screens: a broadcast that tells listeners to drop the previous
 * item, a rotating palette of ten colours chosen by index, and a formatter that turns a time
 * string into a two-line month/day and hour:minute label.
 */
package com.melmeza.function.flow.utils;

import android.content.Intent;
import android.graphics.Color;

import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.EchatAppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TodoUtils {
    /**
     * Filled once by the static block below; getColor relies on it holding exactly ten entries.
     */
    private static final List<String> COLOR_LIST=new ArrayList<>();
    public static final String REMOVE_PRE_ITEM_DATA ="REMOVE_PRE_ITEM_DATA";

    static {
        COLOR_LIST.add("#2cc779");COLOR_LIST.add("#6c9ce0");COLOR_LIST.add("#f5a953");COLOR_LIST.add("#48bed9");COLOR_LIST.add("#9bcc5c");
        COLOR_LIST.add("#5cb1e6");COLOR_LIST.add("#f78c65");COLOR_LIST.add("#f5bf49");COLOR_LIST.add("#f65e8d");COLOR_LIST.add("#9c27b0");
    }

    /**
     * 发送移除上一个item数据的广播
     */
    public static void sendRemovePreItemBroadcast(){
        // Only receivers registered for the REMOVE_PRE_ITEM_DATA action get this broadcast, and it
        // carries no extras.
        Intent intent=new Intent(REMOVE_PRE_ITEM_DATA);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }

    /**
     * 获取当前颜色
     *
     * @param index
     * @return
     */
    public static int getColor(int index) {
        // The palette cycles every ten, so index 13 gives 3 and the colour "#48bed9"; a negative
        // index leaves a negative remainder, which List.get rejects.
        int i=index%10;
        return Color.parseColor(COLOR_LIST.get(i));
    }

    /**
     * 取出需要显示的时间
     *
     * @param time 时间
     * @return 时间
     */
    public static String getFormatStr(String time) {
        // Any exception from parsing or formatting is swallowed, so failure returns this empty
        // string.
        String s = "";
        try {
            Date date = DateUtils.stringToDate(time);   //转变为Date
            // For example 7 March 14:05 becomes "03/07\n14:05", split across two lines.
            SimpleDateFormat dataFormat = new SimpleDateFormat("MM/dd\nHH:mm"); //转变格式
            s = dataFormat.format(date);
        } catch (Exception e) {

        }
        return s;
    }
}
