// Stand-in for Huawei HMS Push (com.huawei.hms.aaid.HmsInstanceId): push tokens kept on the device.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

/**
 * getToken hands out one token per app id and scope, made once and kept until deleteToken; an empty app id is refused
 * as HMS refuses it.
 */
public class HmsInstanceId {

    private static final String PREFS = "hms_instance_id";

    private final SharedPreferences prefs;

    private HmsInstanceId(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        String key = key(appId, scope);
        synchronized (HmsInstanceId.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        String key = key(appId, scope);
        synchronized (HmsInstanceId.class) {
            prefs.edit().remove(key).commit();
        }
    }

    private static String key(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException(907135000, "app id is empty");
        }
        return appId + "/" + scope;
    }
}
