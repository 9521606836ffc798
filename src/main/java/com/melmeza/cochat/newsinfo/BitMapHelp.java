/*
 * Lazily creates a single BitmapUtils on the first call and returns that same shared instance
 * afterwards, ignoring later context arguments.
 */
package com.melmeza.cochat.newsinfo;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitMapHelp {
    private BitMapHelp() {

    }

    private static BitmapUtils bitmapUtils;


    /**
     * 获取图片加载的BitmapUtils
     */
    public static BitmapUtils getBitmapUtils(Context appContext) {
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(appContext);
        }

        return bitmapUtils;
    }
}
