/*
 * Opens ForwardActivity with one extra: a video type sends only the text [视频], and any other type
 * sends the image URL. type must be non-null because equals is called on it.
 */
package com.melmeza.cochat.user.activity;

import android.app.Activity;
import android.content.Intent;

public class OpenForwardActivityHelper {

    public static final String TYPE_VIDEO = "TYPE_VIDEO";

    public static final String TYPE_IMAGE = "TYPE_IMAGE";

    public static void startFromImage(Activity activity, String imageUrl, String type){
        Intent intent = new Intent(activity, ForwardActivity.class);
        if (type.equals(TYPE_VIDEO)){
            intent.putExtra("dialogInitText", "[视频]");
        } else {
            intent.putExtra("dialogInitImage", imageUrl);
        }
        activity.startActivity(intent);
    }
}
