/*
 * Concrete model that enables roster use and debug mode and reports the application's package name
 * as its process name.
 */
package com.melmeza.base.db;

import android.content.Context;

import com.melmeza.base.utils.EchatAppUtil;

public class DemoHXSDKModel extends DefaultHXSDKModel{
    public DemoHXSDKModel(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean getUseHXRoster() {
        return true;
    }

    @Override
    public boolean isDebugMode() {
        return true;
    }

    @Override
    public String getAppProcessName() {
        // Reads the app-wide context, not the one passed to the constructor.
        Context context=EchatAppUtil.getAppContext();
        return context.getPackageName();
    }
}
