// Stand-in for Huawei HMS Push (com.huawei.hms.push.RemoteMessage): a data message with its key/value pairs.
package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

/**
 * The pushed data as a map.
 */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<String, String>();

    public Map<String, String> getDataOfMap() {
        return data;
    }
}
