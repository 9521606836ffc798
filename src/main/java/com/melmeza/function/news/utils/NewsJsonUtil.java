/*
 * Reads the "channels" list from a channel data Bean, such as the one readTestNews builds; both
 * methods return that same list.
 */
package com.melmeza.function.news.utils;

import com.melmeza.base.bean.Bean;

import java.util.List;

public class NewsJsonUtil {
    /**
     * 获取所有的频道栏目信息
     */
    public static List<Bean> getAllChannelTab(Bean channelData) {
        List<Bean> allChannelTab = channelData.getList("channels");
        return allChannelTab;
    }
    /**
     * 获取所有的频道栏目信息
     */
    public static List<Bean> getChoseChannelTab(Bean channelData) {
        List<Bean> allChannelTab = channelData.getList("channels");
        return allChannelTab;
    }
}
