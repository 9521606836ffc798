// Stand-in for Huawei HMS Push (com.huawei.hms.aaid.HmsInstanceId): there is no HMS Core here, so no push token is issued.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

/**
 * getToken gives the empty string, as HMS does when no token is handed out on the spot; deleteToken has nothing to drop.
 */
public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /**
     * Never throws here, unlike HMS, which throws ApiException on failure.
     */
    public String getToken(String appId, String scope) throws ApiException {
        return "";
    }

    public void deleteToken(String appId, String scope) throws ApiException {
    }
}
