/*
 * Launches the unsubscribed-app list for one category by passing the id and name extras that the
 * inherited render reads.
 */
package com.melmeza.cochat.app.activity;

import android.content.Context;
import android.content.Intent;

//按分类显示未订阅的应用
public class AppForSubDisableCategoryActivity extends AppForSubDisableActivity
{
    public AppForSubDisableCategoryActivity()
    {
    }

    /**
     * The id limits the request for apps; the name becomes the title.
     */
    public static void startActivity(Context context, String categoryId, String categoryName)
    {
        Intent intent = new Intent(context, AppForSubDisableCategoryActivity.class);
        intent.putExtra("CATEGORY_ID", categoryId);
        intent.putExtra("CATEGORY_NAME", categoryName);
        context.startActivity(intent);
    }
}
