// Stand-in for Huawei HMS (com.huawei.hms.api.HuaweiApiClient): the app only declares a field of this type.
package com.huawei.hms.api;

/**
 * Connection to HMS Core.
 */
public abstract class HuaweiApiClient {
}
