/*
 * Key names used to read flow-track statistics, chart data and detail fields out of Bean maps.
 * Some constant names differ from the strings they hold, so lookups must use the value.
 */
package com.melmeza.function.flowtrack.bean;

public class FlowTrackConstant {
    /**
     * The number of people handling the flow.
     */
    public static final String PEOPLE_COUNT = "peopleCount";        //办理人数
    /**
     * The same "spendMin" key PieCakeDetailBean reads per person.
     */
    public static final String SPEND_MIN = "spendMin";              //平均 耗时分钟
    public static final String WFE_DATA = "wfeData";                //每个部门的流程节点数量及比例
    public static final String WFE_PERCENT = "wfePercent";          //办理人占比
    /**
     * The name is spelled USER_NAEM, but it holds "userName".
     */
    public static final String USER_NAEM = "userName";              //参与情况人名
    /**
     * CHART_TREE holds "chartThree".
     */
    public static final String CHART_TREE = "chartThree";           //部门小饼图数据


    /**
     * The keys in this group carry a "hashMap_" prefix, and each plain key has a matching _TOTAL
     * key except HM_AVG.
     */
    public static final String HM_AVG_TOTAL = "hashMap_AVG_TOTAL";   //平均耗时
    public static final String HM_NOW = "hashMap_NOW";                //如期运转
    public static final String HM_NOW_TOTAL = "hashMap_NOW_TOTAL";    //如期运转  总
    public static final String HM_QUICK = "hashMap_QUICK";            //超短耗时
    public static final String HM_QUICK_TOTAL = "hashMap_QUICK_TOTAL";    //超短耗时  总
    /**
     * HM_AVG is the over-long duration key, separate from HM_AVG_TOTAL, the average above.
     */
    public static final String HM_AVG = "hashMap_AVG";                //超长耗时


    /**
     * Uppercase keys, matching the same names in FlowTrackBean.
     */
    public static final String YES_NO = "YES_NO";                   //已读:未读
    public static final String CODE_NUM = "CODE_NUM";               //节点名称
    public static final String TITLE = "title";                     //ViewPage 大标题
    public static final String YEAR_NUMBER = "yearNumber";         //按年度统计的流程数量
    public static final String COUNT = "count";                    // 当年数量
    /**
     * TOTAL_FIVE holds "totalFive", the quick-transfer total.
     */
    public static final String TOTAL_FIVE = "totalFive";          //快速转办
    public static final String TOTAL = "total";                   //重要
    public static final String IMG_URL = "imgURL";                  //框图流程 第一个节点的 图片URL
    public static final String ANI_URL = "aniURL";                 //框图流程 第二个节点的 动画URL
    /**
     * One key serves both the transfer pie and the steady pie.
     */
    public static final String PIE = "pie";                        //饼状图transfer Pie/ Steady
    public static final String NODE_TOTAL = "nodeTotal";           //节点数
    /**
     * Paired with NODE_TOTAL to give completed nodes against all nodes.
     */
    public static final String NODE_COMPLETE = "nodeComplete";     //已完成节点数
    /**
     * The value is a numeric code, not a label.
     */
    public static final String DONE_TYPE = "doneType";             //待办类型，0为已办人，1为待办人，2为待办角色，3offline，4为公式取人
    public static final String CHART_DATA = "chartData";           //部门"人数 占比 用时"
    /**
     * The value is yes or no, as the comment says.
     */
    public static final String EMERGENCY = "emergency";            //是否紧急：是，否
    public static final String DETAIL = "detail";                   //datail页面下方的几条数据的总标题：参与情况，转办情况
}
