/*
 * Builds watermark text from the logged-in user's name, department name and the current time
 * formatted as yyyy-MM-dd HH:mm:ss, separated by tab characters.
 */
package com.melmeza.cochat.webview.utils;

import com.melmeza.base.utils.DateUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

public class WaterMarkerUtil {

    public static String getWaterMarker(){
        StringBuilder str = new StringBuilder();
        UserLoginInfo info = EMSessionManager.getLoginInfo();
        // With no login info the result is an empty string.
        if (info != null) {
            str.append(info.getName());
            str.append("\t");
            str.append(info.getDeptName());
            str.append("\t");
            str.append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
        }
        return str.toString();
    }
}
