/*
 * Reads two notification settings from KeyValueMgr and turns calendar records into display text.
 * The two getters squeeze any stored number into 1 or 2. getConJson and getContent both parse
 * JSON, walk the parags list for the first entry of type "map", and return the address inside that
 * entry's content JSON, falling back to a summary when no map entry exists. The two detailTime
 * methods parse a time string through DateUtils and reformat it for display.
 */
package com.melmeza.function.calendar.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalenSetValMgr {
    public static final String RLT_NEW_NTF = "RLT_NEW_NTF";
    public static final String CAL_JSON = "CAL_JSON";
    public static final String RF_CLD_NTF = "RF_CLD_NTF";
    public static final String PARAGS = "parags";
    public static final String TYPE = "type";
    public static final String CONTENT = "content";
    public static final String ADDRESS = "address";
    public static final String SUMMARY = "summary";

    //获取日联接全天日程新通知的值
    public static long getRltNewNtf(){
        // Any stored value other than 1 becomes 2, and a missing key uses the default of 2. So
        // stored 1 returns 1, while stored 0 or 3 both return 2.
        long longVal=KeyValueMgr.getValue(RLT_NEW_NTF,2L);
        if (longVal!=1){
            longVal=2l;
        }
        return longVal;
    }

    //获取人联接全天日程新通知的值
    public static long getRfCldNtf(){
        long longVal=KeyValueMgr.getValue(RF_CLD_NTF,2L);
        if (longVal!=1){
            longVal=2l;
        }
        return longVal;
    }

    /**
     * Reads the JSON held under CAL_JSON in the bean. The fallback summary comes from that parsed
     * JSON, not from the outer bean.
     */
    public static String getConJson(Bean bean) {
        String calJson=bean.getStr(CAL_JSON);
        Bean calBean= JsonUtils.toBean(calJson);
        List<Bean> listPar=calBean.getList(PARAGS);
        String con=null;
        for (int i = 0; i <listPar.size() ; i++) {
            Bean posBean=listPar.get(i);
            // The content field is itself a JSON string, so it is parsed a second time to reach
            // the address. The loop stops at the first map entry.
            if (posBean.getStr(TYPE).equals("map")){
                con=JsonUtils.toBean(posBean.getStr(CONTENT)).getStr(ADDRESS);
                break;
            }
        }
        if (con==null){
            con=calBean.getStr(SUMMARY);

        }
        return con;
    }

    /**
     * Unlike getConJson, this parses the bean's own "parags" value and then reads a "parags" list
     * inside the result. The fallback summary is taken from the outer bean.
     */
    public static String getContent(Bean bean) {
        String calJson=bean.getStr("parags");
        Bean calBean= JsonUtils.toBean(calJson);
        List<Bean> listPar=calBean.getList(PARAGS);
        String con=null;
        for (int i = 0; i <listPar.size() ; i++) {
            Bean posBean=listPar.get(i);
            if (posBean.getStr("type").equals("map")){
                con=JsonUtils.toBean(posBean.getStr("content")).getStr("address");
                break;
            }
        }
        if (con==null){
            con=bean.getStr("summary");
        }
        return con;
    }

    public static String detailTimeForHour(String time) {
        Date CreateT= DateUtils.stringToDate(time);
        // Pattern gives year, month and day with the Chinese 年/月/日 markers, followed by the
        // 24-hour time.
        SimpleDateFormat formatone = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return formatone.format(CreateT);
    }

    public static String detailTimeForWeek(String time){
        Date createT= DateUtils.stringToDate(time);
        // EEEE prints the full weekday name in the device's default locale, in place of the clock
        // time.
        SimpleDateFormat formatone = new SimpleDateFormat("yyyy年MM月dd日 EEEE");
        return formatone.format(createT);
    }
}
