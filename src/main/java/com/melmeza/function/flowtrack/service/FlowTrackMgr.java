/*
 * Static helpers that format values for flow-tracking screens. They turn a small count into a
 * Chinese numeral, reshape dash-separated timestamps for pictures and tables, zero-pad numbers,
 * and scale a duration to one of three units. showUnit and timeFormatStr are meant to be used as a
 * pair: the tag chosen by the first picks the divisor in the second.
 */
package com.melmeza.function.flowtrack.service;

import java.text.DecimalFormat;

public class FlowTrackMgr {
    public static final String AVG = "AVG";

    public static final String NO = "NO";
    public static final String AVG_QUICK = "AVG_QUICK";
    public static final String NOW = "NOW";
    public static final String NOW_QUICK = "NOW_QUICK";
    public static final String NOW_AVG = "NOW_AVG";
    public static final String QUICK = "QUICK";
    public static final String NOW_AVG_QUICK = "NOW_AVG_QUICK";
    public static final String FT_BEAN = "ft_bean";

    public static String peopleNumText(int peopleNum) {
        // Counts outside 1 to 5, including 0 and negatives, fall back to the numeral for one.
        String resultStr = "一";
        switch (peopleNum) {
            case 1:
                resultStr = "一";
                break;
            case 2:
                resultStr = "二";
                break;
            case 3:
                resultStr = "三";
                break;
            case 4:
                resultStr = "四";
                break;
            case 5:
                resultStr = "五";
                break;
            default:
                resultStr = "一";
                break;
        }
        return resultStr;
    }

    /**
     * Only strings containing "-" change: dashes become dots and everything from the last ":" on
     * is dropped, so "AAAA-BB-CC hh:mm:ss" becomes "AAAA.BB.CC hh:mm". A null input throws inside
     * the try and is returned as null.
     */
    public static String dealWithPicTime(String doneTime) {
        try {
            if (doneTime.contains("-")) {
                doneTime = doneTime.replace("-", ".");
                doneTime = doneTime.substring(0, doneTime.lastIndexOf(":"));
            }
        } catch (Exception e) {
        }
        return doneTime;
    }

    /**
     * Dashes become slashes, the first five characters are dropped, then everything from the last
     * ":" on is cut, so "AAAA-BB-CC hh:mm:ss" becomes "BB/CC hh:mm". If a substring step throws,
     * the caught exception leaves the value as it was after the last step that succeeded.
     */
    public static String dealWithTableTime(String doneTime) {
        try {
            if (doneTime.contains("-")) {
                doneTime = doneTime.replace("-", "/");
                doneTime = doneTime.substring(5, doneTime.length());
                doneTime = doneTime.substring(0, doneTime.lastIndexOf(":"));
            }
        } catch (Exception e) {
        }
        return doneTime;
    }

    /**
     * Pads single digits to two characters, so "7" becomes "07" and "12" stays "12". Non-numeric
     * input throws NumberFormatException to the caller.
     */
    public static String doNum(String number) {
        int num = Integer.parseInt(number);
        String numStr = null;
        if (num == 0) {
            numStr = "00";
        } else if (num < 10) {
            numStr = "0" + num;
        } else {
            numStr = "" + num;
        }
        return numStr;
    }

    /**
     * The thresholds read the value as minutes. Below 60 gives 1, from 60 up to 480 (24*60/3)
     * gives 2, and anything else gives 3. Zero and negative values also land in 3 because the
     * first test needs a value above 0. A null argument throws on unboxing.
     */
    public static int showUnit(Double timeDouble) {
        int unitTagNum = 1;
        if (timeDouble > 0 && timeDouble < 60) {
            unitTagNum = 1;
        } else if (timeDouble >= 60 && timeDouble < 24 * 60 / 3) {
            unitTagNum = 2;
        } else {
            unitTagNum = 3;
        }
        return unitTagNum;
    }

    /**
     * Tag 2 divides by 60 and tag 3 divides by 1440, so with tag 2 an input of 90 gives "1.50".
     * The ".00" pattern prints no leading zero, so 0.5 comes out as ".50". Any other tag returns
     * an empty string.
     */
    public static String timeFormatStr(int unitTagNum, Double time) {
        String timeStr = "";
        DecimalFormat df = null;
        switch (unitTagNum) {
            case 1:
                df = new DecimalFormat(".00");
                timeStr = df.format(time);
                break;
            case 2:
                df = new DecimalFormat(".00");
                timeStr = df.format(time / 60);
                break;
            case 3:
                df = new DecimalFormat(".00");
                timeStr = df.format(time / (24 * 60));
                break;
        }
        return timeStr;
    }

}
