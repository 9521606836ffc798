// Stand-in for Huawei HMS (com.huawei.hms.common.ApiException): the error an HMS call throws.
package com.huawei.hms.common;

/**
 * An HMS call failed.
 */
public class ApiException extends Exception {
}
