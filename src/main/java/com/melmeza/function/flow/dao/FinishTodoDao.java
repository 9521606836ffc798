package com.melmeza.function.flow.dao;

import com.melmeza.base.db.BaseDao;

public class FinishTodoDao extends BaseDao {
  public static final String TABLE_NAME = "finished_todo";

  public static FinishTodoDao newInstance() {
    return new FinishTodoDao();
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

}
