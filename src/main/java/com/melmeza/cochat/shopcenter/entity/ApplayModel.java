/*
 * Plain holder for an app's image, name, short description and download count, all kept as
 * strings.
 */
package com.melmeza.cochat.shopcenter.entity;

public class ApplayModel {//应用实体类

    /**
     * 应用的图片
     */
    private String image;
    /**
     * 应用的名称
     */
    private String app_name;
    /**
     * 应用的简介
     */
    private String app_describe;
    /**
     * 应用下载的次数
     */
    private String app_down_total;
    
}
