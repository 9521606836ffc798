package com.melmeza.cochat.shopcenter.adapter;

/**
 * 应用操作刷新类
 */
public class AppCenterRefresh {

}
