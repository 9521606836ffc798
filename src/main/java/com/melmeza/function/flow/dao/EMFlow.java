/*
 * Holds the field-name keys under which workflow task entries keep task, timing, opinion,
 * organization and user values; note that TASK_TIME maps to the key "takeTime".
 */
package com.melmeza.function.flow.dao;

/**
 * @Description: 工作流任务实体
 */
public interface EMFlow {
  public static final String TASK_ID    = "taskId";
  public static final String TASK_NAME  = "taskName";
  public static final String TASK_TIME  = "takeTime";
  public static final String CREATE_TIME= "createTime";
  public static final String END_TIME   = "endTime";
  public static final String OPINION    = "opinion";
  public static final String STRU_NAME  = "struName";
  public static final String SSIC_ID    = "ssicId";
  public static final String USER_NAME  = "userName";
  public static final String USER_POS   = "userPos";
  public static final String STRU_ID    = "struId";
}
