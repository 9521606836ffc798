/*
 * Compares the app version in a pushed "version" event with the installed versionName and keeps a
 * red-flag record under "settings" in step with the result. A debug build (a versionName ending in
 * "debug") flags any difference. Other builds flag only a remote version that is numerically
 * newer. When there is nothing newer, the record is deleted. The event data is wrapped in a
 * VersionInfo, and its toString() (the raw event) is stored as the flag's CONTENT.
 */
package com.melmeza.function.eventlistener.sys;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.eventlistener.listener.AbstractRhEventListener;
import com.melmeza.function.news.utils.LogUtil;

public class VersionEventListener extends AbstractRhEventListener
{

    public static final String TAG = "VersionEventListener";
    public static final String EVENT_NAME = "version";

    @Override
    public void onEvent(Bean datas)
    {
        if (datas == null)
            return;
        EMLog.d(TAG, datas.toString());
        LogUtil.longi("dzw","VersionEventListener onEvent():"+datas.toString());

        VersionInfo version = new VersionInfo(datas);
        Context context = EchatAppUtil.getAppContext();
        try
        {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // 通过PackageInfo可以得到很多安装apk的信息，eg:versionCode versionName
            String localVersion = packageInfo.versionName;
            // Debug names are not split into numbers, so any exact mismatch counts as new,
            // including an older remote version.
            if(localVersion.endsWith("debug")){
                if(!packageInfo.versionName.equals(version.version)){
                    Bean bean = new Bean();
                    bean.set("APP_CODE", RedFlagEventMgr.VERSION_CODE);
                    bean.set("RED_FLAG", 1);
                    bean.set("CONTENT", version.toString());
                    RedFlagEventMgr.instance().save(bean, "settings");
                }
                else
                {
                    RedFlagEventMgr.instance().delete("settings", RedFlagEventMgr.VERSION_CODE);
                }
            } else
            {
                // Segments are compared left to right, and the first one that differs decides. For
                // example, remote "2.3.1" against local "2.2.9" has equal first segments, then 3 >
                // 2 gives hasNew = true. Remote "2.2.9" against local "2.3.0" stops at 2 < 3 with
                // false. Equal versions loop to the end with false.
                String[] versionNums = version.version.split("\\.");
                String[] localVNums = localVersion.split("\\.");

                boolean hasNew = false;
                // The loop runs over the remote segments. A local name with fewer segments, or any
                // non-numeric segment, throws, and the catch below ends the handler with no flag
                // change.
                for (int i = 0; i < versionNums.length; i++)
                {
                    String new_ = versionNums[i];
                    String old = localVNums[i];
                    if(Integer.parseInt(new_) < Integer.parseInt(old)){
                        hasNew = false;
                        break;
                    }
                    else if(Integer.parseInt(new_) > Integer.parseInt(old)){
                        hasNew = true;
                        break;
                    }
                }
                if(hasNew){
                    Bean bean = new Bean();
                    bean.set("APP_CODE", RedFlagEventMgr.VERSION_CODE);
                    bean.set("RED_FLAG", 1);
                    bean.set("CONTENT", version.toString());
                    // The record uses APP_CODE = RedFlagEventMgr.VERSION_CODE and RED_FLAG = 1,
                    // which is the same key that delete() removes in the other branch.
                    RedFlagEventMgr.instance().save(bean, "settings");
                }else{
                    RedFlagEventMgr.instance().delete("settings", RedFlagEventMgr.VERSION_CODE);
                }
            }
        }
        catch (Exception e)
        {

        }
    }
}
