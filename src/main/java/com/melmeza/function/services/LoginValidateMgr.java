/*
 * Sends check-code requests to the CC_MSG_VALIDATE service, either to resend a code for an SSIC_ID
 * or to validate one with device info attached.
 */
package com.melmeza.function.services;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMSessionManager;

public class LoginValidateMgr {

    private static final String CC_MSG_VALIDATE = "CC_MSG_VALIDATE";

    public static final String SETTING_SHORT_TAG = "SETTING_SHORT_TAG"; 
    
    public static void resendCheckCode(String ssicId, String tag, ShortConnHandler handler){
        Bean params = new Bean();
        // Any non-empty tag only adds the updtaemobile flag; the tag's text itself is not sent.
        if(StringUtils.isNotEmpty(tag)){
            params.set("updtaemobile", true);
        }
        params.set("SSIC_ID", ssicId);
        ShortConnection.doAct(CC_MSG_VALIDATE, "resendCheckCode", params, handler);
    }

    public static void validateCheckCode(Bean params, ShortConnHandler handler){
        if(params == null){
            params = new Bean();
        }
        // Device info from EMSessionManager is put into params itself, so a Bean passed in by the
        // caller also gains these entries.
        params.putAll(EMSessionManager.getInstance().createDeviceInfoMap());
        ShortConnection.doAct(CC_MSG_VALIDATE, "validateCheckCode", params, handler);
    }

}
