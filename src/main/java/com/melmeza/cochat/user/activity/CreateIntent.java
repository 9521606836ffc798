/*
 * Builds a view intent for a local file with a given MIME type, choosing the URI form by platform
 * level.
 */
package com.melmeza.cochat.user.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.melmeza.cochat.ui.EChatApp;

import java.io.File;

//共用Intent跳转
public class CreateIntent {
    //打开本地文档
    public static Intent getViewIntent(String type, File localFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //设置intent的data和Type属性。
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 为intent开启一个临时的访问权限，这个intent结束就自动销毁了
            // The fixed authority must match the provider declared in the manifest, or
            // getUriForFile throws.
            Uri mUri = FileProvider.getUriForFile(EChatApp.getInstance(), "com.chinabuild.oa.fileprovider", localFile);
            intent.setDataAndType(mUri, type);
        } else {
            intent.setDataAndType(Uri.fromFile(localFile), type);
            // setFlags replaces earlier flags; only this older branch adds the new-task flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

}
