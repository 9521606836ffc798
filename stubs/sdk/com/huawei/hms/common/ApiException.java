// Stand-in for Huawei HMS (com.huawei.hms.common.ApiException): the error an HMS call throws.
package com.huawei.hms.common;

/**
 * An HMS call failed; getStatusCode tells why.
 */
public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
