// Stand-in for xUtils 2 (com.lidroid.xutils.BitmapUtils): the app only constructs it (no method is called).
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {

    public BitmapUtils(Context context) {
    }
}
