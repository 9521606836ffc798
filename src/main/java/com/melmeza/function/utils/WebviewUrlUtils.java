package com.melmeza.function.utils;

import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

/**
 * Resolves configured web URLs before they are loaded: "openserv://x" points at the current
 * server, @LOGIN_NAME@ becomes the user's code and @DEVICE_ID@ the device id.
 */
public class WebviewUrlUtils {

    private static final String OPENSERV = "openserv://";
    private static final String LOGIN_NAME = "@LOGIN_NAME@";
    private static final String DEVICE_ID = "@DEVICE_ID@";

    /**
     * "" for an empty URL. Without a login the @LOGIN_NAME@ placeholder stays in place.
     */
    public static String replaceVars(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith(OPENSERV)) {
            url = url.substring(OPENSERV.length());
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            url = ServiceContext.getHttpServer() + url;
        }
        UserLoginInfo userInfo = EMSessionManager.getLoginInfo();
        if (userInfo != null) {
            url = url.replace(LOGIN_NAME, userInfo.getCode());
        }
        // The device id is substituted whether or not anyone is logged in.
        return url.replace(DEVICE_ID, DeviceUtils.getUUID(EchatAppUtil.getAppContext()));
    }
}
