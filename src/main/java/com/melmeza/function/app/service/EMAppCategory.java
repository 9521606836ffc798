/*
 * Holds the column-name keys used to read the fields of an app category record from beans.
 */
package com.melmeza.function.app.service;

/**
 * 应用分类定义
 *
 */

public class EMAppCategory {
    public static final String CATEGORY_ID = "CATEGORY_ID";  //分类ID
    public static final String CATEGORY_NAME = "CATEGORY_NAME";  //分类名称
    public static final String DESCRIBE = "DESCRIBE";  //描述
    public static final String SORT = "SORT";  //排序
    public static final String S_FLAG = "S_FLAG";
}
