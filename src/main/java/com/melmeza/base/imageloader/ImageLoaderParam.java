/*
 * Tags an image load with a category string built from a fixed name or from a prefix plus an id,
 * e.g. getChatImageParam("abc") gives "C__abc" and getMomentsImageParam gives "S__MOMENTS". The
 * loader returned never depends on the category, so every category shares one loader and its
 * caches.
 */
package com.melmeza.base.imageloader;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片加载的类别（头像、默认、朋友圈、任务、收藏、某服务、某会话、某应用）；各类别共用应用初始化的ImageLoader
 */
public class ImageLoaderParam {

    private static final String DEFAULT = "DEFAULT";
    private static final String ICON = "ICON";
    private static final String SERV_PREFIX = "S__";
    private static final String CHAT_PREFIX = "C__";
    private static final String APP_PREFIX = "A__";

    private final String category;

    /**
     * Private so that categories come only from the factory methods, which keep the prefixes
     * consistent.
     */
    private ImageLoaderParam(String category) {
        this.category = category;
    }

    public static ImageLoaderParam getDefaultImageParam() {
        return new ImageLoaderParam(DEFAULT);
    }

    public static ImageLoaderParam getIconImageParam() {
        return new ImageLoaderParam(ICON);
    }

    public static ImageLoaderParam getMomentsImageParam() {
        return getServImageParam("MOMENTS");
    }

    /**
     * 类别为"S__TASK"，ImageShow据此区分任务与朋友圈
     */
    public static ImageLoaderParam getTaskImageParam() {
        return getServImageParam("TASK");
    }

    public static ImageLoaderParam getFavoritesImageParam() {
        return getServImageParam("FAVORITES");
    }

    /**
     * Any id is appended as given; a null id yields "S__null" through string concatenation, and
     * the chat and app factories behave the same way.
     */
    public static ImageLoaderParam getServImageParam(String servId) {
        return new ImageLoaderParam(SERV_PREFIX + servId);
    }

    public static ImageLoaderParam getChatImageParam(String conversationId) {
        return new ImageLoaderParam(CHAT_PREFIX + conversationId);
    }

    public static ImageLoaderParam getAppParam(String appId) {
        return new ImageLoaderParam(APP_PREFIX + appId);
    }

    public String getCategory() {
        return category;
    }

    /**
     * The app's ImageLoader, set up by EChatApp/EMChat. Adapters cancel tasks directly on
     * ImageLoader.getInstance(), so every category must load through that same instance.
     */
    public ImageLoader getLoader() {
        return ImageLoader.getInstance();
    }
}
