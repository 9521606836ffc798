/*
 * Push provider whose register, init and clear methods have empty bodies; getInfo reports
 * HUAWEI_TOKEN_NAME as the type, with a token read from SharedKeyValueMgr.
 */
package com.melmeza.function.push.huaweipush;

import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.function.push.PushInterface;

public class HuaWeiPush implements PushInterface{

    public static final String HUAWEI_TOKEN_NAME = "huawei.android";

    public static final String userCode="user_code";

    @Override
    public void registerPush() {
    }

    @Override
    public void initPushArgument() {
    }

    @Override
    public void clear() {

    }

    @Override
    public PushInfo getInfo() {
        PushInfo pushInfo =new PushInfo();
        pushInfo.type=HUAWEI_TOKEN_NAME;
        // The token is read under the same key as the type name and defaults to an empty string
        // when absent.
        pushInfo.token=SharedKeyValueMgr.getValue(HUAWEI_TOKEN_NAME,"");
        return pushInfo;
    }
}
